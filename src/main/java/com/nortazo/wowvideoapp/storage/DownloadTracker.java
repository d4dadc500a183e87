/*
 * Builds and owns an ExoPlayer DownloadManager whose downloads go into a SimpleCache under
 * files/video_downloads, encrypted with AES when the DataFetcher yields a key. It reports download
 * events to one CacheListener and to the WOWVideoCacheProvider. The constructor starts a handler
 * thread, builds the manager (migrating two legacy action files), then posts restoreUnfinished to
 * that thread; restoreUnfinished restarts the provider's unfinished downloads and only then marks
 * the tracker ready. Downloads are added and removed through the app's DownloadService.
 * urlToVideoId maps each download URI to its video id so that transfer and manager callbacks can
 * be reported by id. createMediaSource picks a playback source: the cached progressive source for
 * downloaded videos, HLS when an HLS URL exists, and plain HTTP progressive otherwise.
 */
package com.nortazo.wowvideoapp.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.upstream.crypto.AesCipherDataSink;
import com.google.android.exoplayer2.upstream.crypto.AesCipherDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideoCacheProvider;
import com.nortazo.wowvideoapp.download.services.WOWVideoExoDownloadService;
import com.nortazo.wowvideoapp.crypto.DefaultKeyProvider;
import com.nortazo.wowvideoapp.download.CacheListener;
import com.nortazo.wowvideoapp.download.DataFetcher;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks video downloads.
 */
public class DownloadTracker {


  /**
   * Lazily created singleton; see getInstance.
   */
  private static DownloadTracker instance;

  private final Context appContext;
  /**
   * Supplies decrypted URIs and receives downloaded, downloading and removed notifications, most
   * of which are posted to the handler thread.
   */
  private final WOWVideoCacheProvider cacheProvider;
  /**
   * Supplies the cache key; a FetchException makes downloads and playback use the cache without
   * encryption.
   */
  private final DataFetcher keyProvider;

  /**
   * Set in initDownloadManager and used by every HTTP source built afterwards.
   */
  private String userAgent;

  /**
   * Built lazily by getDownloadCache and shared by download writes and playback reads.
   */
  private Cache downloadCache;
  /**
   * Looper of a dedicated thread that runs restoreUnfinished and the cache-provider notifications.
   */
  private Handler handler;
  private File downloadDirectory;
  private ExoDatabaseProvider databaseProvider;
  private DownloadManager downloadManager;
  /**
   * A single listener replaced by setListener; while it is null, listener callbacks are skipped.
   */
  private CacheListener callback;
  /**
   * Keys are decrypted download URI strings. The map is synchronized because startDownload writes
   * it while transfer and manager callbacks read and remove entries on other threads. isTracked
   * scans the values, so a lookup is linear in the number of tracked downloads.
   */
  private Map<String, String> urlToVideoId; // Map<DownloadUri, VideoId>

  private TransferListener transferListener;

  /**
   * Read and written only through the synchronized isReady and setReady.
   */
  private Boolean ready = false;


  private DownloadTracker(Context context,
                          WOWVideoCacheProvider videoCacheProvider,
                          DataFetcher keyFetcher) {

    this.appContext = context.getApplicationContext();
    this.cacheProvider = videoCacheProvider;
    this.keyProvider = keyFetcher;

    HandlerThread handlerThread = new HandlerThread(DownloadTracker.class.getSimpleName());
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    // Order matters: initDownloadManager sets userAgent and the cache, and initTracking creates
    // urlToVideoId before restoreUnfinished is posted.
    initDownloadManager();
    initTracking();
  }

  private void notifyFileRemoved(String videoId) {

    cacheProvider.notifyVideoFileRemoved(videoId);
  }

  private void restoreUnfinished() {

    // A failure on one video is caught so the remaining videos are still restarted; startDownload
    // skips videos that are already tracked.
    List<CachedVideo> unfinishedVideos = cacheProvider.unfinishedDownloads();
    for (CachedVideo v : unfinishedVideos) {

      try {

        startDownload(v);
      } catch (Exception e) { }
    }

    // Ready is set after every restore attempt, including failed ones, which is what
    // getTrackerSingle waits for.
    setReady(true);
  }

