/*
 * Plays a list of VideoItem entries from the launching intent in ExoPlayer, full screen, with
 * custom fading controls drawn over the player view. onCreate builds the views and the player,
 * then fetches a DownloadTracker on an io thread and wraps it in a VideoMediaSourceFactory kept in
 * currentVideoSource; playCurrentVideo does nothing until that field is set. Each play re-prepares
 * the player from the start, attaches the listener, starts a 500 ms progress timer and schedules
 * the controls to hide after 2 s. stopProgressTimer cancels the timer, stops the player and
 * detaches the listener, so every switch of video calls it first. Reaching the end of a video
 * moves to the next one with wrap-around, or exits when the list holds only one video, and exiting
 * returns the current index with result code 10.
 */
package com.nortazo.wowvideoapp.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.adapters.VideoItem;
import com.nortazo.wowvideoapp.adapters.VideoMediaSourceFactory;
import com.nortazo.wowvideoapp.player.DataSourceHolder;
import com.nortazo.wowvideoapp.scaling.ViewUtils;
import com.nortazo.wowvideoapp.ui.DialogHelper;
import com.nortazo.wowvideoapp.storage.DownloadRepository;
import com.nortazo.wowvideoapp.storage.DownloadTracker;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends WOWAppActivity {

	/**
	 * Built once in initPlayerListener, added in each playCurrentVideo and removed in
	 * stopProgressTimer, so it is attached only while a video is prepared.
	 */
	private Player.EventListener playerListener;

	/**
	 * A new Timer is made on each start because a cancelled java.util.Timer cannot schedule tasks
	 * again.
	 */
	private Timer progressTimer;

	private List<View> controlViews;

	// initialized only when we are ready to play a video
	private VideoItem.MediaSourcePreparer currentVideoSource = null;

	// Measures bandwidth for the media source of each video in the playlist
	private final DefaultBandwidthMeter bandwidthMeter = DataSourceHolder.INSTANCE.getBandwidthMeter();

	/**
	 * Set by onPlayerError and cleared at the top of playCurrentVideo; togglePlayback reads it to
	 * re-prepare the media instead of just resuming.
	 */
	private boolean hasError = false;

	/**
	 * Same view that setupSeekBar configures, with progress in the range 0 to 500.
	 */
	private SeekBar progressBar;

	// the view on which the video is played
	private PlayerView playerView;

	// the ExoPlayer
	private SimpleExoPlayer player;

	// updated in order to show the correct state
	private ImageButton playPauseButton;

	// the playlist of video items, as given by the activity intent used to start the player activity
	private ArrayList<VideoItem> videos;

	// updated when we change from one video to another in the playlist
	private int currentIndex;

	// need this for the 2s runnable delay to hide the controls when the player is active
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Created lazily and reused so that showControls can remove the exact instance that was posted
	 * to the handler.
	 */
	private Runnable hideControlsRunnable = null;

	// state of the player screen
	// true if the user is dragging the custom seekbar (progress bar) with his touch
	private boolean seeking = false;


	/**
	 * Stops and releases the player before the result goes back, so the caller gets the index of
	 * whatever video was last shown, even after prev/next moves.
	 */
	@Override
	public void finish() {
		stopProgressTimer();
		releasePlayer();
		Intent data = new Intent();
		// send back the index of the played video in case the user changed it while playing
		data.putExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", currentIndex);
		setResult(10, data);
		super.finish();
	}


	/**
	 * Only touch releases that no child view consumed reach here, and each one flips between play
	 * and pause.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			updatePlayPauseIcon(togglePlayback());
			return true;
		}
		return super.onTouchEvent(e);
	}


	/**
	 * Order matters: readIntentExtras must run before initViews, because hasMultipleVideos reads
	 * videos. initViews must come before initPlayer and setupClickListeners, which use playerView
	 * and playPauseButton. The media source arrives later on the main thread and starts playback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentExtras();
		initViews();
		adjustContentPadding();
		initPlayer();
		initPlayerListener();
		setupClickListeners();
		setupSeekBar();
		addDisposable(loadVideoSource().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onVideoSourceReady));
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exitPlayer so the timer and pending subscriptions are cleared before
		// finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) { //Handle the back button
			exitPlayer();
			return true; // event handled
		}

		return super.onKeyDown(keyCode, event); // pass the event
	}


	@Override
	protected void onPause() {
		// pause the video on activity pause and showControls
		if (player != null) {
			// Only acts when playback was requested, so an already paused player keeps its
			// controls as they are.
			if (player.getPlayWhenReady()) {
				player.setPlayWhenReady(false);
				updatePlayPauseIcon(false);
				showControls();
			}
		}
		super.onPause();
	}


	/**
	 * The argument is not read; createVideoSource has already stored the same object in
	 * currentVideoSource.
	 */
	private void onVideoSourceReady(VideoItem.MediaSourcePreparer preparer) {
		playCurrentVideo();
	}


	// Prepare the player to load the currently selected video
	private void playCurrentVideo() {
		// Cleared before the guards, so a failed early return still drops the error flag.
		hasError = false;
		if (currentVideoSource == null) {
			return;
		}
		// An index at or beyond the list end leaves the player untouched.
		if (videos == null || currentIndex >= videos.size()) {
			return;
		}
		VideoItem selectedVideoItem = videos.get(currentIndex);
		MediaSource mediaSource = selectedVideoItem.prepareMediaSource(currentVideoSource, bandwidthMeter);

		player.addListener(playerListener);
		// Both reset flags are true, so the video starts from position zero with fresh player
		// state.
		player.prepare(mediaSource, true, true);
		playerView.setVisibility(View.VISIBLE);
		playerView.requestFocus();
		player.setPlayWhenReady(true);  // start playing the video
		startProgressTimer();
		// The controls fade out 2 s later unless showControls removes this callback first.
		handler.postDelayed(getHideControlsRunnable(), 2000);
	}


	private Single<VideoItem.MediaSourcePreparer> loadVideoSource() {
		DownloadRepository repository = DownloadRepository.getInstance(this);
		// Because the chain is subscribed on Schedulers.io, this map and its side effect on
		// currentVideoSource run off the main thread.
		return repository.getTrackerSingle().map(this::createVideoSource);
	}


	private void hideControlsTask() {
		hideControls();
	}


	private VideoItem.MediaSourcePreparer createVideoSource(DownloadTracker downloadTracker) {
		// Assigns the field and returns the same object, so the later callback needs no parameter.
		return currentVideoSource = new VideoMediaSourceFactory(downloadTracker, this);
	}


	private Runnable getHideControlsRunnable() {
		if (hideControlsRunnable == null) {
			hideControlsRunnable = this::hideControlsTask;
		}
		return hideControlsRunnable;
	}


	private void onBackClick(View view) {
		exitPlayer();
	}


	private void onPlayPauseClick(View view) {
		updatePlayPauseIcon(togglePlayback());
	}


	private void onPrevClick(View view) {
		playPreviousVideo();
	}


	private void onReplayClick(View view) {
		// Stops first so the old timer and listener are gone before playCurrentVideo adds new
		// ones.
		stopProgressTimer();
		playCurrentVideo();
		updatePlayPauseIcon(true);
	}


	private void onNextClick(View view) {
		playNextVideo();
	}


	private void readIntentExtras() {
		// Unchecked cast of the serialized list; the index defaults to 0 when the extra is absent.
		videos = (ArrayList<VideoItem>) getIntent().getSerializableExtra("INTENT_EXTRA_ID_VIDEOS_LIST");
		currentIndex = getIntent().getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", 0);
	}


	private void initViews() {
		setContentView(R.layout.activity_player);
		playerView = findViewById(R.id.exoPlayerView);
		progressBar = findViewById(R.id.playerProgressBar);

		playPauseButton = findViewById(R.id.playerButtonPauseResume);
		controlViews = new ArrayList<>();
		controlViews.add(progressBar);
		// Prev/next join the fading controls only when there is more than one video; otherwise
		// they are removed from the layout.
		if (hasMultipleVideos()) {
			controlViews.add(findViewById(R.id.playerButtonPrev));
			controlViews.add(findViewById(R.id.playerButtonNext));
		} else {
			// remove previous/next buttons if only one video present
			View previous = findViewById(R.id.playerButtonPrev);
			View next = findViewById(R.id.playerButtonNext);
			((ViewGroup)next.getParent()).removeView(next);
			((ViewGroup)previous.getParent()).removeView(previous);
		}
		controlViews.add(findViewById(R.id.playerButtonMenuLinearLayout));
	}


	private void playPreviousVideo() {
		stopProgressTimer();
		// Wraps backwards: with 3 videos, index 0 becomes -1 and then 2.
		currentIndex--;
		if (currentIndex < 0) {
			currentIndex = videos.size() - 1;
		}
		playCurrentVideo();
	}


	private void playNextVideo() {
		stopProgressTimer();
		// Wraps forwards: with 3 videos, index 2 becomes 3 and then 0.
		currentIndex++;
		if (currentIndex > videos.size() - 1) {
			currentIndex = 0;
		}
		playCurrentVideo();
	}


	private void setupClickListeners() {
		ImageButton backButton = findViewById(R.id.playerButtonBack);
		backButton.setOnClickListener(this::onBackClick);

		ImageButton replayButton = findViewById(R.id.playerButtonReplay);
		replayButton.setOnClickListener(this::onReplayClick);

		playPauseButton.setOnClickListener(this::onPlayPauseClick);
		if (hasMultipleVideos()) {
			ImageButton prevButton = findViewById(R.id.playerButtonPrev);
			prevButton.setOnClickListener(this::onPrevClick);

			ImageButton nextButton = findViewById(R.id.playerButtonNext);
			nextButton.setOnClickListener(this::onNextClick);
		}
	}


	private void initPlayer() {
		// Adaptive selection lets the player switch track quality while it streams.
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
		DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

		player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();
		playerView.setPlayer(player);
		// The built-in controller is off; the layout's own buttons and seek bar act as controls.
		playerView.setUseController(false);
	}


	private void initPlayerListener() {
		playerListener = new Player.EventListener() {
			@Override
			public void onLoadingChanged(boolean isLoading) {
			}


			@Override
			public void onPlayerError(ExoPlaybackException error) {
				pausePlayback();
				hasError = true;
				// An HTTP data source failure shows the streaming dialog; every other cause shows
				// the decryption dialog.
				if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
					DialogHelper.showPlainDialog(
							PlayerActivity.this,
							R.string.cant_stream_video_title,
							R.string.cant_stream_video_message
					);
				} else {
					DialogHelper.showPlainDialog(
							PlayerActivity.this,
							R.string.cant_decrypt_video_title,
							R.string.cant_decrypt_video_message
					);
				}
			}


			@Override
			public void onSeekProcessed() {
			}


			@Override
			public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
			}


			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {
			}


			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int state) {
				// Keep the screen on only while playback is active (not idle = 1, not ended = 4)
				playerView.setKeepScreenOn(playWhenReady && state != Player.STATE_IDLE && state != Player.STATE_ENDED);
				// At the end of a video, a single-video list closes the player and a longer list
				// moves on with wrap-around.
				if (state == Player.STATE_ENDED) {
					// reached the end of current video
					if (videos.size() < 2) {
						exitPlayer();
					} else {
						playNextVideo();
					}
				}
			}


			@Override
			public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
			}


			@Override
			public void onPositionDiscontinuity(int reason) {
			}


			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
			}


			@Override
			public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
			}


			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			}


			@Override
			public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
			}


			@Override
			public void onRepeatModeChanged(int repeatMode) {
			}
		};
	}


	private void setupSeekBar() {
		SeekBar seekBar = findViewById(R.id.playerProgressBar);
		// 500 steps set how finely the bar maps onto the video duration.
		seekBar.setMax(500);
		seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorPlayerProgressBarRed, null), PorterDuff.Mode.MULTIPLY);
		Drawable seekbarThumb = createSeekBarThumb();
		seekBar.setThumb(seekbarThumb);
		// The thumb offset dimension is multiplied by the app scale factor, matching the scaled
		// layout.
		seekBar.setThumbOffset((int)(getResources().getDimension(R.dimen.playerProgressBarThumbOffset) * ViewUtils.getScaleFactor(this)));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The timer's setProgress calls also land here, but seeking is false then, so only
				// a user drag issues seekTo.
				if (seeking) {
					// Example: progress 250 of 500 gives 0.5, so the target is half of player.getDuration().
					double fraction = (double) progress / (double) seekBar.getMax();
					player.seekTo((int) (fraction * player.getDuration())); // seek in the player
				}
			}


			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
			}


			public void onStopTrackingTouch(SeekBar seekBar) {
				// Releasing the drag always resumes playback, even if the video was paused before,
				// and hides the controls again.
				seeking = false;
				player.setPlayWhenReady(true);
				updatePlayPauseIcon(true);
				hideControls();
			}
		});
	}


	private boolean hasMultipleVideos() {
		// Called during setup, so videos must already be read from the intent.
		return videos.size() > 1;
	}


	/**
	 * @return true if, after toggle, the video is 'playing' (not 'paused'), false otherwise
	 */
	private boolean togglePlayback() {
		// Pausing shows the controls; resuming hides them. With player null nothing changes and
		// false is returned.
		boolean shouldBePlaying = false;  // default
		if (player != null) {
			if (player.getPlayWhenReady()) {
				player.setPlayWhenReady(false);   // pause
				showControls();
				shouldBePlaying = false;
			} else {
				if (hasError) {
					// After an error a plain resume would not recover, so the media source is
					// prepared again.
					playCurrentVideo();  // play again - reloads the media source
				} else {
					player.setPlayWhenReady(true);    // continue playing
				}
				hideControls();
				shouldBePlaying = true;
			}
		}
		return shouldBePlaying;
	}


	private void pausePlayback() {
		// Used on errors: it stops the timer as well, so progress freezes until the next
		// playCurrentVideo.
		player.setPlayWhenReady(false);
		stopProgressTimer();
		updatePlayPauseIcon(false);
		showControls();
	}


	private void updatePlayPauseIcon(boolean isPlaying) {
		ImageButton playerButtonPauseResume = findViewById(R.id.playerButtonPauseResume);
		playerButtonPauseResume.setImageResource(isPlaying ? R.drawable.buton_pause : R.drawable.button_arrow);
	}


	private Drawable createSeekBarThumb() {
		Drawable image = getResources().getDrawable(R.drawable.car, null);
		// Height comes from an integer resource scaled by dp; width keeps the aspect ratio, e.g. a
		// 200x100 image at height 40 gets width 80.
		float height = getResources().getInteger(R.integer.playerSeekbarThumbHeight) * ViewUtils.getDpScale(this);
		float width = image.getIntrinsicWidth() * height / image.getIntrinsicHeight();
		image = ViewUtils.scaleDrawable(image, this, (int)width, (int)height);
		return image;
	}


	private void startProgressTimer() {
		progressTimer = new Timer();
		TimerTask progressTimerTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so view and player access is posted to
				// the UI thread.
				runOnUiThread(this::updateProgress);
			}


			private void updateProgress() {
				if (player != null) {
					try {
						// Example: 30000 from getCurrentPosition() over 60000 from getDuration() gives 0.5, and progress 250
						// of 500.
						double fraction = (double) player.getCurrentPosition() / (double) player.getDuration();
						progressBar.setProgress((int) (fraction * progressBar.getMax()));
					} catch (IllegalStateException e) {
						// do nothing
					}
				}
			}
		};
		// First update runs at once, then every 500 ms until cancel.
		progressTimer.schedule(progressTimerTask, 0, 500);
	}


	/**
	 * Besides cancelling the timer, this stops the player and detaches the listener, so callers
	 * wanting a fresh video must prepare again.
	 */
	private void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		if (player != null) {
			player.stop();
			if (playerListener != null) {
				player.removeListener(playerListener);
			}
		}
	}


	private void releasePlayer() {
		// The surface is hidden and the view unbound before release, so the view no longer holds
		// the released player.
		playerView.getVideoSurfaceView().setVisibility(View.INVISIBLE);
		playerView.setPlayer(null);
		player.release();
	}


	private void exitPlayer() {
		// Disposing the subscriptions stops a pending source load from starting playback after
		// exit.
		stopProgressTimer();
		clearDisposables();
		finish();
	}


	private void showControls() {
		// Cancels the pending 2 s hide so the controls just shown stay visible.
		if (hideControlsRunnable != null) {
			handler.removeCallbacks(hideControlsRunnable);
		}

		for (View view : controlViews) {
			// Each control starts at alpha 0 and becomes visible in the start action, then fades
			// in over the system short animation time.
			view.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).withStartAction(() -> {
				view.setAlpha(0f);
				view.setVisibility(View.VISIBLE);
			}).start();
		}
	}


	private void hideControls() {
		// Controls stay visible while the user drags the seek bar; onStopTrackingTouch hides them
		// after the drag.
		if (!seeking) {
			for (View view : controlViews) {
				view.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).withEndAction(() -> view.setVisibility(View.INVISIBLE)).start();
			}
		}
	}

}
