/*
 * Drives MainActivity end to end against the stub backend. Each test signs in, launches the app,
 * taps a book in the three-book grid, and checks the unit list, the Learn grid and the Play All
 * grid, along with the requests the stub saw. The helpers poll the main looper through AppHost
 * until adapters reach an expected row count, so assertions run only after loading ends. Several
 * tests repoint the wow.backend.url property at a closed port or a second stub to force network or
 * authorisation failures, and restoreBackend points it back after each test.
 */
package com.nortazo.wowvideoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.wowvideoapp.activities.IntroActivity;
import com.nortazo.wowvideoapp.activities.MainActivity;
import com.nortazo.wowvideoapp.activities.PlayerActivity;
import com.nortazo.wowvideoapp.adapters.VideoItem;
import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideosRestClient;
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.StubBackend;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Issue 6: a book's content, the Learn page and the Play All page, as MainActivity shows them. */
@RunWith(HostTestRunner.class)
public class BookContentTest {
    /**
     * The activity under test, set by launch and read by every helper; relaunching replaces it.
     */
    private MainActivity main;

    /**
     * The login blocks until the stub answers, so each test starts with sign-in finished before
     * the app launches.
     */
    @Before
    public void setUp() {
        AppHost.backend();
        new WOWAuthRestClient(RuntimeEnvironment.getApplication())
                .authenticateUser("parent@example.com", "wowparent1").blockingAwait();
    }

    /**
     * Calling backend() again resets the backend property to the shared stub, undoing any test
     * that pointed it elsewhere.
     */
    @After
    public void restoreBackend() {
        AppHost.backend();
    }

    /** Starts the app signed in and waits for the books grid. */
    private MainActivity launch() {
        // The cast assumes the signed-in launch settles on MainActivity after AppHost follows the
        // activities it starts.
        main = (MainActivity) AppHost.launch();
        RecyclerView books = main.findViewById(R.id.booksPickerRecyclerView);
        // The stub serves three books; waiting for the full count keeps a tap from landing on a
        // half-filled grid.
        AppHost.waitFor("books", () -> books.getAdapter() != null && books.getAdapter().getItemCount() == 3);
        return main;
    }

