/*
 * Wraps the video table reached through CacheDatabase.getInstance, fetching the database with the
 * application context on every read or write and calling VideoCacheDao. Lifecycle writes (upsert,
 * removal, download start, download finish) are each followed by a matching CacheBroadcasts
 * message; the rewrites inside syncVideos send none. buildVideo encrypts stream and download URIs
 * with a key made from the video id before storage, and the decrypt methods reverse this on read.
 * Both directions fall back to the unchanged string when the cipher throws. Blocking methods run
 * on the caller's thread, while the Single and Observable variants defer their work until
 * subscription.
 */
package com.nortazo.wowvideoapp.caching;

import android.content.Context;

import com.nortazo.wowvideoapp.adapters.ApiVideoItem;
import com.nortazo.wowvideoapp.adapters.VideoItem;
import com.nortazo.wowvideoapp.crypto.ContextCipher;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiResourceResolver;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideoCacheProvider;
import com.nortazo.wowvideoapp.scaling.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class CacheHelper implements WOWVideoCacheProvider {

    /**
     * Context used for providing instance of cache database.
     */
    private final Context context;
    /**
     * Derives per-video keys and delegates to a ContextCipher built from the same context, so the
     * encrypt and decrypt paths share one key scheme.
     */
    private final VideoUriCipher uriCipher;

    /**
     * @param context Context providing an instance of {@link CacheDatabase}. The instance
     * is acquired via {@link CacheDatabase#getInstance(Context)}
     */
    public CacheHelper(Context context) {
        this.context = context;
        uriCipher = new VideoUriCipher(new ContextCipher(context));
    }

    /**
     * Nothing is deleted until the Single is subscribed; it then emits the file name it removed,
     * so a chain can continue with it.
     */
    private Single<String> removeVideoFileAsync(final String  fileName) {
        return Single.fromCallable(new Callable<String>() {
            @Override public String call() {
                deleteVideoFile(fileName);
                return fileName;
            }
        });
    }

    /**
     * ENCRYPT DOWNLOAD URI
     * @param downloadUri - the uri to save
     * @param videoKey - the video key to use to encrypt
     * @return the encrypted uri, or original if there was a failure.
     */
    private String encryptDownloadUri(String downloadUri, int videoKey){
        // Any exception, not only CipherException, is swallowed and the plain URI is stored
        // instead, so a saved record may hold either form; decryptVideoDownloadUri has the
        // matching fallback.
        try{
            String encUri = uriCipher.encryptDownloadUri(downloadUri, videoKey);
            return encUri;
        }catch (Exception e){
            return downloadUri;
        }
    }

    /**
     * ENCRYPT HLS USING SAME KEY AS DOWNLOAD, BUT WITH A DIFFERENT KEY SUFFIX
     * @param hlsUri - the HLS streaming uri
     * @param videoKey - the video key to use to encrypt
     * @return encrypted uri, or original if something failed.
     */
    private String encryptHlsUri(String hlsUri, int videoKey){
        // Same fallback as the download path; the key differs from the download key only by its
        // suffix, which VideoUriCipher adds.
        try{
            String encUri = uriCipher.encryptHlsUri(hlsUri, videoKey);
            return encUri;
        }catch (Exception e){
            return hlsUri;
        }
    }


    /**
     * The file name doubles as the row id here, and the removal broadcast goes out only after
     * deleteById returns, so listeners that reload see the row gone.
     */
    private void deleteVideoFile(String fileName) {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao cacheDao = database.videoDao();
        cacheDao.deleteById(fileName);
        CacheBroadcasts.INSTANCE.sendRemoved(fileName);
    }

    /**
     * Returns whatever getById yields, including null when no row has that id; syncVideos relies
     * on that null.
     */
    private CachedVideo findVideo(final String videoId) {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao cacheDao = database.videoDao();
        return cacheDao.getById(videoId);
    }

    /**
     * Inserts (upserts) the record and broadcasts an upsert, never a
     * removal.
     */
    private void upsertVideo(CachedVideo  video) {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao cacheDao = database.videoDao();
        cacheDao.insert(video);
        CacheBroadcasts.INSTANCE.sendUpserted(video.getId());

    }

    // -------------------- WOVideoCacheProvider --------------------------------------------------

    @Override
    public List<CachedVideo> cachedVideosList() {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao cacheDao = database.videoDao();
        return cacheDao.getAll();
    }

    @Override
    public List<CachedVideo> completeDownloads() {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao cacheDao = database.videoDao();
        return cacheDao.getCompleteDownloads();
    }

    /**
     * findVideo runs on subscription; when no row matches, the callable returns null, which RxJava
     * 2 reports as an error rather than as a value.
     */
    public Single<CachedVideo> loadVideo(final String videoId) {
        return Single.fromCallable(new Callable<CachedVideo>() {
            @Override public CachedVideo call() {
                return findVideo(videoId);
            }
        });
    }

    @Override
    public String decryptVideoDownloadUri(CachedVideo video) {
        // The key comes from the stored record's getVideoId, the same id buildVideo used to
        // encrypt; if decryption throws, the stored string is returned as is, which also covers
        // URIs saved unencrypted.
        try{
            return uriCipher.decryptDownloadUri(video.getDownloadUri(), video.getVideoId());
        }catch (Exception e){
            return video.getDownloadUri();
        }
    }

    @Override
    public String decryptVideoHlsUri(CachedVideo video) {
        try{
            return uriCipher.decryptHlsUri(video.getHlsUri(), video.getVideoId());
        }catch (Exception e){
            return video.getHlsUri();
        }
    }


    public Single<List<CachedVideo>> completeDownloadsAsync() {
        return Single.fromCallable(new Callable<List<CachedVideo>>() {
            @Override public List<CachedVideo> call() {
                return completeDownloads();
            }
        });
    }

    /**
     * The count Single comes straight from the DAO; this method only opens the database and does
     * no work itself.
     */
    public Single<Integer> observeDownloadCount() {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao dao = database.videoDao();
        return dao.observeCount();
    }

    public Single<List<CachedVideo>> observeCompleteDownloads() {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao dao = database.videoDao();
        return dao.observeAll();
    }

    public Single<List<CachedVideo>> observeUnfinishedDownloads() {
        return Single.fromCallable(new Callable<List<CachedVideo>>() {
            @Override public List<CachedVideo> call() {
                return unfinishedDownloads();
            }
        });
    }

    /**
     * Synchronizes data between server and cache. Returns list of synchronized records
     * without updating database, if one does not exist.
     */
    public List<VideoItem> syncVideos(List<WOWApiModel.Video> videos) {
        List<VideoItem> result = new ArrayList<>();
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao cacheDao = database.videoDao();

        // With no server list, this returns the finished downloads as they are and leaves the
        // database untouched.
        if (videos == null) {
            result.addAll(cacheDao.getCompleteDownloads());
            return result;
        }

        for (WOWApiModel.Video remote : videos) {
            Integer remoteId = remote.getVideoId();
            // Records without a server id are dropped from the result, so the output can be
            // shorter than the input.
            if (remoteId == null) continue;
            // Cache ids are the decimal string of the server id, e.g. 42 becomes "42".
            CachedVideo cached = cacheDao.getById(Integer.toString(remoteId));

            if (cached != null) {
                String categoryName = cached.getTitle();
                // Only videos already cached are rewritten with fresh server data, and this insert
                // sends no broadcast, unlike upsertVideo.
                CachedVideo newCached = buildVideo(cached, remote, categoryName);
                cacheDao.insert(newCached);
                result.add(newCached);

            } else {
                // Uncached videos are returned as API-backed items and are not stored; the output
                // keeps the server list's order.
                result.add(new ApiVideoItem(remote));
            }

        }
        return result;
    }

    @Override
    public void notifyVideoFileDownloaded(final String filePath, final Date downloadedDate, final long downloadedBytes) {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao dao = database.videoDao();
        // Sets status to 1 and the finished column to 0, then stores the date and byte count;
        // notifyVideoFileDownloading sets the same finished column to 1, so these two values must
        // stay paired with what the DAO queries expect.
        dao.updateDownloadStatus(filePath, 1);
        dao.updateFinished(filePath, 0);
        dao.updateDownloadDate(filePath, downloadedDate);
        dao.updateDownloadedBytes(filePath, downloadedBytes);
        CacheBroadcasts.INSTANCE.sendDownloaded(filePath);
    }

    @Override
    public void notifyVideoFileDownloading(String filePath) {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao dao = database.videoDao();
        dao.updateFinished(filePath, 1);
        CacheBroadcasts.INSTANCE.sendDownloading(filePath);
    }

    @Override
    public void notifyVideoFileRemoved(final String fileName) {
        // Returns at once; the delete and removal broadcast run later on an io thread, and the
        // result is not observed.
        removeVideoFileAsync(fileName)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    public CachedVideo buildVideo(CachedVideo prev, WOWApiModel.Video remote, String categoryName) {
        Integer remoteId = remote.getVideoId();
        // Without a server id there is no encryption key, so the previous record is returned
        // unchanged.
        if (remoteId == null) return prev;
        WOWApiResourceResolver resolver = WOWApiResourceResolver.INSTANCE;
        // The thumbnail chosen depends on the current cell width from ViewUtils.
        String thumbnailUri = resolver.extractVideoThumbnailUri(remote.getThumbnailURIs(),
                ViewUtils.getVideoCellWidth(context));
        String streamingUri = resolver.extractHlsStreamingUri(remote.getLinks());

        // HLS is preferred: the adaptive link is looked up only when no HLS link was found, and
        // either result is encrypted with the HLS key.
        if (streamingUri == null) {
            streamingUri = resolver.extractAdaptiveStreamingUri(context, remote.getLinks());
        }


        if (streamingUri != null){
            //ENCRYPT HLS URI
            streamingUri = encryptHlsUri(streamingUri, remote.getVideoId());
        }


        WOWApiModel.DownloadLinkData downloadLinkData =
                resolver.extractDownloadData(context, remote.getLinks());

        if (downloadLinkData != null){
            //ENCRYPT DOWNLOAD URI
            String downloadUri = downloadLinkData.getUri();
            String encodedUri = encryptDownloadUri(downloadUri, remote.getVideoId());
            // Rebuilt with the original size, so only the URI is replaced by its encrypted form.
            downloadLinkData = new WOWApiModel.DownloadLinkData(downloadLinkData.getSize(), encodedUri);
        }

        return CachedVideo.create(prev, remote, categoryName, thumbnailUri,
                streamingUri, downloadLinkData);
    }

    /**
     * The upsert and its broadcast happen on subscription, and the same instance is emitted
     * afterwards.
     */
    public Observable<CachedVideo> saveVideo(final CachedVideo video) {
        return Observable.fromCallable(new Callable<CachedVideo>() {
            @Override public CachedVideo call() {
                upsertVideo(video);
                return video;
            }
        });
    }

    @Override
    public List<CachedVideo> unfinishedDownloads() {
        CacheDatabase database = CacheDatabase.getInstance(context.getApplicationContext());
        VideoCacheDao cacheDao = database.videoDao();
        return cacheDao.getUnfinishedDownloads();
    }

}
