/*
 * Wraps the DownloadTracker singleton in RxJava streams keyed by video id. startDownload returns a
 * shared Observable that emits the id on each tracker progress callback, completes on
 * onDownloadCompleted and errors on onDownloadFailed. enqueueVideoRemove returns a Single that
 * succeeds when onDownloadRemoved arrives. All tracker access goes through getTrackerSingle, which
 * creates the tracker on an io thread and polls every 500 ms until it reports ready. initTracker
 * registers this object as the tracker's listener, which is how callbacks reach the emitter maps.
 * Emitters are stored only when a stream is subscribed, so callbacks for an id with no subscriber
 * are dropped.
 */
package com.nortazo.wowvideoapp.storage;

import android.content.Context;

import com.nortazo.wowvideoapp.adapters.VideoInfoProvider;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.download.CacheListener;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class DownloadRepository implements CacheListener, VideoInfoProvider {

    /**
     * Single process-wide instance, created lazily under the class lock in getInstance.
     */
    private static DownloadRepository instance;

    /**
     * Shared progress stream per video id, present from startDownload or observeDownload until
     * completion or failure removes it.
     */
    private final Map<String, Observable<String>> pendingSingles;
    /**
     * Emitter of the current subscription to the matching pendingSingles stream; absent until that
     * stream is first subscribed.
     */
    private final Map<String, Emitter<String>> pendingEmitters;
    /**
     * Removal emitters, stored when a removal Single is subscribed and resolved by
     * onDownloadRemoved.
     */
    private final Map<String, SingleEmitter<String>> successEmitters;
    /**
     * One removal Single per id, so repeated enqueueVideoRemove calls for the same video share one
     * remove request.
     */
    private final Map<String, Single<String>> removeSingles;

    /**
     * Stays null until initTracker runs on an io thread from getTrackerSingle.
     */
    private DownloadTracker tracker;
    private final Context appContext;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private DownloadRepository(Context context) {
        // Keeps the application context so that the long-lived singleton holds no short-lived
        // context such as an Activity.
        this.appContext = context.getApplicationContext();
        this.pendingSingles = new HashMap<>();
        this.pendingEmitters = new HashMap<>();
        this.successEmitters = new HashMap<>();
        this.removeSingles = new HashMap<>();
    }

    public static synchronized DownloadRepository getInstance(Context context) {
        // The first caller's context fixes appContext; contexts passed in later calls are ignored.
        if (instance == null) instance = new DownloadRepository(context.getApplicationContext());
        return instance;
    }

    /**
     * Dropping both the emitter and the stream makes the next startDownload or observeDownload
     * build a new stream.
     */
    private void removePending(String videoId) {
        pendingEmitters.remove(videoId);
        pendingSingles.remove(videoId);
    }

    private void initTracker() {
        // Guarded so that the tracker is fetched and the listener is set once, even though
        // getTrackerSingle can schedule this several times.
        if (tracker == null) {
            tracker = DownloadTracker.getInstance(appContext);
            // From here on every tracker callback (progress, completion, failure, removal) is
            // routed into this repository's maps.
            tracker.setListener(this);
        }
    }

    private Observable<String> createPendingSingle(String videoId) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                // The subscribe body only records the emitter; events are pushed later by
                // notifyPending, completePending and failPending. Because of share(), concurrent
                // subscribers use one upstream subscription and one map entry, and a
                // resubscription after all of them leave runs this again and replaces the entry.
                DownloadRepository.this.pendingEmitters.put(videoId, emitter);
            }
        }).share();
    }

    private Single<String> createSuccessSingle(CachedVideo video) {
        // Subscribing stores the emitter under the video id; a second subscription overwrites the
        // first.
        return Single.create(emitter -> storeSuccessEmitter(video, emitter));
    }

    private void completePending(String videoId) {
        Emitter<String> emitter = pendingEmitters.get(videoId);
        if (emitter != null) {
            // Completion is terminal, so the emitter is removed to keep later callbacks for this
            // id off the finished stream.
            emitter.onComplete();
            pendingEmitters.remove(videoId);
        }
    }

    private void failPending(String videoId, int failureReason) {
        Emitter<String> emitter = pendingEmitters.get(videoId);
        if (emitter != null) {
            // The error carries a fixed message; the emitter stays in the map until the caller
            // runs removePending.
            emitter.onError(new Error("Video download failed"));
        }
    }

    private void notifyPending(String videoId) {
        Emitter<String> emitter = pendingEmitters.get(videoId);
        if (emitter != null) {
            // The emitted value is the id itself, not a progress amount; the fraction done comes
            // from getDownloadProgress.
            emitter.onNext(videoId);
        }
    }

    private Observable<String> getPendingSingle(String videoId) {

        Observable<String> pendingSingle = pendingSingles.get(videoId);
        // Returns null, not an empty stream, when no stream exists and the tracker is missing or
        // does not track the id, so observeDownload can return null.
        if (pendingSingle == null && tracker != null  && tracker.isTracked(videoId)) {
            pendingSingle = createPendingSingle(videoId);
            pendingSingles.put(videoId, pendingSingle);
        }

        return  pendingSingle;
    }

    private void storeSuccessEmitter(CachedVideo video, SingleEmitter emitter) {
        successEmitters.put(video.getId(), emitter);
    }

    private void removeDownloadOnTracker(CachedVideo video, DownloadTracker downloadTracker) {
        // The tracker sends a remove request to the download service; completion comes back later
        // through onDownloadRemoved.
        tracker.removeDownload(video);
    }

    public void refresh() {
        // Subscribing only triggers tracker creation and readiness polling; the emitted value is
        // ignored.
        whenReady().subscribe();
    }

    // CacheListener
    @Override
    public void onDownloadRemoved(String videoId) {
        // Completes the waiting removal stream once, then drops both entries so a later request
        // starts fresh.
        if (successEmitters.containsKey(videoId)) {
            successEmitters.get(videoId).onSuccess(videoId);
            successEmitters.remove(videoId);
        }

        removeSingles.remove(videoId);
    }

    // CacheListener
    @Override
    public void onDownloadFailed(String videoId, int failureReason) {
        // A failed download fails the pending stream, which is then dropped
        // so a later call can retry.
        failPending(videoId, failureReason);
        removePending(videoId);
    }

    // VideoInfoProvider
    @Override
    public Observable<String> startDownload(CachedVideo video) {
        // A second call for an id that is already pending returns the existing stream and sends no
        // new start request.
        if (!pendingSingles.containsKey(video.getId())) {
            pendingSingles.put(video.getId(), createPendingSingle(video.getId()));

            // The start waits for getTrackerSingle, which can be several 500 ms polls later, and
            // runs on an io thread.
            Disposable subscription =
                    getTrackerSingle()
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(new Consumer<DownloadTracker>() {
                                @Override
                                public void accept(DownloadTracker tracker) {
                                    tracker.startDownload(video);
                                }
                            });

            disposables.add(subscription);
        }
        // Events that fire before the caller subscribes are lost, since no emitter is stored yet.
        return pendingSingles.get(video.getId());
    }

    // CacheListener
    @Override
    public void onBytesTransferred(String videoId) {
        notifyPending(videoId);
    }

    // VideoInfoProvider
    @Override
    public float getDownloadProgress(CachedVideo video) {

        // Reports 0 before the tracker exists, and also when the tracker throws.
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
    public void onDownloadCompleted(String videoId) {
        // A finished download completes the pending stream and forgets it.
        completePending(videoId);
        removePending(videoId);
    }

    // CacheListener
    @Override
    public void onTransferStarted(String videoId) {
        notifyPending(videoId);
    }

    // VideoInfoProvider
    @Override
    public Observable<String> observeDownload(CachedVideo video) {
        return getPendingSingle(video.getId());
    }

    public Single<String> enqueueVideoRemove(CachedVideo video) {
        // One removal stream per video id until onDownloadRemoved clears it.
        if (!removeSingles.containsKey(video.getId())) {
            // The Single is stored before the request is sent; its emitter is recorded only when
            // someone subscribes.
            removeSingles.put(video.getId(), createSuccessSingle(video));

            Disposable subscription =
                    getTrackerSingle()
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(downloadTracker -> removeDownloadOnTracker(video, downloadTracker));

            disposables.add(subscription);
        }
        return removeSingles.get(video.getId());
    }

    public Single<DownloadRepository> whenReady() {

        // Maps the ready tracker to this repository so that callers can chain work once the
        // tracker is ready.
        return getTrackerSingle().map(new Function<DownloadTracker, DownloadRepository>() {
            @Override
            public DownloadRepository apply(DownloadTracker tracker) {
                return DownloadRepository.this;
            }
        });
    }

    // Polls until the tracker has been created and has restored its unfinished downloads.
    public Single<DownloadTracker> getTrackerSingle() {

        // Fast path: a ready tracker is returned without polling.
        if (tracker != null && tracker.isReady()) {
            return Single.just(tracker);
        } else {


            Callable<Boolean> startTracker = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    initTracker();
                    return true;
                }
            };


            // Creates the tracker on an io thread without waiting. Each call made before readiness
            // schedules this again, and initTracker does nothing once the field is set.
            Observable.fromCallable(startTracker)
                    .subscribeOn(Schedulers.io())
                    .subscribe();


            // Polls every 500 ms. The first true passes the filter, take(1) ends the interval and
            // singleOrError turns that one item into a Single. For a tracker that becomes ready at
            // 1.2 s, the ticks at 0.5 s and 1.0 s read false and the tick at 1.5 s emits. No
            // timeout is applied, so the Single does not emit while the tracker never becomes
            // ready.
            return Observable.interval(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(new Function<Long, Boolean>() {
                        @Override
                        public Boolean apply(Long aLong) {

                            // A null tracker (initTracker still running) counts as not ready.
                            return tracker != null && tracker.isReady();
                        }
                    })
                    .filter(new Predicate<Boolean>() {
                        @Override
                        public boolean test(Boolean ready) {

                            return ready;
                        }
                    })
                    .take(1)
                    .map(new Function<Boolean, DownloadTracker>() {
                        @Override
                        public DownloadTracker apply(Boolean aBoolean) {
                            return tracker;
                        }
                    })
                    .singleOrError()
                    .subscribeOn(Schedulers.io());
        }
    }
}