  private synchronized void initTracking() {

    urlToVideoId = Collections.synchronizedMap(new HashMap<>());

    // Restore runs later on the handler thread, so the constructor returns before the tracker is
    // ready.
    handler.post(() -> restoreUnfinished());
  }

  private synchronized void setReady(Boolean ready) {
    this.ready = ready;
  }

  public static synchronized DownloadTracker getInstance(Context context) {

    // The first caller's context decides the key provider and the CacheHelper used for the life of
    // the process.
    if (instance == null) {

      Context appContext = context.getApplicationContext();
      DefaultKeyProvider keyProvider = new DefaultKeyProvider(appContext);
      WOWVideoCacheProvider cacheProvider = new CacheHelper(appContext);
      instance = new DownloadTracker(appContext, cacheProvider, keyProvider);
    }
    return instance;
  }


  /**
   * Upgrades a single action file.
   *
   * @param fileName            The name of the action file.
   * @param actionStorage       The {@link DefaultDownloadIndex} the action file is upgraded into.
   * @param byHash              Passed on as the last flag of the upgrade.
   */
  private void upgradeActionFile(
      String fileName,
      DefaultDownloadIndex actionStorage,
      boolean byHash) {

    try {
      // Moves the old action file's requests into the index and deletes the file; an IOException
      // is only logged, and the manager is still built.
      ActionFileUpgradeUtil.upgradeAndDelete(
          new File(getDownloadDirectory(), fileName),
          null,
          actionStorage,
          true,
          byHash);
    } catch (IOException e) {
      android.util.Log.e("File upgrade fail", "Failed to upgrade action file: " + fileName, e);
    }
  }

  private byte[] buildRequestData(String videoId, String name) {
    // For example, id "v42" and name "Title Sub" give the UTF-8 bytes of "v42/Title Sub", and
    // splitKey(...)[0] recovers "v42". An id that contains "/" would be cut short by that split.
    return Util.getUtf8Bytes(videoId + "/" + name);
  }

  private synchronized Cache getDownloadCache() {

    // Built once, because a SimpleCache locks its folder to a single instance; NoOpCacheEvictor
    // means nothing is evicted automatically.
    if (downloadCache == null) {
      // Replaces the provider set in initDownloadManager, so the download index built after this
      // call uses this instance.
      databaseProvider = new ExoDatabaseProvider(appContext);

      downloadCache = new SimpleCache(
              getDownloadDirectory(),
              new NoOpCacheEvictor(),
              databaseProvider);
    }
    return downloadCache;
  }

  private File getDownloadDirectory() {
    if (downloadDirectory == null) {
      this.downloadDirectory = new File(appContext.getFilesDir(), "video_downloads");
    }

    return downloadDirectory;
  }

  private MediaSource createProgressiveSource(String downloadUri) {

    // A null URI yields no source, which createMediaSource passes back as null.
    if (downloadUri == null) return null;

    DataSource upstreamDataSource = new DefaultHttpDataSourceFactory(userAgent).createDataSource();
    ProgressiveMediaSource.Factory progressiveSourceFactory;

    try {
      // The key is fetched once per source. On FetchException, cached data is read without
      // decryption.
      byte[] key = keyProvider.fetch();

      // Every DataSource this factory creates is a new CacheDataSource over the same upstream HTTP
      // source instance.
      progressiveSourceFactory = new ProgressiveMediaSource.Factory(() -> createEncryptedSource(upstreamDataSource, key));
    } catch (DataFetcher.FetchException fe) {

      progressiveSourceFactory = new ProgressiveMediaSource.Factory(() -> createUnencryptedSource(upstreamDataSource));
    }

    return progressiveSourceFactory.createMediaSource(Uri.parse(downloadUri));
  }

