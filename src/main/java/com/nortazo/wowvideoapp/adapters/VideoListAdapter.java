/*
 * Binds a list of VideoItem entries to RecyclerView cells with thumbnail, title, play buttons and
 * download controls, and runs the download flow: tap, optional parental guard, storage-limit
 * check, saving the item to the cache, then starting the download and watching its progress. Rx
 * work runs on the io scheduler and results arrive on the main thread; disposables holds one-shot
 * jobs and downloadDisposables the per-cell progress subscriptions. pendingVideoIds tracks ids
 * whose download was started or observed, so refreshDownloadedVideos can reload them later. While
 * subscribed, download settings follow the shared preferences, and detaching unregisters the
 * listener and releases every subscription.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.squareup.picasso.Picasso;
import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.activities.PlayerActivity;
import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.transforms.MaskTransformation;
import com.nortazo.wowvideoapp.storage.StorageLimitChecker;
import com.nortazo.wowvideoapp.ui.DialogHelper;
import com.nortazo.wowvideoapp.ui.TouchAreaHelper;
import com.nortazo.wowvideoapp.scaling.ViewUtils;
import com.nortazo.wowvideoapp.views.other.DownloadProgressCircleView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Package (changed by the download click listeners)
    boolean allowDownloads = false;

    // Private
    private boolean storageAvailable = false;
    /**
     * One-shot jobs such as storage checks and cache saves and loads; clearing it when the player
     * opens or on release also drops their pending results.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Progress subscriptions of the cells; a holder removes its own entry when it is reset or
     * rebound to another position.
     */
    private final CompositeDisposable downloadDisposables = new CompositeDisposable();
    /**
     * Ids whose download was started or is being observed; an id leaves on completion, on a
     * download or save error, and when refreshDownloadedVideos reloads it.
     */
    private final Set<String> pendingVideoIds = new HashSet<>();
    /**
     * Built once from the initial list and not updated when entries are later replaced.
     */
    private final Map<String, Integer> indexById;
    /**
     * The caller's list itself, not a copy; entries are replaced in place by their cached
     * versions.
     */
    private final List<VideoItem> videos;
    private final VideoInfoProvider downloadHelper;
    private final String listId;
    private final boolean compactLabels;
    private final boolean subscribed;

    // Package
    final Fragment fragment;

    /**
     * Without a valid subscription, no preference listener is registered and the download button
     * stays hidden; otherwise downloads start out as the stored setting allows.
     */
    public VideoListAdapter(Fragment fragment, String listId, boolean compactLabels, List<VideoItem> videos, VideoInfoProvider downloadHelper, boolean subscribed, boolean elementAnimation) {
        this.fragment = fragment;
        this.videos = videos;
        this.listId = listId;
        this.compactLabels = compactLabels;
        this.downloadHelper = downloadHelper;
        this.subscribed = subscribed;
        // A duplicate id maps to its last position, as indexVideos shows.
        this.indexById = indexVideos(videos);

        if (!subscribed) {
            storageAvailable = false;
        } else {
            // Set up the downloads
            updateDownloadSettings();

            // Follow later changes of the download settings
            PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                    .registerOnSharedPreferenceChangeListener(this);

            // With element animation on and usable storage, downloads are allowed at once,
            // overriding the preference just read.
            if (elementAnimation && storageAvailable) {
                this.allowDownloads = true;
            }
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_cell, parent, false);

        // Scaling runs once per holder, before the holder looks up its views.
        ViewUtils.scaleHierarchy((ViewGroup) view);

        VideoViewHolder holder = new VideoViewHolder(view);
        enlargeTouchTargets(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {

        final ImageView thumbnailView = holder.thumbnailView;

        // Uses the adapter position rather than the argument; a holder without a position yields
        // -1, getVideo then returns null and the cell is reset.
        final VideoItem video = getVideo(holder.getAdapterPosition());

        if (video != null) {

            // Thumbnail
            final String thumbUri = video.getThumbnailUri(thumbnailView.getLayoutParams().width);

            // For a null or invalid URI, any request still aimed at this recycled view is
            // cancelled so an older image cannot land in it, and the placeholder is shown.
            if (URLUtil.isValidUrl(thumbUri)) {
                Picasso.get().load(thumbUri)
                        .fit()
                        .centerCrop()
                        .transform(new MaskTransformation(thumbnailView.getContext(), R.drawable.frame2))
                        .placeholder(R.drawable.masked_thumbnail)
                        .into(thumbnailView);
            } else {
                Picasso.get().cancelRequest(thumbnailView);
                thumbnailView.setImageResource(R.drawable.masked_thumbnail);
            }

            // Update the views according to the current state
            updateCellState(holder, video);

            // Set up listeners
            bindClickListeners(holder, video, holder.getAdapterPosition());

            // Drop the progress subscription of a previously bound position
            if (holder.boundPosition != holder.getAdapterPosition()) {
                // Only a live subscription is removed; CompositeDisposable.remove also disposes
                // it, so progress of the old position stops updating this cell.
                if (holder.downloadSubscription != null && !holder.downloadSubscription.isDisposed()) {
                    downloadDisposables.remove(holder.downloadSubscription);
                    holder.downloadSubscription = null;
                }
                // The flow is cleared even when no subscription existed, so the check below
                // resubscribes for the new item.
                holder.downloadFlow = null;
            }

            // A download is running but its progress isn't observed (anymore)
            if (video.isDownloading() && (holder.downloadFlow == null || holder.downloadSubscription.isDisposed())) {

                // The cast relies on items that report downloading being CachedVideo; ApiVideoItem
                // never reports downloading.
                CachedVideo cachedVideo = (CachedVideo) video;
                // Adding the id again lets refreshDownloadedVideos reload this item later, even if
                // it was removed from the pending set before.
                pendingVideoIds.add(video.getId());

                // Posting defers the work until the current bind pass ends; subscribing calls
                // notifyItemChanged, which RecyclerView rejects while it computes a layout.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        holder.downloadFlow = downloadHelper.observeDownload(cachedVideo);
                        // The adapter position is read when the runnable runs, so a cell that
                        // moved meanwhile reports its new position.
                        subscribeDownloadProgress(holder, holder.getAdapterPosition(), cachedVideo);
                    }
                });
            }

            // Remembered so that a later bind at another position drops this cell's subscription
            // first.
            holder.boundPosition = holder.getAdapterPosition();

        } else {
            // No video at this position: reset the cell
            resetCell(holder);
        }
    }

    /**
     * Sets the three button containers and the progress ring from the item's download state; only
     * the downloading branch shows the ring and returns early, so all other states end by hiding
     * it.
     */
    private void updateCellState(VideoViewHolder holder, VideoItem video) {
        if (video.isDownloaded()) {
            // Downloaded: only the button for the downloaded video is shown
            holder.playButtonContainer.setVisibility(View.INVISIBLE);
            holder.playDownloadedContainer.setVisibility(View.VISIBLE);
            holder.downloadButtonContainer.setVisibility(View.INVISIBLE);
        } else {
            if (video.isDownloading()) {
                // Downloading:
                // show the play button and the download progress
                holder.playButtonContainer.setVisibility(View.VISIBLE);
                holder.playDownloadedContainer.setVisibility(View.INVISIBLE);
                holder.downloadButtonContainer.setVisibility(View.INVISIBLE);
                holder.downloadProgressView.setVisibility(View.VISIBLE);

                // Progress comes from the download helper, not the item, and is redrawn on each
                // rebind; throttled onNext calls cause these rebinds at most once per 200 ms.
                float progress = downloadHelper.getDownloadProgress((CachedVideo) video);
                holder.downloadProgressView.setProgress(progress);
                holder.downloadProgressView.invalidate();

                return;
            } else {
                // Not downloaded:
                // show the play button, and the download button if the storage can be used
                holder.playButtonContainer.setVisibility(View.VISIBLE);
                holder.playDownloadedContainer.setVisibility(View.INVISIBLE);
                // The download button needs usable storage; isDownloadAllowed only decides whether
                // a tap goes through the parental guard.
                if (storageAvailable) {
                    holder.downloadButtonContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadButtonContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
        holder.downloadProgressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears a cell that has no item: placeholder thumbnail, every control hidden, and its
     * progress subscription dropped just as when it is rebound to another position.
     */
    private void resetCell(VideoViewHolder holder) {
        holder.thumbnailView.setImageResource(R.drawable.masked_thumbnail);
        holder.playDownloadedContainer.setVisibility(View.INVISIBLE);
        holder.playButtonContainer.setVisibility(View.INVISIBLE);
        holder.downloadButtonContainer.setVisibility(View.INVISIBLE);
        holder.downloadProgressView.setVisibility(View.INVISIBLE);

        holder.boundPosition = -1;

        if (holder.downloadSubscription != null && !holder.downloadSubscription.isDisposed()) {
            downloadDisposables.remove(holder.downloadSubscription);
            holder.downloadSubscription = null;
        }
        holder.downloadFlow = null;
    }

    // *** Download ***

    private void clearDownloadSubscriptions() {
        downloadDisposables.clear();
    }

    private void startDownload(final VideoViewHolder holder, final VideoItem video, final int position) {
        // Marked pending before the save so the item can be reloaded later even if the cell is
        // recycled meanwhile; a failed save removes the mark again.
        pendingVideoIds.add(video.getId());

        CacheHelper cacheHelper = new CacheHelper(fragment.getContext());

        // Items that aren't CachedVideo are cast to ApiVideoItem and built into a cached record
        // tagged with this list's id.
        final CachedVideo videoToSave = video instanceof CachedVideo ?
                (CachedVideo) video :
                cacheHelper.buildVideo(null, ((ApiVideoItem)video).getVideo(), listId);

        disposables.add(cacheHelper.saveVideo(videoToSave)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                new Consumer<CachedVideo>() {
                    @Override
                    public void accept(CachedVideo cachedVideo) {
                        // The saved record replaces the entry at the captured position, so later
                        // binds and the player use the cached record.
                        videos.set(position, cachedVideo);

                        // The download starts only after the save succeeds; the returned flow is
                        // stored on the holder, where subscribeDownloadProgress picks it up.
                        holder.downloadFlow = downloadHelper.startDownload(cachedVideo);
                        subscribeDownloadProgress(holder, position, cachedVideo);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        DialogHelper.showPlainDialog((AppCompatActivity) fragment.getActivity(), R.string.cant_save_video_data_title, R.string.cant_save_video_data_text);
                        pendingVideoIds.remove(videoToSave.getId());
                    }
                }
        ));
    }

    private void enlargeTouchTargets(VideoViewHolder holder) {
        TouchAreaHelper helper = TouchAreaHelper.instance;
        helper.expandTouchArea(holder.playButton, 100, 100);
        helper.expandTouchArea(holder.playDownloadedButton, 100, 100);
        helper.expandTouchArea(holder.downloadButton, 100, 100);
    }

    // Maps each video id to its position in the list
    private Map<String, Integer> indexVideos(List<VideoItem> videos) {
        Map<String, Integer> map = new HashMap<>();
        if (videos != null) {
            for (int i = 0; i < videos.size(); i++) {
                // When an id appears twice, the later position overwrites the earlier one.
                map.put(videos.get(i).getId(), i);
            }
        }
        return map;
    }

    private VideoItem getVideo(int position) {
        if (position >= 0 && position < videos.size()) {
            return videos.get(position);
        }
        return null;
    }

    private void bindClickListeners(final VideoViewHolder holder, final VideoItem video, final int position) {

        // Listeners are rebuilt on each bind so they capture the item and position now shown in
        // the cell.
        holder.downloadButton.setOnClickListener(new DownloadClickListener(this, holder, video, position));
        holder.titleLabel.setText(video.getTitle(compactLabels));

        holder.playDownloadedButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlayer(video);
                    }
                });

        holder.playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlayer(video);
                    }
                });
    }

    private void openPlayer(VideoItem video) {
        // Open the player activity
        disposables.clear();

        // Clearing disposables before leaving cancels pending storage checks, saves and reloads,
        // while progress subscriptions in downloadDisposables keep running.
        Intent intent = new Intent(fragment.getContext(), PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An ArrayList goes through the Serializable overload of putExtra, so every item in the
        // list must be serializable.
        intent.putExtra("INTENT_EXTRA_ID_VIDEOS_LIST", new ArrayList<>(videos));
        intent.putExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", videos.indexOf(video));
        fragment.startActivityForResult(intent, 10);
    }

    /**
     * Subscribes a cell to its download flow and does nothing if no flow is set. onSubscribe
     * stores the disposable on the holder and in downloadDisposables, and each throttled emission
     * rebinds the position, which then reads the current progress from the helper.
     */
    private void subscribeDownloadProgress(final VideoViewHolder holder, final int position, final CachedVideo video) {
        if (holder.downloadFlow != null && video != null) {
            holder.downloadFlow
                    .subscribeOn(Schedulers.io())
                    .throttleLast(200L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Observer<String>() {
                                @Override
                                public void onSubscribe(Disposable disposable) {
                                    holder.downloadSubscription = disposable;
                                    downloadDisposables.add(holder.downloadSubscription);
                                    // The immediate rebind switches the cell to the downloading
                                    // layout.
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    String failure;
                                    // HttpDataSourceException is itself an IOException, so it must
                                    // be checked first; HTTP and unknown failures share the
                                    // generic text, and other IOExceptions get the storage text.
                                    if (throwable instanceof HttpDataSource.HttpDataSourceException) {
                                        failure = fragment.getResources().getString(R.string.download_failed_text);
                                        failure = String.format(failure, video.getTitle(compactLabels));
                                    } else if (throwable instanceof IOException) {
                                        failure = fragment.getResources().getString(R.string.download_failed_storage_text);
                                        failure = String.format(failure, video.getTitle(compactLabels));
                                    } else {
                                        failure = fragment.getResources().getString(R.string.download_failed_text);
                                        failure = String.format(failure, video.getTitle(compactLabels));
                                    }
                                    DialogHelper.showPlainDialogText((AppCompatActivity) fragment.getActivity(), R.string.download_failed_title, failure);
                                    pendingVideoIds.remove(video.getId());
                                }

                                @Override
                                public void onNext(String s) {
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onComplete() {
                                    // Completion only clears the pending mark and does not rebind
                                    // the cell itself.
                                    pendingVideoIds.remove(video.getId());
                                }
                            }
                    );
        }
    }

    /**
     * Shared entry point for every path that starts a download: it asks StorageLimitChecker on the
     * io scheduler whether the expected bytes fit, starts the download when the answer is true and
     * shows the limit dialog when it is false. An item reporting 0 bytes, such as an API item
     * without size data, is checked as 0; only negative sizes get the fixed fallback.
     */
    final void checkLimitAndDownload(final VideoViewHolder holder, final VideoItem video, final int position) {

        long expectedSizeBytes = video.getDownloadSize(holder.downloadButton.getContext());
        // Unknown size: check against a fixed size instead
        expectedSizeBytes = expectedSizeBytes < 0 ? 2149580800L : expectedSizeBytes;

        disposables.add(StorageLimitChecker.instance
                .checkStorageLimit(expectedSizeBytes, holder.downloadButton.getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean allow) {
                        if (allow) {
                            startDownload(holder, video, position);
                        } else {
                            DialogHelper.showPlainDialog((AppCompatActivity) fragment.getActivity(), R.string.download_limit_reached_title, R.string.download_limit_reached_message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        DialogHelper.showPlainDialog((AppCompatActivity) fragment.getActivity(), R.string.cant_save_video_data_title, R.string.cant_save_video_data_text);
                    }
                }));
    }

    // *** Settings ***

    public void updateDownloadSettings() {
        // Downloads need a subscription and a storage limit; the easy-downloads preference then
        // decides whether taps skip the parental guard.
        Context context = fragment.getContext();
        if (context != null) {
            storageAvailable = subscribed && StorageLimitChecker.instance.hasStorageLimit(context);
            allowDownloads = storageAvailable && PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("pref_easy_downloads", false);
        } else {
            // Without a context the preferences can't be read; the storage then counts as usable
            // and taps go through the guard.
            storageAvailable = true;
            allowDownloads = false;
        }
    }

    public boolean isDownloadAllowed() {
        return allowDownloads;
    }

    /**
     * Disposes every progress subscription and pending job; CompositeDisposable.clear keeps both
     * composites usable, so the adapter can subscribe again afterwards.
     */
    public void release() {
        clearDownloadSubscriptions();
        disposables.clear();
    }

    // *** Refresh ***

    // Reloads one video from the cache and updates its cell
    public void refreshVideo(final String videoId) {
        if (videoId != null && videos != null) {
            CacheHelper cacheHelper = new CacheHelper(fragment.getContext());
            disposables.add(cacheHelper
                    .loadVideo(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<CachedVideo>() {
                                @Override
                                public void accept(CachedVideo cachedVideo) {
                                    for (int i = 0; i < videos.size(); i++) {
                                        // Matches by id and replaces only the first entry found;
                                        // if the id isn't in the list any more, nothing changes.
                                        if (videos.get(i).getId().equals(cachedVideo.getId())) {
                                            videos.set(i, cachedVideo);
                                            notifyItemChanged(i);
                                            return;
                                        }
                                    }
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // Loading failed: reset the download state of the cached item
                                    for (int i = 0; i < videos.size(); i++) {
                                        VideoItem video = videos.get(i);
                                        if (videos.get(i).getId().equals(videoId)) {
                                            // Only cached entries have a download state to reset;
                                            // a non-cached entry with this id is left as it is.
                                            if (video instanceof CachedVideo) {
                                                ((CachedVideo) video).resetDownload();
                                                notifyItemChanged(i);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }

                    ));
        }
    }

    /**
     * Reloads every pending id from the cache and rebinds its cell, taking positions from
     * indexById; the id leaves the pending set whether the load succeeds or fails.
     */
    public void refreshDownloadedVideos() {
        CacheHelper cacheHelper = new CacheHelper(fragment.getContext());
        // Iterate the copy to avoid concurrent modification
        for (final String videoId : new HashSet<>(pendingVideoIds)) {
            final int position = indexById.get(videoId);
            disposables.add(cacheHelper
                    .loadVideo(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<CachedVideo>() {
                        @Override
                        public void accept(CachedVideo cachedVideo) {
                            videos.set(position, cachedVideo);
                            pendingVideoIds.remove(videoId);
                            notifyItemChanged(position);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            pendingVideoIds.remove(videoId);
                            notifyItemChanged(position);
                        }
                    }));
        }
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two keys that affect downloads trigger a full rebind, because the download
        // button of every cell depends on storageAvailable.
        if ("pref_easy_downloads".equals(key) || "pref_storage_limit".equals(key)) {
            updateDownloadSettings();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Paired with the registration in the constructor; without a subscription this unregisters a
        // listener that was never added.
        PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        // Release also disposes the progress subscriptions, so after reattaching, a cell shows
        // progress again only when a bind finds a downloading item with a disposed subscription
        // and resubscribes.
        release();
    }

    /**
     * Holds the cell's views, looked up once, plus the download state of the cell, which the
     * adapter changes on the main thread.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final View buttonsLayout;
        final View linearLayout;
        final AppCompatTextView titleLabel;
        final ImageView thumbnailView;
        final ImageButton playButton;
        final ImageButton playDownloadedButton;
        final ImageButton downloadButton;
        final DownloadProgressCircleView downloadProgressView;
        final View playButtonContainer;
        final View playDownloadedContainer;
        final View downloadButtonContainer;

        /**
         * Set in onSubscribe; a null or disposed value lets the next bind resubscribe a running
         * download.
         */
        Disposable downloadSubscription = null;
        Observable<String> downloadFlow = null;
        /**
         * -1 means the cell is bound to no item; each bind compares it to detect a cell recycled
         * to another position.
         */
        int boundPosition = -1;

        VideoViewHolder(View view) {
            super(view);

            root = view;
            buttonsLayout = view.findViewById(R.id.videoCellRelativeLayoutForButtons);
            linearLayout = view.findViewById(R.id.videoCellLinearLayout);
            titleLabel = view.findViewById(R.id.videoCellTitleLabel);
            thumbnailView = view.findViewById(R.id.thumbnailImageView);
            playButton = view.findViewById(R.id.videoCellPlayButton);
            playDownloadedButton = view.findViewById(R.id.videoCellPlayDownloadedButton);
            downloadButton = view.findViewById(R.id.videoCellDownloadButton);
            downloadProgressView = view.findViewById(R.id.videoCellDownloadProgressView);
            playButtonContainer = view.findViewById(R.id.videoCellPlayButtonContainer);
            playDownloadedContainer = view.findViewById(R.id.videoCellPlayDownloadedButtonContainer);
            downloadButtonContainer = view.findViewById(R.id.videoCellDownloadButtonContainer);
        }
    }
}
