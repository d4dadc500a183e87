/*
 * Checks, under HostTestRunner, how the app starts: the manifest must name WOWVideoApplication and
 * make SplashActivity the launcher, and a launch must end on IntroActivity when signed out and on
 * MainActivity, with its book list filled from the backend, when signed in.
 */
package com.nortazo.wowvideoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.wowvideoapp.activities.IntroActivity;
import com.nortazo.wowvideoapp.activities.MainActivity;
import com.nortazo.wowvideoapp.activities.SplashActivity;
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Job 1, the start: the manifest's Application and launcher, and where the launcher leads. */
@RunWith(HostTestRunner.class)
public class StartTest {

    @Test
    public void manifestGivesTheApplicationAndTheLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WOWVideoApplication);
        // setPackage limits the match to this app's own launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.nortazo.wowvideoapp");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void signedOutStartLeadsToTheIntro() {
        AppHost.backend();
        Activity shown = AppHost.launch();
        // The activity's toString is the failure message, so a failing run names the screen that
        // did appear.
        assertTrue(shown.toString(), shown instanceof IntroActivity);
    }

    @Test
    public void signedInStartLeadsToTheMainScreenWithTheBooks() {
        AppHost.backend();
        // blockingAwait holds the test until the sign-in finishes, so the launch below starts
        // signed in.
        new WOWAuthRestClient(RuntimeEnvironment.getApplication())
                .authenticateUser("parent@example.com", "wowparent1").blockingAwait();
        Activity shown = AppHost.launch();
        assertTrue(shown.toString(), shown instanceof MainActivity);
        RecyclerView books = shown.findViewById(R.id.booksPickerRecyclerView);
        // The list is filled after the launch returns, so the test waits until the adapter holds
        // exactly three books.
        AppHost.waitFor("books", () -> books.getAdapter() != null && books.getAdapter().getItemCount() == 3);
        assertTrue(AppHost.backend().saw("GET", "/api/books", 200));
    }
}