  private synchronized void initDownloadManager() {

    if (downloadManager == null) {

      userAgent = Util.getUserAgent(appContext.getApplicationContext(), "WOWVideoApp");

      databaseProvider = new ExoDatabaseProvider(appContext);

      // Reports transfers by video id. onTransferStart resolves the request URI through
      // urlToVideoId and remembers the id under the source's string form; onBytesTransferred looks
      // the id up by that key, and onTransferEnd forgets it. For an untracked URI the listener
      // receives a null id.
      transferListener =
          new TransferListener() {

            final Map<String, String> videoIds = new HashMap<>();

            @Override
            public void onTransferEnd(
                    DataSource source, DataSpec dataSpec, boolean isNetwork) {

              String sourceUri = source.toString();
              videoIds.remove(sourceUri);
            }

            @Override
            public void onTransferStart(
                    DataSource source, DataSpec dataSpec, boolean isNetwork) {

              String uri = dataSpec.uri.toString();
              String videoId = urlToVideoId.get(uri);
              String sourceUri = source.toString();
              videoIds.put(sourceUri, videoId);

              if (callback != null) callback.onTransferStarted(videoId);
            }

            @Override
            public void onBytesTransferred(
                    DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {

              String sourceUri = source.toString();
              String videoId = videoIds.get(sourceUri);

              if (callback != null) callback.onBytesTransferred(videoId);
            }

            @Override
            public void onTransferInitializing(
                DataSource source, DataSpec dataSpec, boolean isNetwork) {
            }

          };

      CacheDataSource.Factory cacheDataSourceFactory;
      // Stays null when the fetch fails, which selects the unencrypted branch below.
      byte[] key = null;
      try {
        key = keyProvider.fetch();
      } catch (DataFetcher.FetchException fe) {
      }

      if (key != null) {
        // Effectively final copy so that the factory lambdas can capture the key.
        final byte[] keyCopy = key;

        // Network reads report to transferListener, cache writes are encrypted in 5 MiB fragments,
        // and cache reads are decrypted. createEncryptedSource decrypts with the key fetched at
        // that time, so files downloaded here play back only while the fetcher returns the same
        // key.
        cacheDataSourceFactory = new CacheDataSource.Factory()
            .setCache(getDownloadCache())
            .setUpstreamDataSourceFactory(new DefaultHttpDataSourceFactory(userAgent, transferListener))
            .setCacheReadDataSourceFactory(() -> new AesCipherDataSource(keyCopy, new FileDataSource()))
            .setCacheWriteDataSinkFactory(() -> createEncryptingCacheSink(keyCopy));
      } else {

        // Without a key, the default cache read source and write sink are used, so data is stored
        // unencrypted.
        cacheDataSourceFactory =
                new CacheDataSource.Factory()
                        .setCache(getDownloadCache())
                        .setUpstreamDataSourceFactory(new DefaultHttpDataSourceFactory(userAgent, transferListener));
      }

      // A database-backed index that keeps download requests across restarts.
      DefaultDownloadIndex actionStorage = new DefaultDownloadIndex(databaseProvider);

      // Migrate downloads from the legacy action files.
      upgradeActionFile(
          "actions",
        /* actionStorage= */ actionStorage,
          /* byHash= */ false);
      upgradeActionFile(
          "tracked_actions",
        /* actionStorage= */ actionStorage,
          /* byHash= */ true);

      // Runnable::run makes the downloader's work run on the thread that submits it instead of a
      // separate pool.
      downloadManager =
          new DownloadManager(
              appContext,
                  actionStorage,
                  new DefaultDownloaderFactory(cacheDataSourceFactory, Runnable::run));


      downloadManager.addListener(
          new DownloadManager.Listener() {

            private void notifyRemoved(String videoId) {
              cacheProvider.notifyVideoFileRemoved(videoId);
            }

            private void notifyDownloaded(String videoId, Date downloadedAt, long downloadedBytes) {
              cacheProvider.notifyVideoFileDownloaded(videoId, downloadedAt, downloadedBytes);
            }

            @Override
            public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {

              // Element 0 of the split request data is the video id written by buildRequestData.
              String videoId = splitKey(download.request.data)[0];
              Uri uri = download.request.uri;
              int state = download.state;

              // On failure the URI is untracked, the provider is told the file is gone (on the
              // handler thread) and the listener is told at once on this callback's thread.
              if (state == Download.STATE_FAILED) {

                // failed: stop tracking the uri and report the failure.
                urlToVideoId.remove(uri.toString());
                if (cacheProvider != null) handler.post(() -> notifyRemoved(videoId));

                if (callback != null) callback.onDownloadFailed(videoId, download.failureReason);
              } else if (state == Download.STATE_COMPLETED) {

                // On completion the listener hears first; the provider then records the time of
                // this callback and the downloaded byte count on the handler thread.
                urlToVideoId.remove(uri.toString());
                if (callback != null) callback.onDownloadCompleted(videoId);

                Date downloadedAt = new Date();
                long downloadedBytes = download.getBytesDownloaded();
                if(cacheProvider!=null) handler.post(() -> notifyDownloaded(videoId, downloadedAt, downloadedBytes));
              }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {

              String videoId = splitKey(download.request.data)[0];
              String downloadUri = download.request.uri.toString();

              urlToVideoId.remove(downloadUri);

              if (cacheProvider != null) {
                // The provider update runs first on the handler thread, then the listener is
                // called on the main looper, so the repository's removal Singles resolve on the
                // main thread. With no cacheProvider the listener is not called.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    cacheProvider.notifyVideoFileRemoved(videoId);

                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                      @Override
                      public void run() {
                        if (callback != null) callback.onDownloadRemoved(videoId);
                      }
                    });
                  }
                });
              }
            }

            @Override
            public void onIdle(DownloadManager manager) {

            }

            @Override
            public void onInitialized(DownloadManager manager) {
            }

          });

    }
  }

  private void notifyDownloading(CachedVideo video) {
    // Called through handler.post from startDownload, so it runs on the handler thread.
    cacheProvider.notifyVideoFileDownloading(video.getId());
  }

  private DataSource createEncryptedSource(DataSource upstreamDataSource, byte[] key) {

    Cache downloadCache = getDownloadCache();
    DataSource cacheReadDataSource = new AesCipherDataSource(key, new FileDataSource());

    // The arguments are cache, upstream, cache reader, a null write sink, 0 flags and no event
    // listener; with a null sink, playback reads the cache but writes nothing new into it.
    return new CacheDataSource(
            downloadCache,
            upstreamDataSource,
            cacheReadDataSource,
            null,
            0,
            null);


  }

  private DataSource createUnencryptedSource(DataSource upstreamDataSource) {

    Cache downloadCache = getDownloadCache();
    DataSource cacheReadDataSource = new FileDataSource();

    return new CacheDataSource(
            downloadCache,
            upstreamDataSource,
            cacheReadDataSource,
            null,
            0,
            null);
  }

  private DataSink createEncryptingCacheSink(byte[] key) {
    // Encrypts data before CacheDataSink writes it in fragments of CHUNK_LENGTH bytes.
    return new AesCipherDataSink(key, new CacheDataSink(getDownloadCache(), CHUNK_LENGTH));
  }

  /**
   * For failures reported from outside the manager; unlike the STATE_FAILED branch, it leaves
   * urlToVideoId unchanged.
   */
  public void notifyDownloadFailed(String videoId, int failureReason) {
    if (cacheProvider != null) {
      handler.post(() -> notifyFileRemoved(videoId));
    }

    if (callback != null) {
      callback.onDownloadFailed(videoId, failureReason);
    }
  }

  public void removeDownload(CachedVideo video) {

    String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
    // The download request id is the URI string set in startDownload, so removal matches only
    // while decryptVideoDownloadUri returns the same string.
    DownloadService.sendRemoveDownload(appContext, WOWVideoExoDownloadService.class, downloadUri, false);
  }

  public void setListener(CacheListener aListener) {
    this.callback = aListener;
  }

  public float getDownloadProgress(CachedVideo video) {

    if (downloadManager != null) {

      // Linear search of the manager's current downloads by URI. For example, 37.5 percent becomes
      // 0.375, and a URI that is not listed gives 0.
      List<Download> downloadList = downloadManager.getCurrentDownloads();

      String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
      for (Download ds : downloadList) {

        if (ds.request.uri.toString().equals(downloadUri)) {

          return ds.getPercentDownloaded() / 100.f;
        }
      }
    }

    return 0;
  }

  public void startDownload(CachedVideo video) {

    String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
    if (downloadUri == null) {

      // A null URI is only logged: nothing is tracked and no listener callback fires.
      android.util.Log.e("", "Failed to decrypt video download Uri!");
      return;
    }

    // Deduplicates by video id. The URI mapping is put before the service call so that transfer
    // callbacks can resolve it. The listener is told synchronously on the caller's thread and the
    // provider is told on the handler thread.
    if (!isTracked(video.getId())) {

      urlToVideoId.put(downloadUri, video.getId());
      handler.post(() -> notifyDownloading(video));
      if (callback != null) {

        callback.onDownloading(video.getId());
      }

      String videoId = video.getId();
      String title = video.getTitle();
      String fullVideoName = title + " " + video.getTitle(true);
      // The request data is the video id and, after a "/", the title joined with the display title.
      byte[] data = buildRequestData(videoId, fullVideoName);

      // The request id and the URI are both the download URI string, so the manager holds one
      // request per URI.
      DownloadRequest downloadRequest = new DownloadRequest.Builder(downloadUri, Uri.parse(downloadUri))
          .setData(data)
          .build();

      // The last argument false means the service is not asked to start in the foreground.
      DownloadService.sendAddDownload(appContext, WOWVideoExoDownloadService.class, downloadRequest, false);
    }
  }

  public DownloadManager getDownloadManager() {
    return downloadManager;
  }

  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes per encrypted cache fragment.
   */
  private static final long CHUNK_LENGTH = 5 * 1024 * 1024;

  public MediaSource createMediaSource(CachedVideo video, TransferListener listener) {

    if (video == null) return null;

    MediaSource mediaSource;

    // Downloaded videos play from the cache through the key-aware progressive source; other videos
    // stream.
    if (video.isDownloaded()) {

      String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
      mediaSource = createProgressiveSource(downloadUri);
    } else {

      String relativeHlsUrl = cacheProvider.decryptVideoHlsUri(video);
      if (relativeHlsUrl != null) {

        mediaSource = createHlsSource(relativeHlsUrl, listener);
      } else {

        // The fallback streams the download URI over plain HTTP without touching the cache.
        mediaSource = createDefaultSource(cacheProvider.decryptVideoDownloadUri(video));
      }
    }

    return mediaSource;
  }

  public MediaSource createHlsSource(String relativeHlsUrl, TransferListener listener) {

    if (relativeHlsUrl == null) return null;

    // Uses the caller's transfer listener rather than the tracker's, so HLS playback does not
    // reach the CacheListener.
    DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(appContext, userAgent, listener);

    HlsMediaSource.Factory hlsSourceFactory = new HlsMediaSource.Factory(upstreamFactory);

    return hlsSourceFactory.createMediaSource(Uri.parse(relativeHlsUrl));
  }

  public MediaSource createDefaultSource(String downloadUri) {

    if (downloadUri == null) return null;

    DefaultHttpDataSourceFactory upstreamFactory = new DefaultHttpDataSourceFactory(userAgent);

    ProgressiveMediaSource.Factory progressiveSourceFactory = new ProgressiveMediaSource.Factory(upstreamFactory);

    return progressiveSourceFactory.createMediaSource(Uri.parse(downloadUri));
  }

  public String[] splitKey(byte[] downloadKey) {

    String downloadKeyString = Util.fromUtf8Bytes(downloadKey);
    // For example, "v42/Title Sub" splits to ["v42", "Title Sub"]; a title containing "/" gives
    // more elements, but element 0 is still the id.
    return downloadKeyString.split("/");
  }

  public synchronized Boolean isReady() {
    return ready;
  }

  public boolean isTracked(String videoId) {

    // True from startDownload until a failure, completion or removal callback drops the URI from
    // the map.
    return urlToVideoId.containsValue(videoId);
  }
}
