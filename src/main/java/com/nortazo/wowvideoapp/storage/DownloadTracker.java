package com.nortazo.wowvideoapp.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.j0;
import com.google.android.exoplayer2.upstream.l;
import com.google.android.exoplayer2.upstream.l0.b_2;
import com.google.android.exoplayer2.upstream.l0.e_2;
import com.google.android.exoplayer2.upstream.l0.s;
import com.google.android.exoplayer2.upstream.l0.t;
import com.google.android.exoplayer2.upstream.u;
import com.google.android.exoplayer2.upstream.w;
import com.google.android.exoplayer2.upstream.z;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideoCacheProvider;
import com.nortazo.wowvideoapp.download.services.WOWVideoExoDownloadService;
import com.nortazo.wowvideoapp.security.DefaultKeyProvider;
import com.nortazo.wowvideoapp.download.CacheListener;
import com.nortazo.wowvideoapp.download.DataFetcher;

import d.b.a.a.f1.c_2;
import d.b.a.a.l1.g_2;
import d.b.a.a.l1.h_2;
import d.b.a.a.l1.i_2;
import d.b.a.a.l1.j_2;
import d.b.a.a.l1.n;
import d.b.a.a.l1.r;
import d.b.a.a.q1.l0;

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


  private static DownloadTracker instance;

  private final Context appContext;
  private final WOWVideoCacheProvider cacheProvider;
  private final DataFetcher keyProvider;

  private String userAgent;

  private b_2 cacheDataSourceFactory;
  private Handler handler;
  private File downloadDirectory;
  private c_2 downloadCache;
  private n downloadManager;
  private CacheListener callback;
  private Map<String, String> urlToVideoId; // Map<DownloadUri, VideoId>

  private j0 transferListener;

  /**
   * Read and written only through synchronized methods so the polling thread sees the update.
   */
  private Boolean ready = false;


  private DownloadTracker(Context context,
                          WOWVideoCacheProvider videoCacheProvider,
                          DataFetcher keyFetcher) {

    this.appContext = context.getApplicationContext();
    this.cacheProvider = videoCacheProvider;
    this.keyProvider = keyFetcher;

    // A dedicated thread runs restore work and cache-provider notifications off the caller's
    // thread.
    HandlerThread handlerThread = new HandlerThread(DownloadTracker.class.getSimpleName());
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    initDownloadManager();
    initTracking();
  }

  private void notifyFileRemoved(String videoId) {

    cacheProvider.notifyVideoFileRemoved(videoId);
  }

  private void restoreUnfinished() {

    List<CachedVideo> unfinishedVideos = cacheProvider.unfinishedDownloads();
    for (CachedVideo v : unfinishedVideos) {

      try {

        // A failure for one video must not stop the rest or keep the tracker from becoming ready.
        startDownload(v);
      } catch (Exception e) { }
    }

    setReady(true);
  }

  private synchronized void initTracking() {

    urlToVideoId = new HashMap<>();

    // Unfinished downloads are restarted on the handler thread; ready is set only after all of
    // them were tried.
    handler.post(() -> restoreUnfinished());
  }

  private synchronized void setReady(Boolean ready) {
    this.ready = ready;
  }

  /**
   * A single tracker owns the download manager and its cache; creation is synchronized so only one
   * is built.
   */
  public static synchronized DownloadTracker getInstance(Context context) {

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
   * @param actionStorage       The {@link h_2} the action file is upgraded into.
   * @param byHash              Passed on as the last flag of the upgrade.
   */
  private void upgradeActionFile(
      String fileName,
      h_2 actionStorage,
      boolean byHash) {

    try {
      g_2.b(
          new File(getDownloadDirectory(), fileName),
          null,
          actionStorage,
          true,
          byHash);
    } catch (IOException e) {
      android.util.Log.e("File upgrade fail", "Failed to upgrade action file: " + fileName, e);
    }
  }

  private byte[] readActionData(String dir, String name) {
    return l0.Y(dir + "/" + name);
  }

  private synchronized b_2 getDownloadCache() {

    if (cacheDataSourceFactory == null) {
      downloadCache = new c_2(appContext);

      cacheDataSourceFactory = new t(
              getDownloadDirectory(),
              new s(),
              downloadCache);
    }
    return cacheDataSourceFactory;
  }

  private File getDownloadDirectory() {
    if (downloadDirectory == null) {
      this.downloadDirectory = new File(appContext.getFilesDir(), "video_downloads");
    }

    return downloadDirectory;
  }

  private d.b.a.a.n1.t createProgressiveSource(String downloadUri) {

    if (downloadUri == null) return null;

    com.google.android.exoplayer2.upstream.n upstreamDataSourceFactory = new w(userAgent).a();
    d.b.a.a.n1.w.a progressiveSourceFactory;

    try {
      // When the key cannot be fetched, the cache is read without decryption.
      byte[] key = keyProvider.fetch();

      progressiveSourceFactory = new d.b.a.a.n1.w.a(() -> createEncryptedSource(upstreamDataSourceFactory, key));
    } catch (DataFetcher.FetchException fe) {

      progressiveSourceFactory = new d.b.a.a.n1.w.a(() -> createUnencryptedSource(upstreamDataSourceFactory));
    }

    return progressiveSourceFactory.a(Uri.parse(downloadUri));
  }

  private synchronized void initDownloadManager() {

    if (downloadManager == null) {

      userAgent = l0.X(appContext.getApplicationContext(), "WOWVideoApp");

      downloadCache = new c_2(appContext);

      transferListener =
          new j0() {

            final Map<String, String> videoIds = new HashMap<>();

            @Override
            public void c(
                    com.google.android.exoplayer2.upstream.n source, com.google.android.exoplayer2.upstream.q dataSpec, boolean isNetwork) {

              // The source is forgotten when its transfer ends.
              String sourceUri = source.toString();
              videoIds.remove(sourceUri);
            }

            @Override
            public void e(
                    com.google.android.exoplayer2.upstream.n source, com.google.android.exoplayer2.upstream.q dataSpec, boolean isNetwork) {

              // Remembers which video each open source belongs to, so transfer callbacks can be
              // reported by video id.
              String uri = dataSpec.a.toString();
              String videoId = urlToVideoId.get(uri);
              String sourceUri = source.toString();
              videoIds.put(sourceUri, videoId);

              if (callback != null) callback.onStateChanged(videoId);
            }

            @Override
            public void d(
                    com.google.android.exoplayer2.upstream.n source, com.google.android.exoplayer2.upstream.q dataSpec, boolean isNetwork, int bytesTransferred) {

              String sourceUri = source.toString();
              String videoId = videoIds.get(sourceUri);

              if (callback != null) callback.onDownloaded(videoId);
            }

            @Override
            public void g(
                com.google.android.exoplayer2.upstream.n source, com.google.android.exoplayer2.upstream.q dataSpec, boolean isNetwork) {
            }

          };

      d.b.a.a.l1.t upstreamFactory;
      byte[] initializationVector = null;
      try {
        initializationVector = keyProvider.fetch();
      } catch (DataFetcher.FetchException fe) {
      }

      // With a key, downloads are written through an encrypting cache and read through a
      // decrypting one; without it, data is cached as is.
      if (initializationVector != null) {
        final byte[] keyCopy = initializationVector;

        upstreamFactory = new d.b.a.a.l1.t(
            getDownloadCache(),
            new w(userAgent, transferListener),
            () -> new com.google.android.exoplayer2.upstream.m0.b_2(keyCopy, new z()),
            () -> createEncryptionCache(keyCopy),
            null);
      } else {

        upstreamFactory =
                new d.b.a.a.l1.t(
                        getDownloadCache(),
                        new w(userAgent, transferListener));
      }

      // Old action files are migrated into this storage before the manager is built so their
      // downloads are kept.
      h_2 actionStorage = new h_2(downloadCache);

      // Migrate downloads from the legacy action files.
      upgradeActionFile(
          "actions",
        /* actionStorage= */ actionStorage,
          /* byHash= */ false);
      upgradeActionFile(
          "tracked_actions",
        /* actionStorage= */ actionStorage,
          /* byHash= */ true);

      downloadManager =
          new n(
              appContext,
                  actionStorage,
                  new i_2(upstreamFactory));


      downloadManager.b(
          new n.d_2() {

            private void notifyRemoved(String videoId) {
              cacheProvider.notifyVideoFileRemoved(videoId);
            }

            private void notifyDownloaded(String videoId, Date downloadedAt, long downloadedBytes) {
              cacheProvider.notifyVideoFileDownloaded(videoId, downloadedAt, downloadedBytes);
            }

            @Override
            public void b(
                n downloadManager, j_2 download) {

              // The download id holds the video id before the first "/".
              String videoId = splitKey(download.a.j)[0];
              Uri uri = download.a.g;
              int state = download.b;

              // State 4 is treated as failure and state 3 as finished; the URL stops being tracked
              // in both cases.
              if (state == 4) {

                // failed: stop tracking the uri and report the failure.
                urlToVideoId.remove(uri.toString());
                // Cache-provider writes go to the handler thread.
                if (cacheProvider != null) handler.post(() -> notifyRemoved(videoId));

                if (callback != null) callback.onProgressChanged(videoId, download.g);
              } else if (state == 3) {

                urlToVideoId.remove(uri.toString());
                if (callback != null) callback.onRemoved(videoId);

                Date downloadedAt = new Date();
                long downloadedBytes = download.a();
                if(cacheProvider!=null) handler.post(() -> notifyDownloaded(videoId, downloadedAt, downloadedBytes));
              }
            }

            @Override
            public void d(n manager, j_2 download) {

              String videoId = splitKey(download.a.j)[0];
              String downloadUri = download.a.g.toString();

              urlToVideoId.remove(downloadUri);

              if (cacheProvider != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    cacheProvider.notifyVideoFileRemoved(videoId);

                    // The listener is told on the main thread, after the removal is recorded on
                    // the handler thread.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                      @Override
                      public void run() {
                        if (callback != null) callback.onUpserted(videoId);
                      }
                    });
                  }
                });
              }
            }

            @Override
            public void e(n manager) {

            }

            @Override
            public void g(n manager) {
            }

          });

    }
  }

  private void notifyDownloading(CachedVideo video) {
    cacheProvider.notifyVideoFileDownloading(video.getId());
  }

  private com.google.android.exoplayer2.upstream.n createEncryptedSource(com.google.android.exoplayer2.upstream.n upstreamDataSourceFactory, byte[] key) {

    b_2 downloadCache = getDownloadCache();
    com.google.android.exoplayer2.upstream.n videoDownloadDecryptorFactory = new com.google.android.exoplayer2.upstream.m0.b_2(key, new z());

    return new e_2(
            downloadCache,
            upstreamDataSourceFactory,
            videoDownloadDecryptorFactory,
            null,
            0,
            null);


  }

  private com.google.android.exoplayer2.upstream.n createUnencryptedSource(com.google.android.exoplayer2.upstream.n upstreamDataSourceFactory) {

    b_2 downloadCache = getDownloadCache();
    com.google.android.exoplayer2.upstream.n videoDownloadDecryptorFactory = new z();

    return new e_2(
            downloadCache,
            upstreamDataSourceFactory,
            videoDownloadDecryptorFactory,
            null,
            0,
            null);
  }

  private l createEncryptionCache(byte[] keyCopy) {
    return new com.google.android.exoplayer2.upstream.m0.a(keyCopy, new com.google.android.exoplayer2.upstream.l0.c_2(getDownloadCache(), CHUNK_LENGTH));
  }

  public void notifyDownloadFailed(String videoId, int progress) {
    if (cacheProvider != null) {
      handler.post(() -> notifyFileRemoved(videoId));
    }

    if (callback != null) {
      callback.onProgressChanged(videoId, progress);
    }
  }

  public void removeDownload(CachedVideo video) {

    String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
    // Asks the download service to remove the download stored for this URL.
    r.y(appContext, WOWVideoExoDownloadService.class, downloadUri, false);
  }

  public void setListener(CacheListener aListener) {
    this.callback = aListener;
  }

  public float getDownloadProgress(CachedVideo video) {

    if (downloadManager != null) {

      List<j_2> downloadList = downloadManager.c();

      String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
      for (j_2 ds : downloadList) {

        if (ds.a.g.toString().equals(downloadUri)) {

          // Progress is a percentage, so 50 becomes 0.5.
          return ds.b() / 100.f;
        }
      }
    }

    return 0;
  }

  public void startDownload(CachedVideo video) {

    String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
    if (downloadUri == null) {

      android.util.Log.e("", "Failed to decrypt video download Uri!");
      return;
    }

    // A URL already mapped to this video is not queued again; mapping it first makes isTracked
    // true immediately.
    if (!isTracked(video.getId())) {

      urlToVideoId.put(downloadUri, video.getId());
      handler.post(() -> notifyDownloading(video));
      if (callback != null) {

        callback.onDownloading(video.getId());
      }

      String dir = video.getId();
      String title = video.getTitle();
      String fullVideoName = title + " " + video.getDisplayTitle(true);
      // The request data is read from a file named from the video id and the title joined with the
      // display title.
      byte[] data = readActionData(dir, fullVideoName);

      d.b.a.a.l1.q downloadRequest = new d.b.a.a.l1.q(
          downloadUri,
          "progressive",
          Uri.parse(downloadUri),
          Collections.emptyList(),
          null,
          data);

      r.x(appContext, WOWVideoExoDownloadService.class, downloadRequest, false);
    }
  }

  public n getDownloadManager() {
    return downloadManager;
  }

  /**
   * 5 * 1024 * 1024 = 5242880 bytes per cache chunk written by the encrypting cache.
   */
  private static final long CHUNK_LENGTH = 5 * 1024 * 1024;

  public d.b.a.a.n1.t createMediaSource(CachedVideo video, j0 listener) {

    if (video == null) return null;

    d.b.a.a.n1.t mediaSource;

    // Downloaded videos play from the cache; others stream over HLS when an HLS URL exists, else
    // from the download URL.
    if (video.isDownloaded()) {

      String downloadUri = cacheProvider.decryptVideoDownloadUri(video);
      mediaSource = createProgressiveSource(downloadUri);
    } else {

      String relativeHlsUrl = cacheProvider.decryptVideoHlsUri(video);
      if (relativeHlsUrl != null) {

        mediaSource = createHlsSource(relativeHlsUrl, listener);
      } else {

        mediaSource = createDefaultSource(cacheProvider.decryptVideoDownloadUri(video));
      }
    }

    return mediaSource;
  }

  public d.b.a.a.n1.t createHlsSource(String relativeHlsUrl, j0 listener) {

    if (relativeHlsUrl == null) return null;

    u upstreamFactory = new u(appContext, userAgent, listener);

    HlsMediaSource.Factory streamUriFactory = new HlsMediaSource.Factory(upstreamFactory);

    return streamUriFactory.a(Uri.parse(relativeHlsUrl));
  }

  public d.b.a.a.n1.t createDefaultSource(String downloadUri) {

    if (downloadUri == null) return null;

    w upstreamFactory = new w(userAgent);

    d.b.a.a.n1.w.a streamUriFactory = new d.b.a.a.n1.w.a(upstreamFactory);

    return streamUriFactory.a(Uri.parse(downloadUri));
  }

  public String[] splitKey(byte[] downloadKey) {

    String downloadKeyString = l0.w(downloadKey);
    return downloadKeyString.split("/");
  }

  public synchronized Boolean isReady() {
    return ready;
  }

  public boolean isTracked(String videoId) {

    // Scans all mapped values, so the cost grows with the number of tracked downloads.
    return urlToVideoId.containsValue(videoId);
  }
}
