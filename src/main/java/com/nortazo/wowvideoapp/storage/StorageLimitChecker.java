/*
 * Decides whether a download of a given size fits the user's storage limit, which is read from the
 * "pref_storage_limit" string preference as a number of MiB. A value of -1 allows any download,
 * while a missing, non-numeric or zero value gives false. For a positive limit, it adds the
 * finished-download total from StorageInfo and the summed sizes of unfinished downloads to the
 * requested size, then compares the sum with the limit.
 */
package com.nortazo.wowvideoapp.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.caching.StorageInfo;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public final class StorageLimitChecker {

    /**
     * Eagerly created singleton; the class holds no state.
     */
    public static final StorageLimitChecker instance = new StorageLimitChecker();

    private StorageLimitChecker() {
    }

    /**
     * Maps each video to its size and adds them up, for example 100 and 250 give 350; an empty
     * list returns 0 before any iterator is built.
     */
    private static Long sumVideoSizes(List<CachedVideo> videosList) {
        long totalSize;
        if (videosList.isEmpty()) {
            totalSize = 0L;
        } else {
            Iterator iterator = SequencesKt.map(CollectionsKt.asSequence(videosList), VideoSizeSelector.INSTANCE).iterator();
            if (!iterator.hasNext()) {
                throw new UnsupportedOperationException("Empty sequence can't be reduced.");
            }
            Object sum = iterator.next();
            while (iterator.hasNext()) {
                long size = ((Number) iterator.next()).longValue();
                sum = ((Number) sum).longValue() + size;
            }
            totalSize = ((Number) sum).longValue();
        }
        return totalSize;
    }

    /**
     * The finished-download total is fetched only when the returned Single is subscribed, which
     * happens after the unfinished sizes are summed.
     */
    private static SingleSource checkDownloadSpace(Single actualTakenSpaceDownloadsSingle, long downloadSize, Long storageLimit, Long downloadingSize) {
        return actualTakenSpaceDownloadsSingle.map((Function<Long, Boolean>) downloadedSize -> isWithinStorageLimit(downloadingSize, downloadSize, storageLimit, downloadedSize));
    }

    private static Boolean isWithinStorageLimit(Long downloadingSize, long downloadSize, Long storageLimit, Long downloadedSize) {
        // The limit is converted from MiB to bytes, so 500 becomes 524,288,000. The test is
        // strictly less than: 300 MiB downloaded plus 100 MiB downloading plus 100 MiB requested
        // equals the limit and gives false.
        return downloadedSize + downloadingSize + downloadSize < (storageLimit * 1024 * 1024);
    }

    public boolean hasStorageLimit(Context context) {

        String limitKey = "pref_storage_limit";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset gives "0" and non-numeric text gives null; both count as no limit, while -1 counts
        // as a limit.
        Long storageLimitFromPrefs = Optional.ofNullable(prefs.getString(limitKey, "0")).map(StringsKt::toLongOrNull).orElse(null);
        return (storageLimitFromPrefs != null && storageLimitFromPrefs != 0L);
    }

    public Single<Boolean> checkStorageLimit(long downloadSize, Context context) {

        String limitKey = "pref_storage_limit";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Long storageLimit = Optional.ofNullable(prefs.getString(limitKey, "0")).map(StringsKt::toLongOrNull).orElse(null);

        Single<Boolean> result;

        // -1 answers true without reading any sizes.
        if (storageLimit != null && storageLimit == -1) {
            result = Single.just(true);
        } else if (storageLimit == null || storageLimit == 0) {
           result = Single.just(false);
        } else {

          Single<Long> actualTakenSpaceDownloadsSingle = StorageInfo.INSTANCE.observeTotalSize(context);

            // The Single first loads unfinished downloads and sums their sizes, then combines that
            // with the finished total and the requested size.
            result = new CacheHelper(context)
                    .observeUnfinishedDownloads()
                    .map(list -> sumVideoSizes(list))
                    .flatMap(downloadingSize -> checkDownloadSpace(actualTakenSpaceDownloadsSingle, downloadSize, storageLimit, downloadingSize));
        }

        return result;
    }
}
