/*
 * Lists downloaded videos in a RecyclerView, matching each cached video to its book by id to fill
 * the row's title, thumbnail, book icon, book title and download date. A row can be played only
 * when its book is found and SubscriptionChecker reports it active. Otherwise the lock button
 * replaces the play button and the row is dimmed. Playing starts PlayerActivity with only the
 * accessible videos and the index of the chosen one. Removal either runs at once or goes through a
 * parental guard and a confirm dialog, depending on the shared guardAllowed flag, and the removal
 * work is tracked in a CompositeDisposable that is cleared when the adapter is detached.
 */
package com.nortazo.wowvideoapp.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.activities.PlayerActivity;
import com.nortazo.wowvideoapp.binding.DownloadedVideoCellBinding;
import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.data.SubscriptionChecker;
import com.nortazo.wowvideoapp.dialogs.ActionFactory;
import com.nortazo.wowvideoapp.dialogs.PendingAction;
import com.nortazo.wowvideoapp.transforms.MaskTransformation;
import com.nortazo.wowvideoapp.ui.DialogHelper;
import com.nortazo.wowvideoapp.ui.TouchAreaHelper;
import com.nortazo.wowvideoapp.scaling.ViewUtils;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class DownloadedVideosAdapter extends RecyclerView.Adapter<DownloadedVideosAdapter.DownloadedVideoViewHolder> {
    private final AppCompatActivity activity;
    private List<CachedVideo> videos;
    private List<Book> books;
    private final VideoRemover videoRemover;

    /**
     * Collects the subscriptions of removals in progress so dispose() can cancel them together.
     */
    private final CompositeDisposable disposables;

    /**
     * Holds the binding inflated most recently in onCreateViewHolder; each holder copies its own
     * view references out of it, so this field is only read right after inflation.
     */
    private DownloadedVideoCellBinding binding;
    /**
     * When true, removals skip the parental guard. It starts from the constructor argument and is
     * set to true for the rest of the adapter's life once the allow-until-leaving option is
     * chosen.
     */
    private boolean guardAllowed;
    private Function2<? super String, ? super Boolean, Unit> videoActionListener;

    private Function1<? super String, Unit> removeListener;


    public DownloadedVideosAdapter(List<CachedVideo> videosList, List<Book> booksList,  AppCompatActivity activity, VideoRemover videoRemover, boolean guardAllowed) {
        this.videos = videosList;
        this.books = booksList;
        this.activity = activity;
        this.videoRemover = videoRemover;
        this.guardAllowed = guardAllowed;

        this.disposables = new CompositeDisposable();
    }

    private DownloadedVideoCellBinding getBinding() {
        // Throws NullPointerException if called before any view holder has been inflated.
        return Objects.requireNonNull(binding);
    }

    /**
     * The listener is told first, with the video id, so the caller hears of the removal before the
     * asynchronous work completes; the removal itself then runs on the io scheduler and is
     * observed on the main thread.
     */
    private void removeVideo(CachedVideo videoData) {

        if (removeListener!= null) {

            removeListener.invoke(videoData.getId());
        }

        // Adding the disposable lets dispose() cancel a removal still in flight; the empty
        // subscribe() only starts the work.
        disposables.add(videoRemover.removeVideo(videoData).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());
    }


    /**
     * The enabled flag and the video are captured per bind, so listeners left over from a recycled
     * row's previous item are replaced every time onBindViewHolder runs.
     */
    private void bindClickListeners(DownloadedVideoViewHolder holder, CachedVideo current, boolean enabled) {
        holder.getPlayButton().setOnClickListener(view -> {
            // The check stops a tap from opening the player for a video whose book is not active.
            if (!enabled) return;
            openPlayer(current);
        });

        holder.getRemoveButton().setOnClickListener(view -> {
            if( guardAllowed) {
                removeVideo(current);
                return;
            }
            // Without the allow flag, the removal is wrapped in a parental-guard action; the
            // callback below is passed only to that action, which DialogHelper.showDialog
            // presents.
            PendingAction action = ActionFactory.createParentalGuard(() -> {

                // The last remaining video is removed without asking
                if (videos.size() == 1) {
                    removeVideo(current);
                    return;
                }

               // The first choice keeps removals unguarded from now on and removes this video; the
               // second removes just this video.
               DialogHelper.showConfirmDialog(
                       activity,
                       R.string.remove_guard_dialog_title,
                       R.string.remove_guard_dialog_text,
                       R.string.remove_guard_dialog_allow_until_leaving,
                       R.string.remove_guard_dialog_allow_one,
                       () -> {
                           this.guardAllowed = true;
                           removeVideo(current);
                       },
                       () -> removeVideo(current) ,
                       false
               );
            });

            DialogHelper.showDialog(activity, action);
        });

        // On a disabled row, tapping the lock explains why the video cannot be played; on an
        // enabled row the lock is invisible and the tap does nothing.
        holder.getLockedButton().setOnClickListener(view -> {
            if (!enabled) {
                DialogHelper.showPlainDialog(activity, R.string.downloaded_video_locked_title,
                        R.string.downloaded_video_locked_message);
            }
        });
    }

    /**
     * Only one of the play and lock buttons is visible at a time, and INVISIBLE rather than GONE
     * keeps both in the layout. Example: a disabled row sets alpha 0.6 on the thumbnail, date,
     * book label, title and book icon, while the buttons keep their own opacity.
     */
    private void updateButtons(DownloadedVideoViewHolder holder, boolean enabled) {
        float alpha;
        if (enabled) {
            holder.getPlayButton().setVisibility(View.VISIBLE);
            holder.getLockedButton().setVisibility(View.INVISIBLE);
            // Only the button that is currently visible gets the enlarged touch area.
            TouchAreaHelper.instance.expandTouchArea(holder.getPlayButton(), 100, 100);
            alpha = 1f;
        } else {
            alpha = 0.6f;
            holder.getPlayButton().setVisibility(View.INVISIBLE);
            holder.getLockedButton().setVisibility(View.VISIBLE);
            TouchAreaHelper.instance.expandTouchArea(holder.getLockedButton(), 100, 100);
        }
        holder.getThumbnail().setAlpha(alpha);
        holder.getDownloadDateLabel().setAlpha(alpha);
        holder.getBookLabel().setAlpha(alpha);
        holder.getTitleLabel().setAlpha(alpha);
        holder.getBookIcon().setAlpha(alpha);
    }

    private void openPlayer(CachedVideo current) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        // If a PlayerActivity is already in the task, the activities above it are closed instead
        // of another one being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Only videos whose book is accessible are handed to the player
        ArrayList<CachedVideo> accessibleVideos = new ArrayList<>(videos.stream().filter(video -> {
            Book book = books
                    .stream()
                    .filter(it -> it.getBookId() == video.getBookId())
                    .findFirst()
                    .orElse(null);

            // A video with no matching book is left out, just as its row is shown locked.
            if (book == null) return false;

            return SubscriptionChecker.INSTANCE.isBookActive(book, activity);
        }).collect(Collectors.toList()));

        intent.putExtra("INTENT_EXTRA_ID_VIDEOS_LIST",accessibleVideos);
        // indexOf gives the tapped video's position in the filtered list, for example 1 when the
        // first of three videos belongs to an inactive book and the tapped one is the second; it
        // is -1 when the video is not in that list.
        intent.putExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", accessibleVideos.indexOf(current));
        activity.startActivity(intent);
    }

    public void dispose() {
        // clear() disposes every tracked removal but leaves the container usable, so later
        // removals are still tracked.
        disposables.clear();
    }

    public boolean isGuardAllowed() {
        return this.guardAllowed;
    }


    @Override
    public void onBindViewHolder(DownloadedVideoViewHolder holder, int position) {
        CachedVideo current = videos.get(position);

        // Takes the first book with the video's book id; null means the row shows no book and is
        // disabled.
        Book book = books
                .stream()
                .filter(it -> it.getBookId() == current.getBookId())
                .findFirst()
                .orElse(null);

        holder.getTitleLabel().setText(current.getTitle(true));


        // The thumbnail view's layout width is passed to choose the image URI.
        String thumbnailUri = current.getThumbnailUri(holder.getThumbnail().getLayoutParams().width);

        if (!URLUtil.isValidUrl(thumbnailUri)) {
            // Cancelling any pending load stops a request started for the recycled row's previous
            // item from overwriting the placeholder.
            Picasso.get().cancelRequest(holder.getThumbnail());
            holder.getThumbnail().setImageResource(R.drawable.masked_thumbnail);
        } else {
            // Picasso fits and center-crops the image to the view, then masks it with the frame
            // drawable; the placeholder shows until loading finishes.
            Picasso.get()
                    .load(thumbnailUri)
                    .fit()
                    .centerCrop()
                    .transform(new MaskTransformation(
                            activity,
                            R.drawable.frame2
                    ))
                    .placeholder(R.drawable.masked_thumbnail)
                    .into(holder.getThumbnail());
        }

        if (book != null && URLUtil.isValidUrl(book.getIconUri())) {
              Picasso.get()
                .load(book.getIconUri())
                .fit()
                .centerInside()
                .placeholder(R.drawable.book_placeholder)
                .into(holder.getBookIcon());
        } else {
             // As with the thumbnail, a pending load from the recycled row is cancelled before the
             // placeholder is set.
             Picasso.get().cancelRequest(holder.getBookIcon());
             holder.getBookIcon().setImageResource(R.drawable.book_placeholder);
        }

        // If the book is missing, the label is cleared, so a recycled row does not keep the
        // previous book's title.
        holder.getBookLabel().setText(book != null ? book.getBookTitle() : "");

        // The date pattern and the prefix text both come from string resources.
        String dateFormat = activity.getResources().getString(R.string.downloaded_date_format);
        String downloadedTemplate = activity.getResources().getString(R.string.downloaded_date_text);
        holder.bindDownloadDate(current, dateFormat, downloadedTemplate);

        // This one flag drives both the click listeners and the button visibility, so the two stay
        // consistent for the row.
        boolean enabled = book != null && SubscriptionChecker.INSTANCE.isBookActive(book, holder.itemView.getContext());

        bindClickListeners(holder, current, enabled);
        updateButtons(holder, enabled);
    }

    @Override
    public DownloadedVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.binding = DownloadedVideoCellBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ViewUtils.scaleHierarchy(getBinding().getRoot());
        DownloadedVideoViewHolder holder = new DownloadedVideoViewHolder(this.getBinding());

        // The remove button is visible on every row, so its touch area is widened once per holder
        // here rather than on each bind.
        TouchAreaHelper.instance.expandTouchArea(holder.getRemoveButton(), 100, 100);
        return holder;
    }

    public void setRemoveListener(Function1<? super String, Unit> removeListener) {
        this.removeListener = removeListener;
    }

    public void setVideoActionListener(Function2<? super String, ? super Boolean, Unit> videoActionListener) {
        this.videoActionListener = videoActionListener;
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Removals still running when the adapter is detached are disposed, so their results are
        // no longer observed.
        dispose();
    }

    public static final class DownloadedVideoViewHolder extends RecyclerView.ViewHolder {
        private final TextView bookLabel;
        private final TextView titleLabel;
        private final TextView downloadDateLabel;
        private final ImageView thumbnail;
        private final ImageView bookIcon;

        private final BounceScaleOnClickImageButton playButton;
        private final BounceScaleOnClickImageButton removeButton;
        private final BounceScaleOnClickImageButton lockedButton;

        public DownloadedVideoViewHolder(DownloadedVideoCellBinding itemBinding) {
            super(itemBinding.getRoot());

            this.bookLabel = itemBinding.downloadedVideoCellBookLabel;
            this.titleLabel = itemBinding.downloadedVideoCellTitleLabel;
            this.downloadDateLabel = itemBinding.downloadedVideoCellDownloadDateLabel;
            this.thumbnail = itemBinding.downloadedVideoThumbnailImageView;
            this.bookIcon = itemBinding.downloadedVideoCellBookIcon;

            this.playButton = itemBinding.videoCellPlayDownloadedButton;
            this.removeButton = itemBinding.videoCellRemoveButton;
            this.lockedButton = itemBinding.videoCellPlayLockedButton;
        }

        @SuppressLint("SimpleDateFormat")
        public void bindDownloadDate(CachedVideo video, String dateFormat, String downloadedTemplate) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
            Date downloadDate = video.getDownloadDate();
            if (downloadDate == null) {
                downloadDateLabel.setVisibility(View.INVISIBLE);
            } else {
                String formattedDate = simpleDateFormat.format(downloadDate);
                downloadDateLabel.setVisibility(View.VISIBLE);
                // The template is used as a plain prefix with the formatted date appended
                // directly, so any separating space must be part of the template.
                StringBuffer textBuffer = new StringBuffer(downloadedTemplate).append(formattedDate);
                downloadDateLabel.setText(textBuffer);
            }
        }

        public ImageView getBookIcon() {
            return bookIcon;
        }

        public TextView getBookLabel() {
            return bookLabel;
        }

        public TextView getDownloadDateLabel() {
            return downloadDateLabel;
        }

        public BounceScaleOnClickImageButton getLockedButton() {
            return lockedButton;
        }

        public BounceScaleOnClickImageButton getPlayButton() {
            return playButton;
        }

        public BounceScaleOnClickImageButton getRemoveButton() {
            return removeButton;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }

        public TextView getTitleLabel() {
            return titleLabel;
        }
    }
}
