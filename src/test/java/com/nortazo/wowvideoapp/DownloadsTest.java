/*
 * Drives video downloading through the app's own screens under Robolectric. Tests tap a video
 * cell, then act as the host by running the download service with each intent the app started.
 * Afterwards they check the saved cache rows, the encrypted file on disk, notifications, cell
 * buttons, the downloads screen and playback. Each test starts from freshProcess, a validated
 * network and a signed-in user. Settings are written to the default shared preferences before the
 * screens read them. Some tests route traffic through a slow local proxy, which makes download
 * progress visible and lets a test cut off the network. The last two tests check the storage-limit
 * rules and the space and limit texts directly.
 */
package com.nortazo.wowvideoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.upstream.crypto.AesCipherDataSource;
import com.google.android.exoplayer2.util.Util;
import com.nortazo.wowvideoapp.activities.MainActivity;
import com.nortazo.wowvideoapp.activities.PlayerActivity;
import com.nortazo.wowvideoapp.caching.CacheDatabase;
import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.caching.StorageInfo;
import com.nortazo.wowvideoapp.crypto.DefaultKeyProvider;
import com.nortazo.wowvideoapp.dialogs.PendingAction;
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient;
import com.nortazo.wowvideoapp.download.services.WOWVideoExoDownloadService;
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore;
import com.nortazo.wowvideoapp.storage.DownloadRepository;
import com.nortazo.wowvideoapp.storage.DownloadTracker;
import com.nortazo.wowvideoapp.storage.StorageLimitChecker;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickToggleButton;
import com.nortazo.wowvideoapp.views.other.DownloadProgressCircleView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/** Issue 8: downloading a video from a video cell, the download service, and the downloads screen. */
@RunWith(HostTestRunner.class)
public class DownloadsTest {
    private Application app;
    /**
     * Built and created once, from the first intent the app starts; every later intent in the same
     * test goes to this same instance. It is destroyed in tearDown.
     */
    private ServiceController<WOWVideoExoDownloadService> service;
    /**
     * Incremented before each onStartCommand, so every start of the service gets a new id.
     */
    private int startId;
    /**
     * Only set by tests that use slowNetwork; tearDown stops it so the port and threads do not
     * outlive the test.
     */
    private HttpServer network;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the singletons left by the previous test are gone before the app or the
        // backend is touched.
        freshProcess();
        AppHost.backend();
        app = RuntimeEnvironment.getApplication();
        // the device's part: its network is connected and validated
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Marks the active network as having validated internet, so code that checks connectivity
        // finds a usable connection.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Signs in before any screen opens, so backend calls made by the screens are authorized.
        new WOWAuthRestClient(app).authenticateUser("parent@example.com", "wowparent1").blockingAwait();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (network != null) network.stop(0);
    }

    /** A device starts every run as a fresh process: drops the singletons a previous process held. */
    private void freshProcess() throws Exception {
        // clearStatic hands back the old tracker, so its download manager can be released before a
        // new tracker builds another one.
        DownloadTracker old = (DownloadTracker) clearStatic(DownloadTracker.class, "instance");
        if (old != null) old.getDownloadManager().release();
        clearStatic(DownloadRepository.class, "instance");
        clearStatic(CacheDatabase.class, "instance");
        // Emptied so the next service creates a new helper instead of one bound to the released
        // download manager.
        clearStatic(DownloadService.class, "downloadManagerHelpers");
        // SimpleCache refuses a folder that another instance has locked, so the lock set is
        // emptied to let the new process open the same cache folder.
        clearStatic(SimpleCache.class, "lockedCacheDirs");
    }

    /** Empties a static map or set, or drops a static singleton; returns what it held. */
    private static Object clearStatic(Class<?> cls, String name) throws Exception {
        // Throws if the field does not exist, which makes setUp fail at once rather than leaving
        // stale state.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        // Maps and collections are emptied in place, which works even for a final field; any other
        // value is replaced with null, which needs a non-final field.
        if (value instanceof Map) ((Map<?, ?>) value).clear();
        else if (value instanceof Collection) ((Collection<?>) value).clear();
        else field.set(null, null);
        return value;
    }

    private void settings(String storageLimit, boolean easyDownloads) {
        // The limit is stored as a string: "-1" means no limit, "0" means none allowed, and a
        // number means that many MB (see storageLimitDecisions). commit writes synchronously, so
        // the app reads the new values at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_storage_limit", storageLimit)
                .putBoolean("pref_easy_downloads", easyDownloads).commit();
    }

    // *** the app's screens, as a user reaches them ***

    private Activity openPlayAll() {
        // Opens the main screen and waits for the three books. It then taps the first book, lets
        // the looper run 500 ms for the transition, and opens Play All, waiting until more than
        // two video cells exist.
        Activity main = AppHost.launch();
        RecyclerView books = main.findViewById(R.id.booksPickerRecyclerView);
        AppHost.waitFor("books", () -> books.getChildCount() == 3);
        books.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.internalBookView).performClick();
        AppHost.run(java.time.Duration.ofMillis(500));
        main.findViewById(R.id.playAllButtonLearn).performClick();
        RecyclerView grid = main.findViewById(R.id.videosGridViewPlayAll);
        AppHost.waitFor("video cells", () -> grid.getChildCount() > 2);
        return main;
    }

    private View cell(Activity main, int position) {
        RecyclerView grid = main.findViewById(R.id.videosGridViewPlayAll);
        // Returns null for a position that is not laid out, so callers only use positions already
        // visible.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private int shown(Activity main, int id) {
        // Always reads cell 0, the cell the single-download tests act on.
        return cell(main, 0).findViewById(id).getVisibility();
    }

    private void waitPlayDownloaded(Activity main) {
        AppHost.waitFor("play-downloaded button",
                () -> shown(main, R.id.videoCellPlayDownloadedButtonContainer) == View.VISIBLE);
    }

    private Fragment dialog(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("PlainDialogTag");
    }

    /** Taps the digits the parental guard shows, in order. */
    private void passGuard(Activity activity) {
        // Waits until the guard dialog has a view, then taps the digit buttons, found by their
        // tag, in the order the guard's arguments list. It returns only once a different dialog
        // with a view has replaced the guard, so every caller expects a follow-up dialog.
        AppHost.waitFor("parental guard", () -> dialog(activity) instanceof PendingAction && dialog(activity).getView() != null);
        PendingAction guard = (PendingAction) dialog(activity);
        GridLayout digits = guard.requireView().findViewById(R.id.parentalGuardNumberGridLayout);
        for (int digit : guard.requireArguments().getIntArray("NumberSequenceKey")) {
            digits.findViewWithTag(Integer.toString(digit)).performClick();
        }
        AppHost.waitFor("next dialog", () -> !(dialog(activity) instanceof PendingAction) && dialog(activity) != null
                && dialog(activity).getView() != null);
    }

    private String dialogTitle(Activity activity) {
        Fragment shown = dialog(activity);
        // Null when no dialog is shown or its view is not yet created.
        return shown == null || shown.getView() == null ? null
                : ((TextView) shown.requireView().findViewById(R.id.dialogTitle)).getText().toString();
    }

    /** The host's part: runs the download service with the next intent the app started it with. */
    private void runStartedService() {
        // A one-element array lets the waiting lambda store the intent it dequeued;
        // getNextStartedService removes it from the queue.
        Intent[] started = new Intent[1];
        AppHost.waitFor("service start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Every service start must target the download service, not some other service.
        assertEquals(WOWVideoExoDownloadService.class.getName(), started[0].getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(WOWVideoExoDownloadService.class, started[0]).create();
        }
        service.get().onStartCommand(started[0], 0, ++startId);
    }

    private List<CachedVideo> rows() {
        // Reads the cache database on the io scheduler and blocks for the list.
        return Single.fromCallable(() -> new CacheHelper(app).cachedVideosList()).subscribeOn(Schedulers.io()).blockingGet();
    }

    private CachedVideo row(String id) {
        // Null when no row has that id.
        for (CachedVideo video : rows()) if (video.getId().equals(id)) return video;
        return null;
    }

    /** Downloads the videos at the given Play All positions through their cells (easy downloads on). */
    private List<String> download(Activity main, int... positions) {
        List<String> ids = new ArrayList<>();
        for (int position : positions) {
            // Counts the rows before each tap, so the wait ends when this tap's row exists. The
            // service is then run with the intent that tap started. No guard appears, because
            // callers turn easy downloads on.
            int before = rows().size();
            cell(main, position).findViewById(R.id.videoCellDownloadButton).performClick();
            AppHost.waitFor("row saved", () -> rows().size() == before + 1);
            runStartedService();
        }
        // Ids are collected in the order of the database rows, not the order of the positions
        // tapped.
        for (CachedVideo video : rows()) ids.add(video.getId());
        // the row is marked downloaded first, then given its date and size
        AppHost.waitFor("downloaded", () -> rows().stream().allMatch(v -> v.isDownloaded() && v.getDownloadedBytes() > 0));
        return ids;
    }

    private Activity openDownloads(Activity main) {
        // Goes home and then into downloads, letting the looper run 500 ms after each tap for the
        // screen change.
        main.findViewById(R.id.homeButtonPlayAll).performClick();
        AppHost.run(java.time.Duration.ofMillis(500));
        main.findViewById(R.id.downloadsButton).performClick();
        AppHost.run(java.time.Duration.ofMillis(500));
        return main;
    }

    private int listed(Activity main) {
        RecyclerView list = main.findViewById(R.id.downloadedVideosGridView);
        // Counts 0 while the list is hidden or has no adapter, so the no-content state reads as
        // empty.
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    private String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // *** the jobs ***

    @Test
    public void downloadFromPlayAllWritesTheCacheMarksTheRowNotifiesAndShowsPlayDownloaded() throws Exception {
        // No limit and easy downloads, so the tap starts the download without the guard.
        settings("-1", true);
        Activity main = openPlayAll();
        assertEquals(View.VISIBLE, shown(main, R.id.videoCellDownloadButtonContainer));

        String id = download(main, 0).get(0);
        CachedVideo saved = row(id);
        assertTrue(saved.isDownloaded());
        // The download date must be set to the time of the download, within the last minute.
        assertTrue(System.currentTimeMillis() - saved.getDownloadDate().getTime() < 60000);

        // the file in the download cache holds what the backend served, encrypted with the key store's key
        String uri = new CacheHelper(app).decryptVideoDownloadUri(saved);
        byte[] served;
        try (InputStream in = new URL(uri).openStream()) {
            served = Util.toByteArray(in);
        }
        assertEquals(served.length, saved.getDownloadedBytes());
        File cached = cacheFile(new File(app.getFilesDir(), "video_downloads"));
        assertEquals(served.length, cached.length());
        // The stored file has the served length but different bytes, so it is encrypted on disk.
        assertFalse(Arrays.equals(served, Util.toByteArray(new java.io.FileInputStream(cached))));
        // Decrypting with the key provider's key and the URI as cache key must give back the
        // served bytes exactly.
        assertArrayEquals(served, decrypt(cached, new DefaultKeyProvider(app).fetch(), uri));

        // the completion notification leads to the splash screen with the downloads extra
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.waitFor("completion notification", () -> completion(notifications) != null);

        waitPlayDownloaded(main);
        // Once playable offline, the cell hides its download button.
        assertEquals(View.INVISIBLE, shown(main, R.id.videoCellDownloadButtonContainer));

        // and it plays from the downloads screen
        openDownloads(main);
        AppHost.waitFor("download listed", () -> listed(main) == 1);
        RecyclerView list = main.findViewById(R.id.downloadedVideosGridView);
        playsFromTheCache(main, list.findViewHolderForAdapterPosition(0).itemView, id);
    }

    private static File cacheFile(File dir) {
        // Searches depth first and returns the first file ending in ".exo"; the download folder is
        // expected to hold exactly one video.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                File inner = cacheFile(file);
                if (inner != null) return inner;
            } else if (file.getName().endsWith(".exo")) {
                return file;
            }
        }
        return null;
    }

    private static byte[] decrypt(File file, byte[] key, String cacheKey) throws Exception {
        // The data spec's key must equal the cache key used when the file was written, because the
        // cipher derives its nonce from it.
        AesCipherDataSource source = new AesCipherDataSource(key, new FileDataSource());
        source.open(new DataSpec.Builder().setUri(Uri.fromFile(file)).setKey(cacheKey).build());
        byte[] out = new byte[(int) file.length()];
        int read = 0;
        while (read < out.length) read += source.read(out, read, out.length - read);
        source.close();
        return out;
    }

    private Intent completion(NotificationManager notifications) {
        // Finds the first posted notification whose tap intent carries the ExoDownloadNotification
        // extra; notifications without a tap intent are skipped.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (n.contentIntent != null) {
                Intent intent = shadowOf(n.contentIntent).getSavedIntent();
                if (intent.hasExtra("ExoDownloadNotification")) return intent;
            }
        }
        return null;
    }

    @Test
    public void guardAllowsThisOneUnderALimitAndTheNoneLimitRefusesWithTheAlert() {
        // A 1 MB limit with easy downloads off, so each download tap goes through the parental
        // guard and a limit choice.
        settings("1", false);
        Activity main = openPlayAll();
        cell(main, 0).findViewById(R.id.videoCellDownloadButton).performClick();
        passGuard(main);
        dialog(main).requireView().findViewById(R.id.dialogCancelButton).performClick(); // "this one"
        AppHost.waitFor("row saved", () -> rows().size() == 1);
        runStartedService();
        AppHost.waitFor("downloaded", () -> rows().get(0).isDownloaded());

        // the limit is set to none while the guard of the next cell is shown
        cell(main, 1).findViewById(R.id.videoCellDownloadButton).performClick();
        AppHost.waitFor("parental guard", () -> dialog(main) instanceof PendingAction);
        settings("0", false);
        passGuard(main);
        dialog(main).requireView().findViewById(R.id.dialogCancelButton).performClick();
        // Refused with the limit alert: no second row is saved and no service start is queued.
        AppHost.waitFor("limit alert", () -> app.getString(R.string.download_limit_reached_title).equals(dialogTitle(main)));
        assertEquals(1, rows().size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadsScreenListsWithBooksSpaceLimitAndSavedFilters() {
        // Two downloads, listed with the book name of the first one.
        settings("-1", true);
        Activity main = openPlayAll();
        List<String> ids = download(main, 0, 1);
        openDownloads(main);
        AppHost.waitFor("two downloads listed", () -> listed(main) == 2);
        RecyclerView list = main.findViewById(R.id.downloadedVideosGridView);
        assertEquals("Red Book", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.downloadeVideoCellBookLabel)).getText().toString());
        // The stub's small video files show as 0 MB taken, and a limit of "-1" reads as no limit.
        AppHost.waitFor("space text", () -> text(main, R.id.downloadsTakenSpaceLabel)
                .equals(app.getString(R.string.downloads_taken_space) + " 0 " + app.getString(R.string.downloads_unit_mb)));
        assertEquals(app.getString(R.string.downloads_no_limit), text(main, R.id.downloadsLimitLabel));

        // the stories filter hides the story, and is saved
        String story = ids.stream().filter(id -> "story".equalsIgnoreCase(row(id).getType())).findFirst().get();
        BounceScaleOnClickToggleButton stories = main.findViewById(R.id.filterButtonStoriesDownloads);
        stories.performClick();
        AppHost.waitFor("story filtered out", () -> listed(main) == 1);
        // The saved filter set holds the type that is now hidden.
        assertTrue(new PreferenceStore(app).getStringSet(R.string.SharedPrefsLastFilterDownloadsKey).contains("story"));

        // and restored on the next start, which comes back on the downloads screen
        Activity again = AppHost.launch();
        assertTrue(again instanceof MainActivity);
        AppHost.waitFor("restored filter", () -> listed(again) == 1);
        assertFalse(((BounceScaleOnClickToggleButton) again.findViewById(R.id.filterButtonStoriesDownloads)).getOn());
        assertNotNull(story);
    }

    @Test
    public void removeOneInEditModeThenTheLastEndsInTheNoContentView() {
        settings("-1", true);
        Activity main = openPlayAll();
        download(main, 0, 1);
        openDownloads(main);
        AppHost.waitFor("two downloads listed", () -> listed(main) == 2);
        RecyclerView list = main.findViewById(R.id.downloadedVideosGridView);

        // Removing the first video asks for the guard.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videoCellRemoveButton).performClick();
        passGuard(main);
        dialog(main).requireView().findViewById(R.id.dialogOKButton).performClick(); // until leaving: edit mode
        // The removal is carried out by the download service, so the host must run it before the
        // row disappears.
        runStartedService();
        AppHost.waitFor("one left", () -> rows().size() == 1 && listed(main) == 1);

        // In edit mode the second remove needs no guard or dialog, only the service run.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videoCellRemoveButton).performClick();
        runStartedService();
        AppHost.waitFor("none left", () -> rows().isEmpty()
                && main.findViewById(R.id.noContentViewDownloads).getVisibility() == View.VISIBLE);
        // With nothing left, the remove-all button is gone and the no-content view shows the
        // no-videos text.
        assertEquals(View.GONE, main.findViewById(R.id.downloadsRemoveAllButton).getVisibility());
        assertEquals(app.getString(R.string.no_videos_label_text), ((TextView) main.findViewById(R.id.noContentViewDownloads)
                .findViewById(R.id.noContentLabel)).getText().toString());
    }

    @Test
    public void deleteAllBehindGuardAndConfirmRemovesWhatTheFiltersShow() {
        settings("-1", true);
        Activity main = openPlayAll();
        List<String> ids = download(main, 0, 1);
        openDownloads(main);
        AppHost.waitFor("two downloads listed", () -> listed(main) == 2);
        // Hides the story first, so only the other video is shown.
        main.findViewById(R.id.filterButtonStoriesDownloads).performClick();
        AppHost.waitFor("story filtered out", () -> listed(main) == 1);

        // Remove all asks for the guard and then a confirmation with the delete-all title.
        main.findViewById(R.id.downloadsRemoveAllButton).performClick();
        passGuard(main);
        assertEquals(app.getString(R.string.are_you_sure_delete_all_videos_title), dialogTitle(main));
        dialog(main).requireView().findViewById(R.id.dialogOKButton).performClick();
        runStartedService();
        // Only the shown video is deleted; the hidden story's row remains.
        AppHost.waitFor("the shown one removed", () -> rows().size() == 1);
        assertTrue("story".equalsIgnoreCase(rows().get(0).getType()));
        assertTrue(ids.contains(rows().get(0).getId()));
    }

    @Test
    public void tapOnADownloadNotificationStartsOnTheDownloadsScreen() {
        settings("-1", true);
        Activity main = openPlayAll();
        download(main, 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.waitFor("completion notification", () -> completion(notifications) != null);

        // Starts the notification's intent and follows the activities it leads to, ending on the
        // main screen with the downloads top bar.
        Activity shown = AppHost.follow(AppHost.start(completion(notifications)));
        assertTrue(shown.toString(), shown instanceof MainActivity);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.topBarDownloadsLayout).getVisibility());
        AppHost.waitFor("downloads listed", () -> listed(shown) == 1);
    }

    @Test
    public void playDownloadedPlaysFromTheDownloadCacheWithoutAskingTheBackend() {
        settings("-1", true);
        Activity main = openPlayAll();
        String id = download(main, 0).get(0);
        waitPlayDownloaded(main);
        playsFromTheCache(main, cell(main, 0), id);
    }

    /** Taps the cell's play-downloaded button: the player plays the video from the download cache, not the backend. */
    private void playsFromTheCache(Activity main, View cell, String id) {
        // Clears the recorded calls, so only requests made while playing are checked.
        AppHost.backend().clearCalls();
        cell.findViewById(R.id.videoCellPlayDownloadedButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player receives a list of cached videos and the index of the one to play; the played
        // one must be this downloaded video.
        List<?> videos = (List<?>) intent.getSerializableExtra("INTENT_EXTRA_ID_VIDEOS_LIST");
        CachedVideo played = (CachedVideo) videos.get(intent.getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", -1));
        assertEquals(id, played.getId());
        assertTrue(played.isDownloaded());

        Activity player = AppHost.start(intent);
        Player exo = ((PlayerView) player.findViewById(R.id.exoPlayerView)).getPlayer();
        AppHost.waitFor("playback", exo::isPlaying);
        // The player plays the decrypted download URI, and no request for a video file reaches the
        // backend.
        assertEquals(new CacheHelper(app).decryptVideoDownloadUri(played),
                exo.getCurrentMediaItem().playbackProperties.uri.toString());
        List<String> calls = AppHost.backend().calls();
        assertTrue(calls.toString(), calls.stream().noneMatch(call -> call.contains("/files/videos/")));
    }

    @Test
    public void progressCircleFollowsARunningDownload() throws Exception {
        settings("-1", true);
        // Set up before the screens open, so the app's backend URL already points at the slow
        // proxy.
        network = slowNetwork();
        Activity main = openPlayAll();
        cell(main, 0).findViewById(R.id.videoCellDownloadButton).performClick();
        // The circle appears at 0 as soon as the tap is made, before the service runs, and the
        // download button is hidden.
        AppHost.waitFor("the circle", () -> shown(main, R.id.videoCellDownloadProgressView) == View.VISIBLE);
        assertEquals(0f, progress(main), 0f);
        assertEquals(View.INVISIBLE, shown(main, R.id.videoCellDownloadButtonContainer));

        runStartedService();
        // The slow video transfer leaves time to see the progress strictly between 0 and 1.
        AppHost.waitFor("progress under way", () -> shown(main, R.id.videoCellDownloadProgressView) == View.VISIBLE
                && progress(main) > 0 && progress(main) < 1);
        waitPlayDownloaded(main);
        // When finished, the circle hides and the play-downloaded button shows.
        assertEquals(View.INVISIBLE, shown(main, R.id.videoCellDownloadProgressView));
    }

    /** The part of the circle the view fills. */
    private float progress(Activity main) {
        try {
            // Reads the view's private progress field, a fraction from 0 to 1.
            Field progress = DownloadProgressCircleView.class.getDeclaredField("progress");
            progress.setAccessible(true);
            return progress.getFloat(cell(main, 0).findViewById(R.id.videoCellDownloadProgressView));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's part: the device's network to the backend, which hands video files over 1 KB each
     * 250 ms; the app's backend setting points at it, and stopping it cuts the device off.
     */
    private HttpServer slowNetwork() throws IOException {
        String backend = AppHost.backend().getBaseUrl();
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a throttled video response does not
        // block API calls.
        server.setExecutor(Executors.newCachedThreadPool());
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            // The request path with its query, minus the leading slash, is appended to the
            // backend's base URL.
            String path = exchange.getRequestURI().toString().substring(1);
            HttpURLConnection c = (HttpURLConnection) new URL(backend + path).openConnection();
            // Forwards only the first value of each request header.
            exchange.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
            int status = c.getResponseCode();
            byte[] body;
            // Responses of 400 or more are read from the error stream; a missing stream gives an
            // empty body.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                body = in == null ? new byte[0] : Util.toByteArray(in);
            }
            // In JSON bodies the backend's URL is replaced with the proxy's, so video links from
            // the API also come through the proxy. A missing content type becomes "null" and is
            // left unchanged.
            if (String.valueOf(c.getContentType()).startsWith("application/json")) {
                body = new String(body, StandardCharsets.UTF_8).replace(backend, base).getBytes(StandardCharsets.UTF_8);
            }
            // Copies the type and range headers, so ranged video requests still work through the
            // proxy.
            for (String header : new String[] {"Content-Type", "Content-Range", "Accept-Ranges"}) {
                if (c.getHeaderField(header) != null) exchange.getResponseHeaders().set(header, c.getHeaderField(header));
            }
            // Length -1 tells the server to send no body; otherwise the exact length is fixed in
            // advance.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            boolean video = exchange.getRequestURI().getPath().endsWith(".mp4");
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 1 KB chunks and flushes each one; for .mp4 paths it waits 250 ms after
                // each, so a 100 KB video takes about 25 seconds.
                for (int at = 0; at < body.length; at += 1024) {
                    out.write(body, at, Math.min(1024, body.length - at));
                    out.flush();
                    if (video) LockSupport.parkNanos(250_000_000L);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        // The app reads this property as its backend URL, so from here on every request goes
        // through the proxy.
        System.setProperty("wow.backend.url", base);
        return server;
    }

    @Test
    public void failedDownloadPostsTheFailureNotificationAndResetsTheRow() throws Exception {
        settings("-1", true);
        network = slowNetwork();
        Activity main = openPlayAll();
        cell(main, 0).findViewById(R.id.videoCellDownloadButton).performClick();
        // The tap saves a row marked as downloading before the service runs.
        AppHost.waitFor("row saved", () -> rows().size() == 1 && rows().get(0).isDownloading());

        // the device loses its network before the service runs (the download manager retries 5 times)
        network.stop(0);
        runStartedService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String failed = app.getString(R.string.exo_download_failed);
        // Retries take real time, so the wait allows 40 seconds, letting the looper run and the
        // clock advance 500 ms each round.
        long end = System.currentTimeMillis() + 40000;
        while (shadowOf(notifications).getAllNotifications().stream().noneMatch(n ->
                failed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))) {
            assertTrue("no failure notification", System.currentTimeMillis() < end);
            AppHost.run(java.time.Duration.ofMillis(500));
            Thread.sleep(500);
        }
        // After the failure the row is removed, the download button returns, the circle hides and
        // the failed dialog shows.
        AppHost.waitFor("row reset", () -> rows().isEmpty()
                && shown(main, R.id.videoCellDownloadButtonContainer) == View.VISIBLE);
        assertEquals(View.INVISIBLE, shown(main, R.id.videoCellDownloadProgressView));
        assertEquals(app.getString(R.string.download_failed_title), dialogTitle(main));
    }

    @Test
    public void unfinishedDownloadIsRestartedWhenTheTrackerStarts() throws Exception {
        settings("-1", true);
        Activity main = openPlayAll();
        cell(main, 0).findViewById(R.id.videoCellDownloadButton).performClick();
        AppHost.waitFor("row saved as unfinished", () -> rows().size() == 1 && rows().get(0).isDownloading());
        String id = rows().get(0).getId();

        // the process ends before the service ran; the next one starts the app
        shadowOf(app).clearStartedServices();
        freshProcess();
        AppHost.launch();
        // peek leaves the intent queued, so runStartedService can still take it.
        AppHost.waitFor("queued again", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(DownloadService.ACTION_ADD_DOWNLOAD, shadowOf(app).peekNextStartedService().getAction());
        runStartedService();
        AppHost.waitFor("downloaded", () -> row(id).isDownloaded() && !row(id).isDownloading());
    }

    @Test
    public void removalThatDoesNotReportBackWithin5sShowsTheTroubleDialog() {
        settings("-1", true);
        Activity main = openPlayAll();
        download(main, 0);
        openDownloads(main);
        AppHost.waitFor("listed", () -> listed(main) == 1);
        RecyclerView list = main.findViewById(R.id.downloadedVideosGridView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videoCellRemoveButton).performClick();
        // the last video is removed right after the guard; the host leaves the removal service unrun
        long asked = System.currentTimeMillis();
        passGuard(main);
        // The host never runs the service, so after at least 5 seconds the trouble dialog appears
        // and the row stays.
        assertEquals(app.getString(R.string.removing_trouble_title), dialogTitle(main));
        assertTrue(System.currentTimeMillis() - asked >= 5000);
        assertEquals(1, rows().size());
    }

    // *** the rules ***

    @Test
    public void storageLimitDecisions() {
        StorageLimitChecker checker = StorageLimitChecker.instance;
        // "0" counts as having no storage limit and refuses even 1 byte.
        settings("0", false);
        assertFalse(checker.hasStorageLimit(app));
        assertFalse(checker.checkStorageLimit(1, app).blockingGet());
        settings("-1", false);
        assertTrue(checker.hasStorageLimit(app));
        // "-1" allows any size, even half of Long.MAX_VALUE.
        assertTrue(checker.checkStorageLimit(Long.MAX_VALUE / 2, app).blockingGet());
        settings("1", false);
        assertTrue(checker.hasStorageLimit(app));
        // "1" means 1 MB, or 1,048,576 bytes, so 1,048,575 bytes is allowed.
        assertTrue(checker.checkStorageLimit(1024 * 1024 - 1, app).subscribeOn(Schedulers.io()).blockingGet());
        // reaching the limit exactly is refused
        assertFalse(checker.checkStorageLimit(1024 * 1024, app).subscribeOn(Schedulers.io()).blockingGet());
        // A value that is not a number counts as having no storage limit, just like "0".
        settings("many", false);
        assertFalse(checker.hasStorageLimit(app));
    }

    @Test
    public void spaceAndLimitTexts() {
        StorageInfo info = StorageInfo.INSTANCE;
        String mb = app.getString(R.string.downloads_unit_mb);
        // With nothing downloaded, the taken space reads 0 MB.
        assertEquals(app.getString(R.string.downloads_taken_space) + " 0 " + mb,
                info.observeTakenSpaceText(app).subscribeOn(Schedulers.io()).blockingGet());
        settings("-1", false);
        assertEquals(app.getString(R.string.downloads_no_limit), info.observeStorageLimitText(app).blockingGet());
        settings("0", false);
        assertEquals(app.getString(R.string.downloads_no_allowed),
                info.observeStorageLimitText(app).subscribeOn(Schedulers.io()).blockingGet());
        settings("500", false);
        assertEquals(app.getString(R.string.downloads_current_limit) + " 500 " + mb, info.observeStorageLimitText(app).blockingGet());
        // 2048 MB is shown as 2048 / 1024 = 2 GB, while 500 stays in MB.
        settings("2048", false);
        assertEquals(app.getString(R.string.downloads_current_limit) + " 2 " + app.getString(R.string.downloads_unit_gb),
                info.observeStorageLimitText(app).blockingGet());
    }
}
