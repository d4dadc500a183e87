/*
 * Plays video lists in PlayerActivity against the stub backend. setUp signs in, fetches book 1's
 * videos and clears the call log, so each test sees only its own requests. Helpers build the
 * launch intent from a video list and start index, start the activity and wait until the player
 * holds a media item. They then read the player from its PlayerView, the URI it was prepared with,
 * the pause button's icon resource, whether the control menu is visible, and the index handed back
 * on finish. Tests cover source choice per item kind, controls and seeking, wrap-around
 * navigation, single-item lists, the back result, error dialogs and pausing with the activity.
 */
package com.nortazo.wowvideoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.nortazo.wowvideoapp.activities.PlayerActivity;
import com.nortazo.wowvideoapp.adapters.ApiVideoItem;
import com.nortazo.wowvideoapp.adapters.HlsVideoItem;
import com.nortazo.wowvideoapp.adapters.VideoItem;
import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideosRestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.StubBackend;

/** Issue 7: PlayerActivity playing a list of videos with its controls, started as the pages start it. */
@RunWith(HostTestRunner.class)
public class PlayerTest {
    private Context context;
    private StubBackend backend;
    /**
     * Book 1's videos as the backend returns them, fetched afresh for every test.
     */
    private List<WOWApiModel.Video> bookVideos;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        backend = AppHost.backend();
        new WOWAuthRestClient(context).authenticateUser("parent@example.com", "wowparent1").blockingAwait();
        // blockingFirst waits for the first emitted list, so every test starts with the videos in
        // hand.
        bookVideos = new WOWVideosRestClient(context).getAllBookVideos(1).blockingFirst();
        // Cleared after sign-in and the video fetch, so backend.saw only matches requests made by
        // the player.
        backend.clearCalls();
    }

    /** Book 1's videos as the Learn page lists them (1001..1009, 1051, 1052; 1004 and 1007 have no HLS link). */
    private ArrayList<VideoItem> items() {
        // List order is kept, so an index into this list is the same index the player receives and
        // later hands back.
        ArrayList<VideoItem> items = new ArrayList<>();
        for (WOWApiModel.Video v : bookVideos) {
            items.add(new ApiVideoItem(v));
        }
        return items;
    }

    /** The intent as VideoListAdapter builds it when a video is tapped. */
    private Intent playerIntent(ArrayList<VideoItem> videos, int index) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("INTENT_EXTRA_ID_VIDEOS_LIST", new ArrayList<>(videos));
        intent.putExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", index);
        return intent;
    }

    private Activity open(ArrayList<VideoItem> videos, int index) {
        Activity player = AppHost.start(playerIntent(videos, index));
        // The player counts as prepared once it has a current media item. The PlayerView's player
        // is reached through the activity's view.
        AppHost.waitFor("the player to be prepared", () -> player(player).getCurrentMediaItem() != null);
        return player;
    }

    private static Player player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    /** The link the player was prepared with. */
    private static String source(Activity activity) {
        // Read from the current media item's playback properties, so it changes whenever the
        // player moves to another video.
        return player(activity).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static void waitPlaying(Activity activity) {
        AppHost.waitFor("playback", () -> player(activity).isPlaying());
    }

    private static int icon(Activity activity) {
        ImageButton button = activity.findViewById(R.id.playerButtonPauseResume);
        // The resource the button's drawable was created from, so play and pause icons can be
        // compared as drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static boolean controlsShown(Activity activity) {
        View menu = activity.findViewById(R.id.playerButtonMenuLinearLayout);
        // The controls count as shown when the menu's layout is VISIBLE.
        return menu.getVisibility() == View.VISIBLE;
    }

    /**
     * Dispatches a single-pointer event straight to the view at the given x and at half its
     * height, then recycles it, since obtained events come from a pool.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A touch on the screen as the window hands it to the activity. */
    private static void tap(Activity activity, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 160, 240, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Valid only once the activity is finishing with result code 10. The index extra reads as -1
     * when the result carries none.
     */
    private static int playedIndex(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", -1);
    }

    private static String dialogText(Activity activity) {
        // Null when no fragment holds the shared dialog tag.
        DialogFragment dialog = (DialogFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("PlainDialogTag");
        if (dialog == null) {
            return null;
        }
        // The text is looked up in the fragment's view if it has one, otherwise in the dialog
        // window's decor view for dialogs whose content is built in the dialog itself.
        View root = dialog.getView() != null ? dialog.getView() : dialog.requireDialog().getWindow().getDecorView();
        return ((TextView) root.findViewById(R.id.dialogText)).getText().toString();
    }

    /**
     * Copies a video with its links replaced: "hls" only when a link is given, "sd" always. Every
     * other field is carried over unchanged.
     */
    private WOWApiModel.Video withLinks(WOWApiModel.Video v, String hls, String sd) {
        java.util.Map<String, WOWApiModel.DownloadLinkData> links = new java.util.HashMap<>();
        if (hls != null) {
            links.put("hls", new WOWApiModel.DownloadLinkData(null, hls));
        }
        links.put("sd", new WOWApiModel.DownloadLinkData(null, sd));
        return new WOWApiModel.Video(v.getVideoId(), v.getVimeoId(), v.getBookId(), v.getUnitId(), v.getUnitPartId(),
                v.getType(), v.getThumbnailURIs(), links, v.getUnitNumber(), v.getUnitPartNumber(), v.getUnitType(),
                v.getPosition());
    }

    @Test
    public void videoAtTheIndexStreamsItsHlsLinkAndTheControlsFollowAndHide() {
        Activity activity = open(items(), 1);
        waitPlaying(activity);
        // Index 1 is the second video, so the manifest URL carries its id, and both the manifest
        // and the first segment must have been fetched.
        assertTrue(source(activity), source(activity).endsWith("files/videos/hls/video.m3u8?v=1002"));
        assertTrue(backend.saw("GET", "/files/videos/hls/video.m3u8", 200));
        assertTrue(backend.saw("GET", "/files/videos/hls/segment0.ts", 200));
        SeekBar seekBar = activity.findViewById(R.id.playerProgressBar);
        AppHost.waitFor("the seek bar to follow the position", () -> seekBar.getProgress() > 0);
        // the controls hide 2 s after the start
        AppHost.run(Duration.ofMillis(2500));
        assertFalse(controlsShown(activity));
        assertEquals(R.drawable.buton_pause, icon(activity));
    }

    @Test
    public void sourceIsChosenPerItemKind() {
        // an ApiVideoItem without an HLS link streams its progressive file
        Activity progressive = open(items(), 3);
        waitPlaying(progressive);
        assertTrue(source(progressive), source(progressive).endsWith("files/videos/video-sd.mp4?v=1004"));
        assertTrue(backend.calls().toString(), backend.saw("GET", "/files/videos/video-sd.mp4", 200));

        // the intro, as IntroActivity opens it: one HlsVideoItem streaming the intro link
        backend.clearCalls();
        // The intro link's fixed local host prefix is swapped for the stub backend's base URL, so
        // the request reaches the stub.
        String link = context.getString(R.string.intro_video_link).replace("http://localhost:8089/", backend.getBaseUrl());
        ArrayList<VideoItem> intro = new ArrayList<>(Collections.singletonList(new HlsVideoItem("intro", link, null, 4, null)));
        Activity activity = open(intro, 0);
        waitPlaying(activity);
        assertEquals(link, source(activity));
        assertTrue(backend.saw("GET", "/files/videos/hls/segment0.ts", 200));
    }

    @Test
    public void cachedVideoNotDownloadedStreamsFromTheBackend() {
        // a cache row as the video grid builds it when a download starts, not downloaded yet
        ArrayList<VideoItem> videos = items();
        // A cache row built as a download starts, not yet downloaded, replaces item 0. The player
        // must stream its HLS link from the backend.
        CachedVideo cached = new CacheHelper(context).buildVideo(null, bookVideos.get(0), "Unit 1");
        assertFalse(cached.isDownloaded());
        videos.set(0, cached);
        Activity activity = open(videos, 0);
        waitPlaying(activity);
        assertTrue(source(activity), source(activity).endsWith("files/videos/hls/video.m3u8?v=1001"));
        assertTrue(backend.calls().toString(), backend.saw("GET", "/files/videos/hls/video.m3u8", 200));
    }

    @Test
    public void tapAndPauseButtonToggleSeekBarSeeksReplayRestarts() {
        Activity activity = open(items(), 0);
        waitPlaying(activity);
        Player player = player(activity);

        // a tap on the screen pauses and shows the controls with the play icon
        tap(activity, MotionEvent.ACTION_DOWN);
        tap(activity, MotionEvent.ACTION_UP);
        assertFalse(player.getPlayWhenReady());
        AppHost.run(Duration.ofMillis(500));
        assertTrue(controlsShown(activity));
        assertEquals(R.drawable.button_arrow, icon(activity));
        // the pause button resumes
        activity.findViewById(R.id.playerButtonPauseResume).performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.buton_pause, icon(activity));
        // and pauses again
        activity.findViewById(R.id.playerButtonPauseResume).performClick();
        assertFalse(player.getPlayWhenReady());

        // dragging the seek bar to its middle seeks to the middle of the video and plays on
        SeekBar seekBar = activity.findViewById(R.id.playerProgressBar);
        // A press at the bar's middle, a one-pixel move and a release. For this video the middle
        // is expected between 700 and 1300 ms, and seeking resumes playback even though it was
        // paused just before.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f);
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2f + 1);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f + 1);
        assertTrue(String.valueOf(player.getCurrentPosition()),
                player.getCurrentPosition() > 700 && player.getCurrentPosition() < 1300);
        assertTrue(player.getPlayWhenReady());

        // replay starts the same video again from its start
        activity.findViewById(R.id.playerButtonReplay).performClick();
        // Replay seeks back near zero on the same item, so the source still carries the first
        // video's id.
        assertTrue(player.getCurrentPosition() < 300);
        waitPlaying(activity);
        assertTrue(source(activity), source(activity).endsWith("?v=1001"));
    }

    @Test
    public void previousAndNextWrapAtBothEndsAndTheEndPlaysTheNext() {
        ArrayList<VideoItem> videos = items();
        int last = videos.size() - 1;
        Activity activity = open(videos, 0);
        // Previous from the first item wraps to the last, and next from the last wraps back to the
        // first. The final wait shows that when a video ends, the player moves on to the following
        // one.
        activity.findViewById(R.id.playerButtonPrev).performClick();
        assertTrue(source(activity), source(activity).endsWith("?v=" + videos.get(last).getId()));
        activity.findViewById(R.id.playerButtonNext).performClick();
        assertTrue(source(activity), source(activity).endsWith("?v=" + videos.get(0).getId()));
        activity.findViewById(R.id.playerButtonNext).performClick();
        assertTrue(source(activity), source(activity).endsWith("?v=" + videos.get(1).getId()));

        // at the end of a video the next one plays
        AppHost.waitFor("the next video", () -> source(activity).endsWith("?v=" + videos.get(2).getId()));
        waitPlaying(activity);
    }

    @Test
    public void oneVideoListHasNoPreviousOrNextAndClosesAtItsEnd() {
        // A one-item list taken from the fifth video. Previous and next are absent from the
        // layout, and reaching the end finishes the activity with index 0.
        ArrayList<VideoItem> one = new ArrayList<>(items().subList(4, 5));
        Activity activity = open(one, 0);
        assertNull(activity.findViewById(R.id.playerButtonPrev));
        assertNull(activity.findViewById(R.id.playerButtonNext));
        waitPlaying(activity);
        AppHost.waitFor("the player to close", activity::isFinishing);
        assertEquals(0, playedIndex(activity));
    }

    @Test
    public void backButtonOrKeyHandsBackThePlayedIndex() {
        ArrayList<VideoItem> videos = items();
        Activity activity = open(videos, 0);
        // The playback thread is captured while the player is live, so its death afterwards shows
        // that leaving released the player.
        Thread playback = ((ExoPlayer) player(activity)).getPlaybackLooper().getThread();
        // Previous wraps from 0 to the last index, which the back button then hands back.
        activity.findViewById(R.id.playerButtonPrev).performClick();
        activity.findViewById(R.id.playerButtonBack).performClick();
        assertEquals(videos.size() - 1, playedIndex(activity));
        AppHost.waitFor("the player released", () -> !playback.isAlive());

        Activity other = open(videos, 5);
        other.findViewById(R.id.playerButtonNext).performClick();
        // The back key goes through onKeyDown and hands back the current index, 6 after one step
        // of next from 5.
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(6, playedIndex(other));
    }

    @Test
    public void streamThatCannotLoadShowsCantStreamAndPlayReloads() throws Exception {
        WOWApiModel.Video v = bookVideos.get(0);
        // a link that answers 404
        String missing = backend.getBaseUrl() + "files/videos/hls/missing.m3u8";
        // Only the HLS link is broken. The valid "sd" link is not used as a fallback, and the 404
        // on the manifest shows the can't-stream dialog.
        Activity activity = open(new ArrayList<>(Collections.singletonList(
                new ApiVideoItem(withLinks(v, missing, backend.getBaseUrl() + "files/videos/video-sd.mp4")))), 0);
        String cantStream = context.getString(R.string.cant_stream_video_message);
        AppHost.waitFor("the can't-stream dialog", () -> cantStream.equals(dialogText(activity)));
        assertTrue(backend.saw("GET", "/files/videos/hls/missing.m3u8", 404));
        // After the error, playback is paused with the controls showing, ready for play to retry.
        assertFalse(player(activity).getPlayWhenReady());
        assertTrue(controlsShown(activity));
        // play after the error loads the video again
        long before = backend.calls().stream().filter(c -> c.contains("missing.m3u8")).count();
        activity.findViewById(R.id.playerButtonPauseResume).performClick();
        AppHost.waitFor("a reload", () -> backend.calls().stream().filter(c -> c.contains("missing.m3u8")).count() > before);

        // a backend URL at a port nobody listens on
        int unused;
        // Binds port 0 for a free port and closes it, so a progressive link to that port meets a
        // refused connection and also shows the can't-stream dialog.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        String nowhere = "http://localhost:" + unused + "/files/videos/video-sd.mp4";
        Activity offline = open(new ArrayList<>(Collections.singletonList(new ApiVideoItem(withLinks(v, null, nowhere)))), 0);
        AppHost.waitFor("the can't-stream dialog", () -> cantStream.equals(dialogText(offline)));
    }

    @Test
    public void otherPlaybackErrorShowsCantDecrypt() {
        // a link that loads but holds no video (a thumbnail picture)
        String picture = bookVideos.get(0).getThumbnailURIs().get("200");
        Activity activity = open(new ArrayList<>(Collections.singletonList(
                new ApiVideoItem(withLinks(bookVideos.get(0), null, picture)))), 0);
        String cantDecrypt = context.getString(R.string.cant_decrypt_video_message);
        AppHost.waitFor("the can't-decrypt dialog", () -> cantDecrypt.equals(dialogText(activity)));
    }

    @Test
    public void pausingTheActivityPausesPlaybackAndShowsControls() {
        // Built with Robolectric's controller instead of AppHost, so the test can drive lifecycle
        // steps itself. setup brings the activity to resumed.
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, playerIntent(items(), 0)).setup();
        Activity activity = controller.get();
        waitPlaying(activity);
        AppHost.run(Duration.ofMillis(2500));
        assertFalse(controlsShown(activity));
        // Pausing the activity stops playback. The controls return, with the play icon, after half
        // a second.
        controller.pause();
        assertFalse(player(activity).getPlayWhenReady());
        AppHost.run(Duration.ofMillis(500));
        assertTrue(controlsShown(activity));
        assertEquals(R.drawable.button_arrow, icon(activity));
    }
}
