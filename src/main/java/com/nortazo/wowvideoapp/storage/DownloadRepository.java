package com.nortazo.wowvideoapp.storage;

import android.content.Context;

import com.nortazo.wowvideoapp.adapters.VideoInfoProvider;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.download.CacheListener;

import e.a.e_2;
import e.a.h_2;
import e.a.i_2;
import e.a.j_2;
import e.a.n;
import e.a.o;
import e.a.t.a;
import e.a.t.b_2;
import e.a.v.f_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class DownloadRepository implements CacheListener, VideoInfoProvider {

    private static DownloadRepository instance;

    private final Map<String, h_2<String>> pendingSingles;
    private final Map<String, e_2<String>> pendingEmitters;
    private final Map<String, o<String>> successEmitters;
    private final Map<String, n<String>> downloadSingles;

    private DownloadTracker tracker;
    private final Context appContext;

    private final a disposables = new a();

    private DownloadRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.pendingSingles = new HashMap<>();
        this.pendingEmitters = new HashMap<>();
        this.successEmitters = new HashMap<>();
        this.downloadSingles = new HashMap<>();
    }

    public static synchronized DownloadRepository getInstance(Context context) {
        if (instance == null) instance = new DownloadRepository(context.getApplicationContext());
        return instance;
    }

    /**
     * Drops both the emitter and the stream so the next request for this id builds new ones.
     */
    private void removePending(String videoId) {
        pendingEmitters.remove(videoId);
        pendingSingles.remove(videoId);
    }

    private void initTracker() {
        if (tracker == null) {
            tracker = DownloadTracker.getInstance(appContext);
            tracker.setListener(this);
        }
    }

    private h_2<String> createPendingSingle(String videoId) {
        return h_2.k(new j_2<String>() {
            @Override
            public void a(i_2<String> emitter) {
                DownloadRepository.this.pendingEmitters.put(videoId, emitter);
            }
        }).I();
    }

    private n<String> createSuccessSingle(CachedVideo video) {
        return n.c(emitter -> storeSuccessEmitter(video, emitter));
    }

    private void completePending(String videoId) {
        e_2<String> emitter = pendingEmitters.get(videoId);
        if (emitter != null) {
            emitter.onComplete();
            pendingEmitters.remove(videoId);
        }
    }

    private void failPending(String videoId, int progress) {
        e_2<String> emitter = pendingEmitters.get(videoId);
        if (emitter != null) {
            emitter.a(new Error("Video download failed"));
        }
    }

    private void notifyPending(String videoId) {
        e_2<String> emitter = pendingEmitters.get(videoId);
        if (emitter != null) {
            emitter.e(videoId);
        }
    }

    private h_2<String> getPendingSingle(String videoId) {

        h_2<String> pendingSingle = pendingSingles.get(videoId);
        // A stream is created here only for videos the tracker already tracks; otherwise null is
        // returned.
        if (pendingSingle == null && tracker != null  && tracker.isTracked(videoId)) {
            pendingSingle = createPendingSingle(videoId);
            pendingSingles.put(videoId, pendingSingle);
        }

        return  pendingSingle;
    }

    private void storeSuccessEmitter(CachedVideo video, o emitter) {
        successEmitters.put(video.getId(), emitter);
    }

    private void startDownloadOnTracker(CachedVideo video, DownloadTracker downloadTracker) {
        tracker.removeDownload(video);
    }

    public void refresh() {
        whenReady().m();
    }

    // CacheListener
    @Override
    public void onUpserted(String videoId) {
        // Completes the waiting download stream once, then drops both entries so a later request
        // starts fresh.
        if (successEmitters.containsKey(videoId)) {
            successEmitters.get(videoId).onSuccess(videoId);
            successEmitters.remove(videoId);
        }

        downloadSingles.remove(videoId);
    }

    // CacheListener
    @Override
    public void onProgressChanged(String videoId, int progress) {
        // Progress changes arrive only for failures, so the pending stream is failed and dropped
        // so a later call can retry.
        failPending(videoId, progress);
        removePending(videoId);
    }

    // VideoInfoProvider
    @Override
    public h_2<String> fetchVideoUrl(CachedVideo video) {
        // One pending stream per video id; later calls reuse it and start no second download.
        if (!pendingSingles.containsKey(video.getId())) {
            pendingSingles.put(video.getId(), createPendingSingle(video.getId()));

            b_2 subscription =
                    getTrackerSingle()
                            .q(e.a.b0.a.b())
                            .l(e.a.b0.a.b())
                            .n(new e.a.v.e_2<DownloadTracker>() {
                                @Override
                                public void accept(DownloadTracker tracker) {
                                    tracker.startDownload(video);
                                }
                            });

            disposables.c(subscription);
        }
        return pendingSingles.get(video.getId());
    }

    // CacheListener
    @Override
    public void onDownloaded(String videoId) {
        notifyPending(videoId);
    }

    // VideoInfoProvider
    @Override
    public float getDownloadProgress(CachedVideo video) {

        if (tracker == null) return 0.0f;

        try {
            return tracker.getDownloadProgress(video);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    // CacheListener
    @Override
    public void onDownloading(String videoId) {
        notifyPending(videoId);
    }

    // CacheListener
    @Override
    public void onRemoved(String videoId) {
        // Removal completes the pending stream and forgets it.
        completePending(videoId);
        removePending(videoId);
    }

    // CacheListener
    @Override
    public void onStateChanged(String videoId) {
        notifyPending(videoId);
    }

    // VideoInfoProvider
    @Override
    public h_2<String> fetchVideoName(CachedVideo video) {
        return getPendingSingle(video.getId());
    }

    public n<String> getDownloadSingle(CachedVideo video) {
        // One download stream per video id until onUpserted clears it.
        if (!downloadSingles.containsKey(video.getId())) {
            downloadSingles.put(video.getId(), createSuccessSingle(video));

            b_2 subscription =
                    getTrackerSingle()
                            .q(e.a.b0.a.b())
                            .l(e.a.b0.a.b())
                            .n(downloadTracker -> startDownloadOnTracker(video, downloadTracker));

            disposables.c(subscription);
        }
        return downloadSingles.get(video.getId());
    }

    public n<DownloadRepository> whenReady() {

        return getTrackerSingle().k(new f_2<DownloadTracker, DownloadRepository>() {
            @Override
            public DownloadRepository a(DownloadTracker tracker) {
                return DownloadRepository.this;
            }
        });
    }

    // Polls until the tracker has been created and has restored its unfinished downloads.
    public n<DownloadTracker> getTrackerSingle() {

        // A ready tracker is returned at once; otherwise the tracker is created in the background
        // and polled every 500 ms until it is ready.
        if (tracker != null && tracker.isReady()) {
            return n.j(tracker);
        } else {


            Callable<Boolean> startTracker = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    initTracker();
                    return true;
                }
            };


            // Fire and forget: creating the tracker runs off the calling thread, and the polling
            // below notices when it is ready.
            h_2.w(startTracker)
                    .Q(e.a.b0.a.b())
                    .L();


            return h_2.z(500, TimeUnit.MILLISECONDS)
                    .Q(e.a.b0.a.b())
                    .C(e.a.b0.a.b())
                    .B(new f_2<Long, Boolean>() {
                        @Override
                        public Boolean a(Long aLong) {

                            return tracker != null && tracker.isReady();
                        }
                    })
                    .q(new e.a.v.h_2<Boolean>() {
                        @Override
                        public boolean a(Boolean ready) {

                            return ready;
                        }
                    })
                    .R(1)
                    .B(new f_2<Boolean, DownloadTracker>() {
                        @Override
                        public DownloadTracker a(Boolean aBoolean) {
                            return tracker;
                        }
                    })
                    .K()
                    .q(e.a.b0.a.b());
        }
    }
}
