/*
 * Builds the totals and display strings for downloads storage from the cached video table and the
 * pref_storage_limit preference. observeTotalSize sums the sizes of complete downloads, and
 * observeTakenSpaceText formats that byte total. observeStorageLimitText formats the limit
 * preference, falling back to a message chosen by the download count when the limit is zero or
 * unreadable. Each call builds a new CacheHelper and keeps no results between calls.
 */
package com.nortazo.wowvideoapp.caching;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.nortazo.wowvideoapp.R;

import io.reactivex.Single;

import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public final class StorageInfo {

    public static final StorageInfo INSTANCE = new StorageInfo();

    private StorageInfo() {
        // Private instance creation
    }

    /**
     * Observes total amount of currently downloaded video content.
     */
    public final Single<Long> observeTotalSize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new CacheHelper(context).completeDownloadsAsync()
                .map(videosList -> {
                    // No complete downloads yields 0, which also keeps the reduce below from
                    // seeing an empty sequence.
                    if (videosList.isEmpty()) {
                        return 0L;
                    }

                    // Sizes come from each video's getDownloadSize(context) and are added as longs
                    // in list order, e.g. 300 and 200 bytes give 500.
                    Iterator<Long> sizes = SequencesKt.map(CollectionsKt.asSequence(videosList), video -> video.getDownloadSize(context))
                            .iterator();
                    if (!sizes.hasNext()) {
                        throw new UnsupportedOperationException("Empty sequence can't be reduced.");
                    }
                    long total = sizes.next();
                    while (sizes.hasNext()) {
                        total += sizes.next();
                    }
                    return total;
        });
    }

    /**
     * Observes storage limit text for display.
     */
    public final Single<String> observeStorageLimitText(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // A missing preference reads as "0"; a value that is not a whole number parses to null and
        // is treated like 0 below.
        String preferenceLimit = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("pref_storage_limit", "0");

        Long limit = preferenceLimit != null ? StringsKt.toLongOrNull(preferenceLimit) : null;

        // A limit of -1 shows a fixed no-limit text without touching the database.
        if (limit != null && limit == -1) {
            return Single.just(context.getResources()
                    .getString(R.string.downloads_no_limit));

        } else if (limit == null || limit == 0) {
            // For a zero or unparsable limit, the message depends on how many downloads exist; see
            // limitMessage.
            return new CacheHelper(context).observeDownloadCount()
                    .map((count) -> limitMessage(context, count));
        }

        String unit = context.getResources()
                .getString(R.string.downloads_unit_mb);
        // The limit is shown as megabytes; above 1023 it is shown in gigabytes by integer
        // division, e.g. 2048 gives 2 and 1536 gives 1, dropping the fraction.
        if (limit > 1023) {
            limit /= 1024;
            unit = context.getResources()
                    .getString(R.string.downloads_unit_gb);
        }
        String text = context.getResources()
                .getString(R.string.downloads_current_limit)
                + " " + limit + " " + unit;

        return Single.just(text);
    }

    /**
     * Observes text message about memory taken by saved downloads.
     */
    public final Single<String> observeTakenSpaceText(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return observeTotalSize(context)
                .map((spaceBytes) -> formatTakenSpace(context, spaceBytes));
    }

    private static final String limitMessage(Context context, Integer count) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(count, "count");
        // Zero downloads picks downloads_no_allowed, and any other count picks
        // downloads_no_more_allowed.
        return context.getResources()
                .getString(
                        count == 0 ? R.string.downloads_no_allowed : R.string.downloads_no_more_allowed
                );
    }

    private static final String formatTakenSpace(Context context, Long spaceBytes) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(spaceBytes, "spaceBytes");
        // Converts bytes to megabytes in 1024 steps, e.g. 1,610,612,736 bytes is 1536.0.
        double spaceMbs = spaceBytes / 1024.00 / 1024.00;
        String unit = context.getResources()
                .getString(R.string.downloads_unit_mb);
        // Above 1023 MB the value is shown in gigabytes with at most two decimals, e.g. 1536 MB
        // prints 1.5; smaller values are rounded to whole megabytes, e.g. 2.6 prints 3.
        if (spaceMbs > 1023) {
            unit = context.getResources()
                    .getString(R.string.downloads_unit_gb);
            DecimalFormat gbFormat = new DecimalFormat("#.##");

            return context.getResources()
                    .getString(R.string.downloads_taken_space)
                    + " " +
                    gbFormat.format(spaceMbs / 1024)
                    + " " + unit;

        }

        String usedSpace = String.valueOf(MathKt.roundToInt(spaceMbs));
        return context.getResources()
                .getString(R.string.downloads_taken_space)
                + " " + usedSpace + " " + unit;
    }

}
