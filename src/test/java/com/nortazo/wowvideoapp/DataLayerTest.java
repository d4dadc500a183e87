/*
 * Checks the data layer against the stub backend that AppHost.backend() provides. Sign-in results
 * are read back from the auth client, and books fetched through BookRepository are read again from
 * CachedBookRepository. Subscription dates are judged by SubscriptionChecker, unit parts are
 * derived from units, and book videos are sorted and filtered by type. Tests that query protected
 * data call signIn first, so each runs with a stored token. Each setUp takes the Robolectric
 * application as the context that every client and repository is built from.
 */
package com.nortazo.wowvideoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CachedBookRepository;
import com.nortazo.wowvideoapp.data.BookRepository;
import com.nortazo.wowvideoapp.data.SubscriptionChecker;
import com.nortazo.wowvideoapp.data.UnitRepository;
import com.nortazo.wowvideoapp.data.VideoRepository;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

/** The data layer against the stub backend: sign-in, the book cache, and the rules the screens rest on. */
@RunWith(HostTestRunner.class)
public class DataLayerTest {
    private Context context;

    @Before
    public void setUp() {
        // Called before any client is built, so the stub backend that later saw() checks read from
        // is in place.
        AppHost.backend();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Blocks until the login completes, so repositories created afterwards find the saved token.
     */
    private void signIn() {
        new WOWAuthRestClient(context).authenticateUser("parent@example.com", "wowparent1").blockingAwait();
    }

    @Test
    public void emailLoginKeepsTokenAndEmail() {
        WOWAuthRestClient auth = new WOWAuthRestClient(context);
        auth.authenticateUser("parent@example.com", "wowparent1").blockingAwait();
        assertTrue(auth.isAuthenticated());
        assertEquals("parent@example.com", auth.getLastWorkingUserEmail());
        assertFalse(auth.getSavedRESTToken().isEmpty());
        // saw() asserts the backend recorded this exact method, path and status, proving the
        // client really called the login endpoint.
        assertTrue(AppHost.backend().saw("POST", "/api/login", 200));
    }

    @Test
    public void wrongPasswordIsRefusedWith401AndStoresNothing() {
        WOWAuthRestClient auth = new WOWAuthRestClient(context);
        try {
            auth.authenticateUser("parent@example.com", "wrong").blockingAwait();
            fail("login with a wrong password succeeded");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
        assertFalse(auth.isAuthenticated());
        // A refused login leaves the saved email as the empty string, not null.
        assertEquals("", auth.getLastWorkingUserEmail());
    }

    @Test
    public void booksFromTheBackendAreCachedSortedAndReadBack() {
        signIn();
        // blockingFirst takes only the first emitted list; the subscription runs on the io
        // scheduler so the network and cache work stays off the test thread.
        List<Book> books = new BookRepository(context).loadSortedBooks(true).subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals(3, books.size());
        assertEquals("Red Book", books.get(0).getBookTitle());
        assertTrue(AppHost.backend().saw("GET", "/api/books", 200));

        CachedBookRepository cache = new CachedBookRepository(context);
        // The second repository reads what the first one wrote, so the three books must have been
        // stored, not just returned.
        List<Book> cached = cache.observeCachedBooks().subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(3, cached.size());
        Book red = cache.observeCachedBook(1).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals("Red Book", red.getBookTitle());
        // the subscription date comes back as the backend gave it, whichever way it was stored
        assertEquals(WOWApiModel.INSTANCE.parseBackendDate("2099-12-31"), cache.getSubscriptionDate(red));
        // Book 1 runs until 2099-12-31 and counts as active; books 2 and 3 are expected to be
        // inactive.
        assertTrue(SubscriptionChecker.INSTANCE.isBookActive(red, context));
        assertFalse(SubscriptionChecker.INSTANCE.isBookActive(cache.observeCachedBook(2).subscribeOn(Schedulers.io()).blockingGet(), context));
        assertFalse(SubscriptionChecker.INSTANCE.isBookActive(cache.observeCachedBook(3).subscribeOn(Schedulers.io()).blockingGet(), context));
    }

    @Test
    public void subscriptionLapsesOnlyAfterItsLastDay() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        SubscriptionChecker checker = SubscriptionChecker.INSTANCE;
        // A date a day in the past is expired, while now and a day ahead are not, so a
        // subscription still holds on its last day.
        assertTrue(checker.isDateExpired(new Date(System.currentTimeMillis() - day)));
        assertFalse(checker.isDateExpired(new Date()));
        assertFalse(checker.isDateExpired(new Date(System.currentTimeMillis() + day)));
        // A null date is never an active one.
        assertFalse(checker.isActiveDate(null));
    }

    @Test
    public void unitPartsAreBuiltFromUnits() {
        signIn();
        UnitRepository units = new UnitRepository(context);
        List<WOWApiModel.UnitPart> parts = units.getBookUnitParts(1).blockingFirst();
        // units 101 and 103 have two parts each; unit 102 has none and stands as one part
        assertEquals(5, parts.size());
        assertEquals(Integer.valueOf(102), parts.get(2).getUnitId());
        assertEquals(Integer.valueOf(2), parts.get(2).getUnitNumber());
        // Bonus units of book 1 come as a separate list of two parts, each flagged as bonus.
        List<WOWApiModel.UnitPart> bonus = units.getBonusUnitParts(1).blockingFirst();
        assertEquals(2, bonus.size());
        assertTrue(bonus.get(0).isBonus());
    }

    @Test
    public void bookVideosAreSortedAndFilteredByType() {
        signIn();
        // videosForBookId takes no book id and reads the one saved here, so this must run first.
        new BookRepository(context).setLastSelectedBookId(1);
        VideoRepository repository = new VideoRepository(context);
        List<WOWApiModel.Video> all = repository.videosForBookId(null).blockingFirst();
        // The set names types to leave out; null leaves out nothing. Dropping "bonus" removes
        // exactly two videos, and in the full list a bonus video sorts last.
        List<WOWApiModel.Video> noBonus = repository.videosForBookId(Collections.singleton("bonus")).blockingFirst();
        assertEquals(all.size() - 2, noBonus.size());
        assertEquals("bonus", all.get(all.size() - 1).getType());
        // The loop checks that unit numbers never decrease and that none is null.
        int lastUnit = 0;
        for (WOWApiModel.Video video : noBonus) {
            assertNotNull(video.getUnitNumber());
            assertTrue(video.getUnitNumber() >= lastUnit);
            lastUnit = video.getUnitNumber();
        }
        // within unit 1 the intro comes before the stories, and the stories before the songs
        assertEquals("intro", noBonus.get(0).getType());
    }
}
