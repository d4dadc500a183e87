/*
 * Drives the signed-in main screen end to end. signIn authenticates against the stub backend
 * before each test, and tests then launch through AppHost and poll view state with AppHost.waitFor
 * instead of expecting loads to finish at once. The helpers find grid cells, read a cell's
 * subscription state from which label is visible, fire the swipe-refresh listener directly, fetch
 * dialogs by their shared tag, and pass the settings guard by tapping the digits it was given. The
 * tests cover the book grid and its cache, icons and colours, refresh and fetch errors, sign-out
 * on a rejected token, navigation and the back key, settings, and which screen a later start
 * restores.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.nortazo.wowvideoapp.activities.IntroActivity;
import com.nortazo.wowvideoapp.activities.MainActivity;
import com.nortazo.wowvideoapp.adapters.BookListAdapter;
import com.nortazo.wowvideoapp.binding.BookViewBinding;
import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CachedBookRepository;
import com.nortazo.wowvideoapp.data.BookRepository;
import com.nortazo.wowvideoapp.dialogs.MessageDialogFragment;
import com.nortazo.wowvideoapp.dialogs.PendingAction;
import com.nortazo.wowvideoapp.dialogs.AlertDialogFragment;
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient;
import com.nortazo.wowvideoapp.learn.SettingsFragment;
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore;
import com.nortazo.wowvideoapp.views.other.BookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/** Issue 5: the main screen as the app starts it signed in: books, refresh, errors, navigation, settings, restore. */
@RunWith(HostTestRunner.class)
public class MainScreenTest {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000 = 86,400,000), used to place subscription dates
     * one day before and after the current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context app;

    /**
     * Runs before every test. blockingAwait holds the test until sign-in completes, so the
     * launches below start signed in.
     */
    @Before
    public void signIn() {
        AppHost.backend();
        // Application context, used to build the repositories, preference store and REST clients
        // outside any activity.
        app = RuntimeEnvironment.getApplication();
        new WOWAuthRestClient(app).authenticateUser("parent@example.com", "wowparent1").blockingAwait();
    }

    /**
     * Fails at once with the shown activity in the message if the signed-in start did not land on
     * MainActivity. It then waits for exactly three books, the count every grid test here relies
     * on.
     */
    private static MainActivity startMain() {
        Activity shown = AppHost.launch();
        assertTrue(shown.toString(), shown instanceof MainActivity);
        RecyclerView books = shown.findViewById(R.id.booksPickerRecyclerView);
        // The adapter is null until the first load binds it, so it is null-checked before the
        // count is read.
        AppHost.waitFor("books", () -> books.getAdapter() != null && books.getAdapter().getItemCount() == 3);
        return (MainActivity) shown;
    }

    /**
     * findViewHolderForAdapterPosition returns null until the recycler has laid out that position,
     * so the helper polls for it before casting to the adapter's holder type.
     */
    private static BookView bookAt(Activity main, int position) {
        RecyclerView books = main.findViewById(R.id.booksPickerRecyclerView);
        AppHost.waitFor("book cell " + position, () -> books.findViewHolderForAdapterPosition(position) != null);
        return ((BookListAdapter.BookViewHolder) books.findViewHolderForAdapterPosition(position)).getItemBinding().bookView;
    }

    /**
     * The checks run in order: a visible subscription-info container means "valid" even if the
     * expired label is also visible, then a visible expired label means "expired", and anything
     * else counts as "demo".
     */
    private static String stateOf(BookView view) {
        BookViewBinding b = view.getBinding();
        if (b.bookViewSubInfoContainer.getVisibility() == View.VISIBLE) return "valid";
        return b.bookViewExpiredLabel.getVisibility() == View.VISIBLE ? "expired" : "demo";
    }

    /**
     * Requires full alpha as well as VISIBLE, so a view that is still fading in or out does not
     * count as shown.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE && a.findViewById(id).getAlpha() == 1f;
    }

    /**
     * A real drag is not simulated. The listener is read from the library's private mListener
     * field by reflection, and getDeclaredField throws NoSuchFieldException if that field is
     * renamed.
     */
    private static void swipeDown(Activity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.booksSwipeRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The indicator is switched on first, as after a completed pull, so the later wait for
        // isRefreshing to turn false shows that the app ended the refresh.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Every dialog here uses the same tag, so the wait is on the fragment's type and not just its
     * presence. An earlier dialog of another kind under the tag does not satisfy it.
     */
    private static <T extends Fragment> T dialog(MainActivity main, Class<T> type) {
        AppHost.waitFor(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag("PlainDialogTag")));
        return type.cast(main.getSupportFragmentManager().findFragmentByTag("PlainDialogTag"));
    }

    /**
     * The settings button first shows a PendingAction guard. Its arguments carry the digit
     * sequence, and each digit's button is found by a view tag equal to the digit's string form.
     */
    private static void openSettings(MainActivity main) {
        main.findViewById(R.id.settingsButton).performClick();
        PendingAction guard = dialog(main, PendingAction.class);
        for (int digit : guard.requireArguments().getIntArray("NumberSequenceKey")) {
            guard.requireView().findViewWithTag(Integer.toString(digit)).performClick();
        }
        // Waits for both the settings fragment and its top bar, since the fragment can be added
        // before the top bar finishes showing.
        AppHost.waitFor("settings", () -> main.getSupportFragmentManager().findFragmentByTag("FragmentSettingsId") != null
                && shown(main, R.id.topBarSettingsLayout));
    }

    /**
     * Waits for both the content pager and the Learn top bar, so callers can read the content
     * screen at once.
     */
    private static void openBook(MainActivity main, int position) {
        bookAt(main, position).performClick();
        AppHost.waitFor("content pages", () -> shown(main, R.id.contentViewPager) && shown(main, R.id.topBarLearnLayout));
    }

    /**
     * Sends a full down/up pair as a hardware back press would, then runs half a second of the
     * host clock so fragment and screen transitions can settle before the caller checks.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.run(java.time.Duration.ofMillis(500));
    }

    /**
     * The three books of the signed-in account are expected in position order with one of each
     * subscription state.
     */
    @Test
    public void booksShowInPositionOrderWithTitleAndSubscriptionStateAndAreCached() {
        MainActivity main = startMain();
        String[] titles = {"Red Book", "Blue Book", "Green Book"};
        String[] states = {"valid", "expired", "demo"};
        for (int i = 0; i < 3; i++) {
            BookView view = bookAt(main, i);
            assertEquals(titles[i], view.getBinding().bookViewTitleCentered.getText().toString());
            assertEquals(titles[i], states[i], stateOf(view));
        }
        // Only the prefix is compared, so any text after the date is ignored.
        assertTrue(bookAt(main, 0).getBinding().bookViewSubscribedDate.getText().toString().startsWith("Available until Dec 31, 2099"));
        assertTrue(bookAt(main, 1).getBinding().bookViewExpiredLabel.getText().toString().startsWith("Expired Jun 30, 2020"));
        // The cache query is subscribed on the IO scheduler and blockingGet waits for its single
        // result. After the grid loads, the cache is expected to hold all three books.
        List<Book> cached = new CachedBookRepository(app).observeCachedBooks().subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(3, cached.size());
    }

    @Test
    public void bookIconIsLoadedFromItsLinkAndTheCellShowsTheBookColour() {
        // The call log is cleared before launching so that the icon request found below belongs to
        // this launch.
        AppHost.backend().clearCalls();
        MainActivity main = startMain();
        BookView red = bookAt(main, 0);
        ImageView icon = red.getBinding().bookViewIcon;
        // The icon loads asynchronously, so the test waits until the image view holds a
        // BitmapDrawable.
        AppHost.waitFor("book icon", () -> icon.getDrawable() instanceof BitmapDrawable);
        // Each logged call reads as method, path and status. Only the path prefix for book 1's
        // picture and a trailing 200 are checked, and the whole log is the failure message.
        assertTrue(AppHost.backend().calls().toString(), AppHost.backend().calls().stream()
                .anyMatch(call -> call.startsWith("GET /files/pictures/book-1-") && call.endsWith(" 200")));
        // the backend names the colour "Red": the tile takes the red selector, red when pressed
        red.setPressed(true);
        // With the cell pressed, the state-list background's getCurrent returns the pressed item,
        // whose fill colour is compared.
        GradientDrawable tile = (GradientDrawable) red.getBinding().bookView.getBackground().getCurrent();
        assertEquals(Color.parseColor("#E53935"), tile.getColor().getDefaultColor());
        // Robolectric's shadow reports which resource the background was inflated from, so the
        // colour-specific selector can be checked directly.
        assertEquals(R.drawable.book_item_selector_red, shadowOf(red.getBinding().bookView.getBackground()).getCreatedFromResId());

        // the cell recycled for a book whose icon is still loading, then for one whose link is no URL:
        // the placeholder shows and stays, as the earlier load is dropped
        RecyclerView grid = main.findViewById(R.id.booksPickerRecyclerView);
        // The live holder at position 0 is reused with a separate adapter to mimic the grid
        // recycling a cell.
        BookListAdapter.BookViewHolder holder = (BookListAdapter.BookViewHolder) grid.findViewHolderForAdapterPosition(0);
        // A query suffix is appended to a real icon link so that the first rebind starts a fresh
        // load that is still running when the cell is bound again.
        String link = new CachedBookRepository(app).observeCachedBooks().subscribeOn(Schedulers.io()).blockingGet().get(0).getIconUri();
        BookListAdapter adapter = new BookListAdapter(Arrays.asList(new Book(16, link + "?recycled", "Loading", null, 1, "red"),
                new Book(15, "not a link", "No Icon", null, 1, "blue")));
        // Binding position 0 then position 1 in a row: the "Loading" book's request is still in
        // flight when the cell switches to a book whose link cannot be loaded.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Two seconds of host clock give the dropped load time to finish. The asserts then show
        // that its result did not replace the placeholder or the blue selector.
        AppHost.run(java.time.Duration.ofSeconds(2));
        BookView noIcon = holder.getItemBinding().bookView;
        assertEquals(R.drawable.book_placeholder, shadowOf(noIcon.getBinding().bookViewIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.book_item_selector_blue, shadowOf(noIcon.getBinding().bookView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void swipeDownLoadsTheBooksAgain() throws Exception {
        MainActivity main = startMain();
        // The call log is cleared after the initial load so that only the refresh's request can
        // satisfy the wait below.
        AppHost.backend().clearCalls();
        swipeDown(main);
        AppHost.waitFor("reload", () -> AppHost.backend().saw("GET", "/api/books", 200));
        SwipeRefreshLayout swipe = main.findViewById(R.id.booksSwipeRefresh);
        AppHost.waitFor("refresh ends", () -> !swipe.isRefreshing());
    }

    @Test
    public void unreachableBackendShowsFetchErrorDialogThenRetryViewAndRetryLoads() throws Exception {
        // Binding port 0 gets a free port from the OS. The socket then closes, leaving nothing
        // listening there, so connections to that port are refused.
        int unused;
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        // The launch below is expected to use this backend URL, so its books request fails and the
        // fetch-error dialog appears.
        System.setProperty("wow.backend.url", "http://localhost:" + unused + "/");
        MainActivity main;
        try {
            main = (MainActivity) AppHost.launch();
            MessageDialogFragment error = dialog(main, MessageDialogFragment.class);
            View dialogView = error.requireView();
            assertEquals("Retry", ((TextView) dialogView.findViewById(R.id.dialogOption2Button)).getText().toString());
            assertEquals("Go to downloads", ((TextView) dialogView.findViewById(R.id.dialogOption3Button)).getText().toString());
            // Cancelling the error dialog leaves the grid area showing the retry view instead of
            // an empty grid.
            dialogView.findViewById(R.id.dialogCancelButton).performClick();
            AppHost.waitFor("retry view", () -> main.findViewById(R.id.booksRetryView).getVisibility() == View.VISIBLE);
            // still unreachable: the retry fails again, and the dialog's third option opens the downloads
            main.findViewById(R.id.retryButton).performClick();
            // The backend is still unreachable, so the retry raises the error dialog again. Its
            // third option then switches to the downloads screen.
            dialog(main, MessageDialogFragment.class).requireView().findViewById(R.id.dialogOption3Button).performClick();
            AppHost.waitFor("downloads", () -> shown(main, R.id.topBarDownloadsLayout));
            main.findViewById(R.id.homeButtonDownloads).performClick();
            AppHost.waitFor("books again", () -> shown(main, R.id.topBarBooksLayout));
        } finally {
            // Sits in finally so it runs whether or not the steps above pass. The retry after the
            // block expects the books request to succeed again.
            AppHost.backend();
        }
        // Cleared so that the 200 asserted below comes from this retry and not from an earlier
        // request.
        AppHost.backend().clearCalls();
        main.findViewById(R.id.retryButton).performClick();
        RecyclerView books = main.findViewById(R.id.booksPickerRecyclerView);
        AppHost.waitFor("books after retry", () -> books.getAdapter() != null && books.getAdapter().getItemCount() == 3);
        assertTrue(AppHost.backend().saw("GET", "/api/books", 200));
    }

    @Test
    public void anAccountWithoutBooksShowsTheNoBooksLabel() {
        // Signs in again as a second account, replacing the sign-in from signIn. This account is
        // expected to have no books.
        new WOWAuthRestClient(app).authenticateUser("teacher@example.com", "wowteacher2").blockingAwait();
        Activity main = AppHost.launch();
        View noBooks = main.findViewById(R.id.noContentViewBooks);
        AppHost.waitFor("no-books label", () -> noBooks.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_books_label_text),
                ((TextView) noBooks.findViewById(R.id.noContentLabel)).getText().toString());
        // A successful 200 confirms that the label reflects an empty book list and not a failed
        // request.
        assertTrue(AppHost.backend().saw("GET", "/api/books", 200));
    }

    @Test
    public void rejectedTokenSignsOutToTheIntro() throws Exception {
        MainActivity main = startMain();
        PreferenceStore prefs = new PreferenceStore(app);
        // The encrypted token is removed and a plain token the backend rejects is stored, so the
        // refresh below is answered with 401.
        prefs.remove(R.string.SharedPrefsEncryptedTokenKey);
        prefs.putString(R.string.SharedPrefsTokenKey, "no-longer-valid");
        swipeDown(main);
        AppHost.waitFor("401", () -> AppHost.backend().saw("GET", "/api/books", 401));
        // The app is expected to start the intro, finish the main activity and drop authentication
        // in response to the 401.
        Activity shown = AppHost.follow(main);
        assertTrue(shown.toString(), shown instanceof IntroActivity);
        assertTrue(main.isFinishing());
        assertFalse(new WOWAuthRestClient(app).isAuthenticated());
    }

    @Test
    public void tappingABookRecordsItAndOpensTheContentPagesWithItsHeader() {
        MainActivity main = startMain();
        openBook(main, 2);
        // Position 2 is the third book, whose id is expected to be 3, and the tap is also recorded
        // as having entered the content screen.
        assertEquals(Integer.valueOf(3), new BookRepository(app).getLastSelectedBookId());
        assertTrue(new PreferenceStore(app).getBoolean(R.string.SharedPrefsWasOnContentScreenKey));
        // the demo book carries the demo overlay; the section label is for single sections only
        assertEquals(View.VISIBLE, main.findViewById(R.id.learnTopBarBookIconDemoOverlay).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.learnTopBarBookIconProgressBar).getVisibility());
        // A newly opened book starts on its first page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.contentViewPager)).getCurrentItem());
        main.findViewById(R.id.homeButtonLearn).performClick();
        AppHost.waitFor("books again", () -> shown(main, R.id.mainFragmentContainer) && shown(main, R.id.topBarBooksLayout));
        openBook(main, 0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.learnTopBarBookIconDemoOverlay).getVisibility());
    }

    @Test
    public void topBarButtonsAndTheBackKeyOrder() {
        MainActivity main = startMain();
        // The downloads screen counts as ready only once both the used-space and limit labels have
        // text.
        main.findViewById(R.id.downloadsButton).performClick();
        TextView taken = main.findViewById(R.id.downloadsTakenSpaceLabel);
        TextView limit = main.findViewById(R.id.downloadsLimitLabel);
        AppHost.waitFor("downloads", () -> shown(main, R.id.topBarDownloadsLayout)
                && taken.getText().length() > 0 && limit.getText().length() > 0);
        // Home hides the downloads fragment instead of removing it, so the same fragment stays in
        // the manager after leaving.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("FragmentDownloadsId").isHidden());
        main.findViewById(R.id.homeButtonDownloads).performClick();
        AppHost.waitFor("books", () -> shown(main, R.id.topBarBooksLayout));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FragmentDownloadsId").isHidden());

        openSettings(main);
        main.findViewById(R.id.homeButtonSettings).performClick();
        AppHost.waitFor("books", () -> shown(main, R.id.topBarBooksLayout));

        openSettings(main);
        // Back from settings and back from downloads each return to the books grid. Back from a
        // book's content returns to the main container without finishing, and only back on the
        // grid finishes the activity.
        back(main);
        AppHost.waitFor("books after back", () -> shown(main, R.id.topBarBooksLayout));
        main.findViewById(R.id.downloadsButton).performClick();
        back(main);
        AppHost.waitFor("books after back", () -> shown(main, R.id.topBarBooksLayout));
        openBook(main, 0);
        back(main);
        AppHost.waitFor("content left", () -> shown(main, R.id.mainFragmentContainer));
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowLimitEasyDownloadsUserAndSignOut() {
        MainActivity main = startMain();
        openSettings(main);
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("FragmentSettingsId");
        ListPreference limit = settings.findPreference("pref_storage_limit");
        CheckBoxPreference easy = settings.findPreference("pref_easy_downloads");
        Preference logout = settings.findPreference("pref_logout");
        // Seven storage-limit entries with a default of "0". Easy downloads stay disabled while
        // the limit is "0" and become enabled for any other value tried here, such as "500".
        assertEquals(7, limit.getEntries().length);
        assertEquals("0", limit.getValue());
        assertFalse(easy.isEnabled());
        limit.setValue("500");
        assertTrue(easy.isEnabled());
        limit.setValue("0");
        assertFalse(easy.isEnabled());
        assertEquals("Signed in as parent@example.com", logout.getSummary().toString());

        // Sign-out asks for confirmation first. OK leads to the intro.
        logout.performClick();
        AlertDialogFragment confirm = dialog(main, AlertDialogFragment.class);
        confirm.requireView().findViewById(R.id.dialogOKButton).performClick();
        Activity shown = AppHost.follow(main);
        assertTrue(shown.toString(), shown instanceof IntroActivity);
        PreferenceStore prefs = new PreferenceStore(app);
        // Each key is checked on its own, with its resource string as the assertion message, so a
        // failure names the preference that survived sign-out.
        for (int key : new int[]{R.string.SharedPrefsTokenKey, R.string.SharedPrefsEncryptedTokenKey,
                R.string.SharedPrefsCurrentUsernameKey, R.string.SharedPrefsLastSelectedBookKey,
                R.string.SharedPrefsLastMainScreenKey, R.string.SharedPrefsWasOnContentScreenKey}) {
            assertFalse(app.getString(key), prefs.contains(key));
        }
        // With no sign-in left, a fresh launch goes straight to the intro.
        assertTrue(AppHost.launch() instanceof IntroActivity);
    }

    @Test
    public void nextStartReopensTheLastBookOnItsLastPage() {
        MainActivity first = startMain();
        openBook(first, 0);
        // Play all moves the content pager to its second page. Finishing right after checks that
        // this page is remembered across starts.
        first.findViewById(R.id.playAllButtonLearn).performClick();
        AppHost.waitFor("play all", () -> shown(first, R.id.topBarPlayAllLayout));
        first.finish();

        MainActivity next = (MainActivity) AppHost.launch();
        AppHost.waitFor("book reopened", () -> shown(next, R.id.contentViewPager) && shown(next, R.id.topBarPlayAllLayout));
        // Index 1 is the play-all page that was showing when the first activity finished.
        assertEquals(1, ((ViewPager) next.findViewById(R.id.contentViewPager)).getCurrentItem());
    }

    @Test
    public void nextStartReopensDownloadsButNeverSettings() {
        MainActivity first = startMain();
        first.findViewById(R.id.downloadsButton).performClick();
        // Finishing on downloads makes the next start reopen downloads.
        first.finish();
        MainActivity second = (MainActivity) AppHost.launch();
        AppHost.waitFor("downloads reopened", () -> shown(second, R.id.topBarDownloadsLayout));

        second.findViewById(R.id.homeButtonDownloads).performClick();
        // Settings were the last screen shown before finishing, yet the next start is expected to
        // show books and never create the settings fragment.
        openSettings(second);
        second.finish();
        MainActivity third = (MainActivity) AppHost.launch();
        AppHost.waitFor("books, not settings", () -> shown(third, R.id.topBarBooksLayout));
        assertNull(third.getSupportFragmentManager().findFragmentByTag("FragmentSettingsId"));
    }

    @Test
    public void startFromADownloadNotificationOpensDownloads() {
        // A launcher intent carrying the download-notification extra, as a tap on a download
        // notification would deliver it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.nortazo.wowvideoapp").putExtra("ExoDownloadNotification", "");
        Activity shown = AppHost.launch(launcher);
        assertTrue(shown.toString(), shown instanceof MainActivity);
        AppHost.waitFor("downloads", () -> shown(shown, R.id.topBarDownloadsLayout));
        // Downloads are also stored as the last main screen, recorded under the downloads
        // fragment's tag.
        assertEquals("FragmentDownloadsId", new PreferenceStore(app).getString(R.string.SharedPrefsLastMainScreenKey));
    }

    /** The grid's state of a book from its subscription date against the device's date. */
    @Test
    public void subscriptionStateForPastTodayFutureAndNoDate() {
        // Dates are the string form of epoch milliseconds relative to now. A date one day back is
        // expired, and both now and one day ahead are valid, so a date still within the current
        // day counts as valid. A null date means demo.
        long now = System.currentTimeMillis();
        List<Book> books = Arrays.asList(
                new Book(11, null, "Past", String.valueOf(now - DAY), 1, "red"),
                new Book(12, null, "Today", String.valueOf(now), 2, "red"),
                new Book(13, null, "Future", String.valueOf(now + DAY), 3, "red"),
                new Book(14, null, "None", null, 4, "red"));
        // The adapter is used without a RecyclerView. Holders are created against a throwaway
        // FrameLayout parent, with view type 0.
        BookListAdapter adapter = new BookListAdapter(books);
        FrameLayout parent = new FrameLayout(app);
        String[] states = new String[4];
        for (int i = 0; i < 4; i++) {
            // A fresh holder per book, so no state from one binding carries into the next.
            BookListAdapter.BookViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            states[i] = stateOf(holder.getItemBinding().bookView);
        }
        assertEquals(Arrays.asList("expired", "valid", "valid", "demo"), Arrays.asList(states));
        // a tile recycled from the lapsed book to a valid one is no longer drawn selected
        BookListAdapter.BookViewHolder recycled = adapter.onCreateViewHolder(parent, 0);
        // Binding the expired book (index 0) marks the tile selected. Rebinding the same holder to
        // the future-dated book (index 2) must clear that flag.
        adapter.onBindViewHolder(recycled, 0);
        assertTrue(recycled.getItemBinding().bookView.isSelected());
        adapter.onBindViewHolder(recycled, 2);
        assertFalse(recycled.getItemBinding().bookView.isSelected());
    }
}