    /** Taps the book at this place of the grid (Red, Blue, Green by position). */
    private void tapBook(int position) {
        RecyclerView books = main.findViewById(R.id.booksPickerRecyclerView);
        // Precondition: the book at this position is already laid out, because
        // findViewHolderForAdapterPosition returns null otherwise.
        books.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.internalBookView).performClick();
    }

    private RecyclerView unitList() {
        return main.findViewById(R.id.unitListView);
    }

    private RecyclerView learnGrid() {
        return main.findViewById(R.id.videosGridViewLearn);
    }

    private RecyclerView playAllGrid() {
        return main.findViewById(R.id.videosGridViewPlayAll);
    }

    /**
     * The cast fails if the view with this id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * A count alone is not enough: the list must also be visible and have laid out at least one
     * child before its cells are read.
     */
    private void waitForRows(RecyclerView list, int count) {
        AppHost.waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
    }

    /**
     * Scrolling first makes RecyclerView lay out the row, and the wait gives the looper time to
     * bind it before the view is returned.
     */
    private View cell(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.waitFor("cell " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads every cell in adapter order, scrolling to each one, and trims the title so label
     * padding does not affect the comparisons.
     */
    private List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) cell(grid, i).findViewById(R.id.videoCellTitleLabel)).getText().toString().trim());
        }
        return titles;
    }

    /**
     * Holds one child view per unit of the open book.
     */
    private ViewGroup unitsTab() {
        return main.findViewById(R.id.learnUnitsContentLinearLayout);
    }

    /**
     * Opens the first book and checks the unit list, which splits units into parts, against the
     * units tab, which has one button per unit.
     */
    @Test
    public void learnPageLoadsTheBooksUnitsAndParts() {
        launch();
        tapBook(0);
        waitForRows(unitList(), 5);
        // Checks that the units request reached the stub and was answered with 200.
        assertTrue(AppHost.backend().saw("GET", "/api/books/1/units", 200));
        // units 101 and 103 have two parts each, 102 none (it stands as one part)
        assertEquals("RED BOOK UNIT 1 PART 1", ((TextView) cell(unitList(), 0).findViewById(R.id.unitCellLabel)).getText().toString());
        // Five rows come from three units: 101 gives rows 0 and 1, 102 gives row 2, and 103 gives
        // rows 3 and 4. Row 2 is therefore unit 2 with no part suffix.
        assertEquals("RED BOOK UNIT 2", ((TextView) cell(unitList(), 2).findViewById(R.id.unitCellLabel)).getText().toString());
        // the units tab: three units, the third is locked
        assertEquals(3, unitsTab().getChildCount());
        assertTrue(unitsTab().getChildAt(0).isEnabled());
        assertFalse(unitsTab().getChildAt(2).isEnabled());
        // A locked unit is disabled, so it cannot be tapped, and it is drawn at 60% opacity.
        assertEquals(0.6f, unitsTab().getChildAt(2).getAlpha(), 0.01f);
        // the first available unit is selected (drawn tilted)
        assertEquals(-20f, unitsTab().getChildAt(0).getRotation(), 0.01f);
        assertEquals(0f, unitsTab().getChildAt(1).getRotation(), 0.01f);
        // With no unit opened yet, the section title is just the book's title.
        assertEquals("Red Book", text(R.id.learnSectionTitle));
    }

    /**
     * Seeds the local cache before launch, so the grid can be checked for merging the downloaded
     * state into the videos fetched from the backend.
     */
    @Test
    public void aCentredPartOpensItsVideosWithTheCachedStateMerged() {
        // a cached, downloaded copy of video 1002 (unit 1, part 1)
        Context app = RuntimeEnvironment.getApplication();
        CacheHelper cache = new CacheHelper(app);
        // Fetches unit 101's videos directly through the REST client; the second one in the
        // response is the song with id 1002.
        WOWApiModel.Video song = new WOWVideosRestClient(app).getUnitVideos(101).blockingFirst().get(1);
        assertEquals(Integer.valueOf(1002), song.getVideoId());
        // The cache writes run on the io scheduler and block until done, so the row exists before
        // the app reads it.
        cache.saveVideo(cache.buildVideo(null, song, "Red Book")).subscribeOn(Schedulers.io()).blockingFirst();
        Completable.fromAction(() -> cache.notifyVideoFileDownloaded("1002", new Date(), 7967))
                .subscribeOn(Schedulers.io()).blockingAwait();
        launch();
        tapBook(0);
        waitForRows(unitList(), 5);
        // Row 0 can be clicked straight away because the first row is the centred one once loading
        // ends.
        cell(unitList(), 0).performClick();
        // part 1 of unit 1: its story and song and the intro bound to no part, sorted by position and type
        waitForRows(learnGrid(), 3);
        assertTrue(AppHost.backend().saw("GET", "/api/units/101/videos", 200));
        // Titles are read after scrolling each cell into place, so this is the adapter's order,
        // not only what happens to be on screen.
        assertEquals("[Intro, Story 2, Song]", titles(learnGrid()).toString());
        // The song is cached as downloaded, so it shows the play-downloaded control; the intro is
        // not cached and shows the plain play control.
        assertEquals(View.VISIBLE, cell(learnGrid(), 2).findViewById(R.id.videoCellPlayDownloadedButtonContainer).getVisibility());
        assertEquals(View.VISIBLE, cell(learnGrid(), 0).findViewById(R.id.videoCellPlayButtonContainer).getVisibility());
        assertEquals("Red Book: unit 1", text(R.id.learnSectionTitle));
        assertEquals(View.VISIBLE, main.findViewById(R.id.learnUnitPartsTabView).getVisibility());
        // tapping a video plays the whole list from there
        cell(learnGrid(), 1).findViewById(R.id.videoCellPlayButton).performClick();
        // The player is started for a result, which is how the grid later learns which video
        // playback ended on.
        Intent player = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // All three videos are passed with the tapped index 1, so the player can go on past the
        // tapped video.
        assertEquals(3, ((List<?>) player.getSerializableExtra("INTENT_EXTRA_ID_VIDEOS_LIST")).size());
        assertEquals(1, player.getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", -1));

        // the section's back button returns to the unit list
        main.findViewById(R.id.unitButtonBackLearn).performClick();
        AppHost.waitFor("unit list", () -> main.findViewById(R.id.unitTableContentView).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, learnGrid().getVisibility());
        assertEquals("Red Book", text(R.id.learnSectionTitle));
    }

    /** The row nearest the list's centre, found as the app's snap helper finds it. */
    private static int centredRow(RecyclerView list) {
        View snap = new LinearSnapHelper().findSnapView(list.getLayoutManager());
        return snap == null ? -1 : list.getChildAdapterPosition(snap);
    }

    /**
     * Checks the two-step tap on the unit list, and that the centred row drives the selection in
     * the units tab.
     */
    @Test
    public void aRowThatIsNotCentredScrollsToTheCentreBeforeItOpens() {
        launch();
        tapBook(0);
        waitForRows(unitList(), 5);
        RecyclerView list = unitList();
        // Waits for the snap to settle on row 0, so the tap below starts from a known centre.
        AppHost.waitFor("first row centred", () -> centredRow(list) == 0);
        // the first tap on unit 2's row (laid out below the centre) only scrolls it to the centre
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppHost.waitFor("row 2 centred", () -> centredRow(list) == 2 && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        // Extra looper time shows that the row stays centred and the grid stays hidden, rather
        // than opening once the scroll ends.
        AppHost.run(Duration.ofMillis(500));
        assertEquals(2, centredRow(list));
        assertEquals(View.INVISIBLE, learnGrid().getVisibility());
        // the app recorded the new centre: unit 2 is selected in the units tab
        assertEquals(-20f, unitsTab().getChildAt(1).getRotation(), 0.01f);
        assertEquals(0f, unitsTab().getChildAt(0).getRotation(), 0.01f);
        // the next tap opens its videos
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Unit 2 has no parts, so its single row opens its two videos directly.
        waitForRows(learnGrid(), 2);
        assertTrue(AppHost.backend().saw("GET", "/api/units/102/videos", 200));
        assertEquals("Red Book: unit 2", text(R.id.learnSectionTitle));
    }

    /**
     * The candy button toggles the list between the book's units and its bonus units, each loaded
     * from its own endpoint.
     */
    @Test
    public void candyButtonSwitchesToTheBonusUnitsAndBack() {
        launch();
        tapBook(0);
        waitForRows(unitList(), 5);
        main.findViewById(R.id.learnMaggiesCandyButton).performClick();
        waitForRows(unitList(), 2);
        assertTrue(AppHost.backend().saw("GET", "/api/books/1/bonus-units", 200));
        assertEquals("BONUS UNIT 1", ((TextView) cell(unitList(), 0).findViewById(R.id.unitCellLabel)).getText().toString());
        assertEquals("Red Book: bonus", text(R.id.learnSectionTitle));
        main.findViewById(R.id.learnMaggiesCandyButton).performClick();
        waitForRows(unitList(), 5);
        assertEquals("Red Book", text(R.id.learnSectionTitle));
    }

    private void openPlayAll() {
        main.findViewById(R.id.playAllButtonLearn).performClick();
    }

    /**
     * Checks that the index the player hands back scrolls the Play All grid to that video.
     */
    @Test
    public void theIndexThePlayerReturnsIsScrolledTo() {
        launch();
        tapBook(0);
        waitForRows(unitList(), 5);
        openPlayAll();
        waitForRows(playAllGrid(), 11);
        // Tapping cell 4 sends all 11 videos with index 4, and the item at 4 is video 1004, so
        // grid position and list index match.
        cell(playAllGrid(), 4).findViewById(R.id.videoCellPlayButton).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        List<?> list = (List<?>) started.intent.getSerializableExtra("INTENT_EXTRA_ID_VIDEOS_LIST");
        assertEquals(11, list.size());
        assertEquals(4, started.intent.getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", -1));
        assertEquals("1004", ((VideoItem) list.get(4)).getId());
        GridLayoutManager layout = (GridLayoutManager) playAllGrid().getLayoutManager();
        // Scrolling to the top first makes sure cell 10 is not fully visible, so the final wait
        // proves that the result caused the scroll.
        playAllGrid().scrollToPosition(0);
        AppHost.run(Duration.ofMillis(200));
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < 10);
        // the player comes back having played on to the last video
        Shadows.shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", 10));
        // The result carries index 10, the last of the 11 videos, and the grid must bring it
        // completely into view.
        AppHost.waitFor("last video shown", () -> layout.findLastCompletelyVisibleItemPosition() == 10);
    }

    /**
     * Covers the full Play All order, a filter saved in preferences, and its restoration on a
     * fresh launch.
     */
    @Test
    public void playAllShowsEveryVideoSortedAndKeepsItsFilters() {
        launch();
        tapBook(0);
        waitForRows(unitList(), 5);
        openPlayAll();
        waitForRows(playAllGrid(), 11);
        assertTrue(AppHost.backend().saw("GET", "/api/books/1/videos", 200));
        assertEquals("Red Book: all videos", text(R.id.playAllSectionTitle));
        // Eleven videos: units 1 to 3 in unit order with the two bonus videos last, and within a
        // unit the intro before stories before songs. This matches the key order ContentSorter
        // produces.
        assertEquals("[Intro (U1), Story (U1), Story 2 (U1), Song (U1), Song 2 (U1), Story 2 (U2), Song (U2), "
                + "Story 2 (U3), Song (U3), Bonus 1, Bonus 2]", titles(playAllGrid()).toString());
        // the stories toggle hides the stories, and the filter is saved
        main.findViewById(R.id.filterButtonStoriesPlayAll).performClick();
        // Four stories leave the list, so 11 rows become 7.
        waitForRows(playAllGrid(), 7);
        assertFalse(titles(playAllGrid()).toString().contains("Story"));
        // The saved set names the hidden types, here only story.
        assertEquals(Collections.singleton("story"), new PreferenceStore(main).getStringSet(R.string.SharedPrefsLastFilterPlayAllKey));

        // started again, the app reopens the book on Play All with the saved filter
        main = (MainActivity) AppHost.launch();
        // Relaunching reopens Play All directly; the saved filter has taken effect once the grid
        // holds seven items again.
        AppHost.waitFor("play all again", () -> playAllGrid() != null && playAllGrid().getAdapter() != null
                && playAllGrid().getAdapter().getItemCount() == 7);
        // A button that is off means its type is hidden.
        assertFalse(((BounceScaleOnClickToggleButton) main.findViewById(R.id.filterButtonStoriesPlayAll)).getOn());
        assertTrue(((BounceScaleOnClickToggleButton) main.findViewById(R.id.filterButtonSongsPlayAll)).getOn());
        // songs (with the intro) and bonus hidden too: nothing left, the no-videos view shows
        main.findViewById(R.id.filterButtonSongsPlayAll).performClick();
        // Hiding songs removes the intro and four songs, five of the seven, which leaves the two
        // bonus videos.
        waitForRows(playAllGrid(), 2);
        main.findViewById(R.id.filterButtonBonusPlayAll).performClick();
        View noVideos = main.findViewById(R.id.noContentViewPlayAll);
        AppHost.waitFor("no videos", () -> noVideos.getVisibility() == View.VISIBLE);
        assertEquals("There are no videos here.", ((TextView) noVideos.findViewById(R.id.noContentLabel)).getText().toString());
        // The grid is made invisible, not gone, while the no-videos view shows.
        assertEquals(View.INVISIBLE, playAllGrid().getVisibility());
        // the books button leads back to the books
        main.findViewById(R.id.homeButtonPlayAll).performClick();
        // The books container becoming visible shows that the Play All page was left.
        AppHost.waitFor("books", () -> main.findViewById(R.id.mainFragmentContainer).getVisibility() == View.VISIBLE);
    }

    /**
     * Points the backend at a port nothing listens on so the book's first load fails, then
     * restores the stub and retries.
     */
    @Test
    public void networkErrorOffersRetryThenTheRetryView() throws Exception {
        launch();
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves
        // that port with no listener.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("wow.backend.url", "http://localhost:" + unused.getLocalPort() + "/");
        }
        tapBook(0);
        DialogFragment dialog = waitForDialog();
        assertEquals("Could not load", ((TextView) dialog.getView().findViewById(R.id.dialogTitle)).getText().toString());
        // The loading view stays up behind the error dialog.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadingViewLearn).getVisibility());
        // retry while the network is still down: the dialog comes again; cancel shows the retry view
        dialog.getView().findViewById(R.id.dialogOKButton).performClick();
        // The first dialog must be gone before the next wait, or that wait would find the same
        // dialog again.
        AppHost.waitFor("dialog gone", () -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        waitForDialog().getView().findViewById(R.id.dialogCancelButton).performClick();
        View retryView = main.findViewById(R.id.learnRetryView);
        AppHost.waitFor("retry view", () -> retryView.getVisibility() == View.VISIBLE);
        // Restores the property to the working stub so the retry succeeds.
        AppHost.backend();
        retryView.findViewById(R.id.retryButton).performClick();
        waitForRows(unitList(), 5);
        assertEquals(View.INVISIBLE, retryView.getVisibility());
    }

    /**
     * Loads a book once, goes offline, and opens it again. The Play All grid must keep its 11
     * videos, and no stream error may go unhandled.
     */
    @Test
    public void aBookOpenedAgainWhileOfflineKeepsItsVideos() throws Exception {
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add); // where an error no stream handles would end the app
        try {
            launch();
            tapBook(0);
            waitForRows(unitList(), 5);
            openPlayAll();
            waitForRows(playAllGrid(), 11);
            main.findViewById(R.id.homeButtonPlayAll).performClick();
            AppHost.waitFor("books", () -> main.findViewById(R.id.mainFragmentContainer).getVisibility() == View.VISIBLE);
            try (ServerSocket unused = new ServerSocket(0)) {
                System.setProperty("wow.backend.url", "http://localhost:" + unused.getLocalPort() + "/");
            }
            tapBook(0);
            // Two seconds give the failed requests time to come back before the checks.
            AppHost.run(Duration.ofSeconds(2));
            assertEquals(Collections.emptyList(), unhandled);
            assertEquals(11, playAllGrid().getAdapter().getItemCount());
        } finally {
            // Removes the collecting handler so later tests get RxJava's default error handling.
            RxJavaPlugins.reset();
        }
    }

    /**
     * Polls until the fragment tagged PlainDialogTag exists, has a view and shows its dialog, then
     * returns it; both error tests find their dialog this way.
     */
    private DialogFragment waitForDialog() {
        AppHost.waitFor("error dialog", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("PlainDialogTag");
            return f != null && f.getView() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PlainDialogTag");
    }

    @Test
    public void anUnauthorisedAnswerSignsOut() throws Exception {
        launch();
        // a backend that knows no token answers 401
        StubBackend stranger = StubBackend.start();
        try {
            // With the app pointed at the second stub, its next request carries a token that stub
            // never issued.
            System.setProperty("wow.backend.url", stranger.getBaseUrl());
            tapBook(0);
            // Signing out finishes MainActivity and starts IntroActivity, which is checked below
            // through the shadow's started intents.
            AppHost.waitFor("signed out", () -> main.isFinishing());
            assertFalse(new WOWAuthRestClient(main).isAuthenticated());
            assertEquals(IntroActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stops the extra stub so its port does not outlive the test.
            stranger.stop();
        }
    }

    /**
     * The third book has two unit rows and no bonus units, so the candy button leads to the empty
     * state.
     */
    @Test
    public void aBookWithoutBonusUnitsShowsTheNoUnitsLabel() {
        launch();
        tapBook(2);
        waitForRows(unitList(), 2);
        main.findViewById(R.id.learnMaggiesCandyButton).performClick();
        View noContent = main.findViewById(R.id.noContentViewLearn);
        AppHost.waitFor("no units", () -> noContent.getVisibility() == View.VISIBLE);
        assertEquals("This book has no units yet.", ((TextView) noContent.findViewById(R.id.noContentLabel)).getText().toString());
    }

    /**
     * Compares the second book, whose subscription has lapsed, with the first, a current one: only
     * the lapsed book's videos lose the download control.
     */
    @Test
    public void aLapsedBookStillOpensItsDemoContentWithoutDownloads() {
        // downloads are allowed on this device (a storage limit is set) ...
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_storage_limit", "-1").commit();
        launch();
        tapBook(1);
        waitForRows(unitList(), 3);
        // The demo overlay on the book icon marks the lapsed book.
        assertEquals(View.VISIBLE, main.findViewById(R.id.learnTopBarBookIconDemoOverlay).getVisibility());
        cell(unitList(), 0).performClick();
        waitForRows(learnGrid(), 1);
        assertTrue(AppHost.backend().saw("GET", "/api/units/201/videos", 200));
        assertEquals(View.VISIBLE, cell(learnGrid(), 0).findViewById(R.id.videoCellPlayButtonContainer).getVisibility());
        // ... but not for a book whose subscription lapsed
        assertEquals(View.INVISIBLE, cell(learnGrid(), 0).findViewById(R.id.videoCellDownloadButtonContainer).getVisibility());

        // Goes back to the books grid to open the first book for comparison.
        main.findViewById(R.id.homeButtonLearn).performClick();
        tapBook(0);
        waitForRows(unitList(), 5);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.learnTopBarBookIconDemoOverlay).getVisibility());
        cell(unitList(), 0).performClick();
        waitForRows(learnGrid(), 3);
        // Under the same storage setting, the current book's first video does offer a download.
        assertEquals(View.VISIBLE, cell(learnGrid(), 0).findViewById(R.id.videoCellDownloadButtonContainer).getVisibility());
    }
}
