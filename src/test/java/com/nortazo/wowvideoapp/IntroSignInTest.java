/*
 * Robolectric tests that drive the intro screen as a user would: they launch the app through
 * AppHost, tap views, let time pass, and then read the dialogs, started intents and backend calls
 * that follow. The private helpers at the bottom build on each other. intro() launches the app,
 * openGuard taps log-in to show the parental guard, openForm answers the guard to reveal the
 * sign-in form, and tapGoogle or tapApple start a provider's flow from that form. find and alert
 * first apply pending fragment transactions, so a check made right after a click sees the dialog
 * that click added or removed.
 */
package com.nortazo.wowvideoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.nortazo.wowvideoapp.activities.IntroActivity;
import com.nortazo.wowvideoapp.activities.MainActivity;
import com.nortazo.wowvideoapp.activities.PlayerActivity;
import com.nortazo.wowvideoapp.adapters.HlsVideoItem;
import com.nortazo.wowvideoapp.binding.SignInViewBinding;
import com.nortazo.wowvideoapp.dialogs.PendingAction;
import com.nortazo.wowvideoapp.dialogs.AlertDialogFragment;
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient;
import com.nortazo.wowvideoapp.views.other.SignInView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: the intro screen's jobs (intro, watch it now, learn more, parental guard) and every way to sign in. */
@RunWith(HostTestRunner.class)
public class IntroSignInTest {
    /**
     * The current sandbox's Application, used for strings, the package manager and the fresh
     * WOWAuthRestClient instances that read back sign-in state.
     */
    private Application app;

    @Before
    public void setUp() {
        // AppHost.backend() is called before the application is read, then again to clear its
        // recorded calls, so each test's saw(...) checks only see requests made during that test.
        AppHost.backend();
        app = RuntimeEnvironment.getApplication();
        AppHost.backend().clearCalls();
    }

    @Test
    public void introFallsRaisesBalloonsPlaysJingleAndBouncesThePromptUntilPaused() {
        // Every MediaPlayer the screen creates reports its shadow here, which lets the test count
        // players and inspect the jingle's state; the listener is set before the activity is built
        // so the first player is caught.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        assertEquals(1, players.size());
        // After 1.5 s the single player must have had a data source and reached END, meaning it
        // played through and was released, while the falling layout has moved down (positive
        // translation).
        AppHost.run(Duration.ofMillis(1500));
        assertNotNull(players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // played to its end, released
        assertTrue(intro.findViewById(R.id.fallingSteveRelativeLayout).getTranslationY() > 0);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.laughingSteve).getVisibility());
        AppHost.run(Duration.ofSeconds(3));
        // A negative translation means the balloon layout has risen above its start.
        assertTrue(intro.findViewById(R.id.blueBalloonRelativeLayout).getTranslationY() < 0);
        assertTrue("prompt bounces", promptBounces(intro, Duration.ofMillis(3500)));
        controller.pause();
        // Seven seconds while paused is twice the 3.5 s window that showed a bounce, so a bounce
        // that kept running would be caught.
        assertFalse("no bounce while paused", promptBounces(intro, Duration.ofSeconds(7)));
        controller.resume();
        assertTrue("bounces again", promptBounces(intro, Duration.ofMillis(3500)));
    }

    @Test
    public void watchItNowOpensThePlayerWithTheIntroVideoAlone() {
        IntroActivity intro = intro();
        // Watch it now must start the player with a one-item list holding only the intro link, and
        // the played index must be 0 (the -1 default would show the extra was missing).
        intro.findViewById(R.id.mainPlayIntroButton).performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        List<?> videos = (List<?>) started.getSerializableExtra("INTENT_EXTRA_ID_VIDEOS_LIST");
        assertEquals(1, videos.size());
        assertEquals(app.getString(R.string.intro_video_link), ((HlsVideoItem) videos.get(0)).getHlsUri());
        assertEquals(0, started.getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", -1));
    }

    @Test
    public void learnMoreOpensTheLinkOrTellsNothingCanOpenIt() {
        // With activity checking on, starting an intent that nothing resolves fails as on a
        // device, so the first Learn more tap has to take the alert path.
        shadowOf(app).checkActivities(true); // as a device: nothing to open a link unless an app says so
        IntroActivity intro = intro();
        SignInViewBinding form = openForm(intro);
        form.signInLearnMoreButton.performClick();
        idle();
        assertEquals(app.getString(R.string.open_link_failed_text), alert(intro));

        // A browser activity with a VIEW/DEFAULT filter for the http scheme makes the learn-more
        // link resolvable; this only matches while that link uses http.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        form.signInLearnMoreButton.performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(app.getString(R.string.link_wow_learn_more)), started.getData());
    }

    /**
     * The phone-sized portrait qualifiers are in force for the 26° arm rotation checked below.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void parentalGuardOpensTheFormWithTheLastEmail() {
        // A real sign-in against the backend followed by invalidating the token leaves the app
        // signed out but still holding the last working email, which the form should prefill.
        WOWAuthRestClient auth = new WOWAuthRestClient(app);
        auth.authenticateUser("parent@example.com", "wowparent1").blockingAwait();
        auth.invalidateUserToken(); // signed out, the last working email kept
        IntroActivity intro = intro();
        SignInViewBinding form = openForm(intro);
        // After openForm the guard fragment must be gone, the form visible, and the log-in button
        // hidden.
        assertNull(find(intro, PendingAction.class));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.introSignInView).getVisibility());
        assertEquals("parent@example.com", form.emailField.getText().toString());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.mainLogInButton).getVisibility());
        assertEquals("a phone's arm", 26f, intro.findViewById(R.id.stevePointingArmTop).getRotation(), 0.01f);
        assertFalse("no bounce once the form is open", promptBounces(intro, Duration.ofSeconds(7)));
    }

    @Test
    public void parentalGuardWrongDigitFailsAndBackCloses() {
        IntroActivity intro = intro();
        PendingAction guard = openGuard(intro);
        // Takes the first digit d the guard asks for and taps d % 9 + 1, which never equals d for
        // any digit 0–9: 3 gives 4, and 9 gives 1.
        int wrong = guard.getArguments().getIntArray("NumberSequenceKey")[0] % 9 + 1;
        guard.requireView().findViewWithTag(Integer.toString(wrong)).performClick();
        idle();
        assertNull(find(intro, PendingAction.class));
        assertEquals(app.getString(R.string.parental_guard_failure_text), alert(intro));
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.introSignInView).getVisibility());

        // The failure alert is dismissed before the guard reopens, so the null alert checked after
        // Back means Back itself showed none.
        find(intro, AlertDialogFragment.class).dismiss();
        guard = openGuard(intro);
        guard.requireView().findViewById(R.id.parentalGuardBackButton).performClick();
        idle();
        assertNull(find(intro, PendingAction.class));
        assertNull(alert(intro));
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.introSignInView).getVisibility());
    }

    @Test
    public void emailSignInOpensTheMainScreen() {
        IntroActivity intro = intro();
        SignInViewBinding form = openForm(intro);
        form.emailField.setText("parent@example.com");
        form.passwordField.setText("wowparent1");
        // Right after the tap, before any reply, the other buttons are disabled and Go reads
        // signing_in; follow then has to land on MainActivity, the login call must have returned
        // 200, and the email is kept as the current username.
        form.signInGoButton.performClick();
        assertFalse(form.fbLoginButton.isEnabled());
        assertEquals(app.getString(R.string.signing_in), form.signInGoButton.getText().toString());
        assertTrue(AppHost.follow(intro) instanceof MainActivity);
        assertTrue(AppHost.backend().saw("POST", "/api/login", 200));
        assertEquals("parent@example.com", new WOWAuthRestClient(app).getCurrentUsername());
    }

    @Test
    public void emailSignInRefusedOrUnreachableShowsItsAlertAndGivesTheButtonsBack() throws Exception {
        IntroActivity intro = intro();
        SignInViewBinding form = openForm(intro);
        form.emailField.setText("parent@example.com");
        form.passwordField.setText("wrong");
        form.signInGoButton.performClick();
        // The refusal comes from the backend, so the test waits until an alert shows instead of
        // idling for a fixed time.
        AppHost.waitFor("refusal", () -> alert(intro) != null);
        assertEquals(app.getString(R.string.login_failed_message_invalid_credentials), alert(intro));
        assertButtonsBack(form);
        assertEquals(app.getString(R.string.sign_in_go), form.signInGoButton.getText().toString());
        assertTrue(AppHost.backend().saw("POST", "/api/login", 401));
        find(intro, AlertDialogFragment.class).dismiss();

        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there, so pointing wow.backend.url at it makes the next sign-in fail to
        // connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("wow.backend.url", "http://localhost:" + closedPort + "/");
        try {
            form.signInGoButton.performClick();
            AppHost.waitFor("connect failure", () -> alert(intro) != null);
        } finally {
            // AppHost.backend() sits in finally so it runs even when the wait for the connect
            // failure throws.
            AppHost.backend();
        }
        assertEquals(app.getString(R.string.login_failed_text), alert(intro));
        assertButtonsBack(form);
        // Neither failure may leave the client authenticated.
        assertFalse(new WOWAuthRestClient(app).isAuthenticated());
    }

    @Test
    public void facebookSignInSendsTheTokenAndKeepsTheProfileName() {
        IntroActivity intro = intro();
        openForm(intro).fbLoginButton.performClick();
        assertTrue(AppHost.follow(intro) instanceof MainActivity);
        assertTrue(AppHost.backend().saw("POST", "/api/login/facebook", 200));
        // After a successful Facebook login the profile name that LoginManager supplies becomes
        // the current username.
        assertEquals(LoginManager.STAND_IN_USER_NAME, new WOWAuthRestClient(app).getCurrentUsername());
    }

    @Test
    public void facebookCancelAndErrorGiveTheButtonsBackAndAnEmptyFormIsSentAsItIs() {
        IntroActivity intro = intro();
        SignInViewBinding form = openForm(intro);
        // setNextOutcome decides how the next Facebook tap ends; CANCEL must re-enable the
        // buttons, restore the button text and show no alert.
        LoginManager.getInstance().setNextOutcome(LoginManager.StandInOutcome.CANCEL);
        form.fbLoginButton.performClick();
        idle();
        assertButtonsBack(form);
        assertEquals(app.getString(R.string.sign_in_fb), form.fbLoginButton.getText().toString());
        assertNull(alert(intro));

        LoginManager.getInstance().setNextOutcome(LoginManager.StandInOutcome.ERROR);
        form.fbLoginButton.performClick();
        idle();
        assertButtonsBack(form);
        assertEquals(app.getString(R.string.check_connection_or_try_later), alert(intro));
        // An ERROR outcome shows the connection alert and must not reach a successful Facebook
        // login call.
        assertFalse(AppHost.backend().saw("POST", "/api/login/facebook", 200));
        find(intro, AlertDialogFragment.class).dismiss();

        // the buttons came back with the fields still empty: Go sends them as they are
        assertEquals("", form.passwordField.getText().toString());
        // The form does no local check of empty fields, so Go sends them and the backend's 401
        // produces the invalid-credentials alert.
        form.signInGoButton.performClick();
        AppHost.waitFor("refusal", () -> alert(intro) != null);
        assertTrue(AppHost.backend().saw("POST", "/api/login", 401));
        assertEquals(app.getString(R.string.login_failed_message_invalid_credentials), alert(intro));
    }

    @Test
    public void googleSignInSendsTheIdTokenFromTheReturnedResult() {
        IntroActivity intro = intro();
        ShadowActivity.IntentForResult request = tapGoogle(intro);
        // The result is delivered for the exact intent that tapGoogle captured, carrying the id
        // token the app must forward to the Google login endpoint.
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-id-token"));
        assertTrue(AppHost.follow(intro) instanceof MainActivity);
        assertTrue(AppHost.backend().saw("POST", "/api/login/google", 200));
    }

    @Test
    public void googleCancelledShowsNothingOtherErrorsAlert() {
        IntroActivity intro = intro();
        SignInViewBinding form = openForm(intro);
        ShadowActivity.IntentForResult request = tapGoogle(intro);
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 16));
        idle();
        assertNull(alert(intro));
        assertFalse("status 16 restores nothing", form.googleSignInButton.isEnabled());

        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7));
        idle();
        // Status 7 instead shows login_failed_text, re-enables every button and restores the
        // Google button's text.
        assertEquals(app.getString(R.string.login_failed_text), alert(intro));
        assertButtonsBack(form);
        assertEquals(app.getString(R.string.sign_in_google), form.googleSignInButton.getText().toString());
    }

    @Test
    public void appleRedirectWithCodeAndStateSignsIn() {
        IntroActivity intro = intro();
        WebView page = tapApple(intro, openForm(intro));
        // The authorize URL loaded in the dialog's web view carries the redirect_uri and client_id
        // the app configures, plus a state that the redirect must echo back.
        Uri authorize = Uri.parse(shadowOf(page).getLastLoadedUrl());
        String redirect = app.getString(R.string.link_apple_sign_in_redirect_uri);
        assertEquals(redirect, authorize.getQueryParameter("redirect_uri"));
        assertEquals("YOUR_APPLE_SERVICE_ID", authorize.getQueryParameter("client_id"));
        // Returning the same state with a code completes the flow, which must post to the Apple
        // login endpoint and open the main screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                redirect + "?code=apple-code&state=" + authorize.getQueryParameter("state"));
        assertTrue(AppHost.follow(intro) instanceof MainActivity);
        assertTrue(AppHost.backend().saw("POST", "/api/login/apple", 200));
    }

    @Test
    public void appleWrongStateFailsAndClosingCancels() {
        IntroActivity intro = intro();
        SignInViewBinding form = openForm(intro);
        WebView page = tapApple(intro, form);
        // A state of "another" does not match the one sent, so the flow fails with the connection
        // alert and the buttons come back.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                app.getString(R.string.link_apple_sign_in_redirect_uri) + "?code=apple-code&state=another");
        idle();
        assertEquals(app.getString(R.string.check_connection_or_try_later), alert(intro));
        assertButtonsBack(form);
        find(intro, AlertDialogFragment.class).dismiss();

        tapApple(intro, form);
        // Back on the dialog cancels the Apple flow quietly: no alert, buttons enabled.
        find(intro, DialogFragment.class).getDialog().onBackPressed();
        idle();
        assertNull(alert(intro));
        assertButtonsBack(form);
        tapApple(intro, form);
        shadowOf(intro).clickMenuItem(android.R.id.home); // the dialog's up button
        idle();
        // After the up button the Apple dialog must be gone, and across all three endings no
        // successful Apple login may have been recorded.
        assertNull(find(intro, DialogFragment.class));
        assertButtonsBack(form);
        assertFalse(AppHost.backend().saw("POST", "/api/login/apple", 200));
    }

    @Test
    public void appleDialogKeepsItsPageWhenTheScreenIsRecreated() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        WebView shown = tapApple(controller.get(), openForm(controller.get()));
        String page = shown.getUrl();
        shadowOf(shown).pushEntryToHistory(page); // the device's web view keeps the page it opened
        // recreate destroys and rebuilds the activity; the dialog fragment is restored, and its
        // rebuilt web view must show the same URL as before.
        controller.recreate();
        DialogFragment dialog = find(controller.get(), DialogFragment.class);
        assertEquals(page, ((WebView) dialog.requireView().findViewById(R.id.signInWithAppleWebView)).getUrl());
    }

    @Test
    public void afterSigningInANewStartGoesToTheMainScreen() {
        IntroActivity intro = intro();
        ShadowActivity.IntentForResult request = tapGoogle(intro);
        // An OK result with an empty intent still has to reach the main screen here; afterwards a
        // fresh launch must skip the intro and open MainActivity directly.
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(AppHost.follow(intro) instanceof MainActivity);
        assertTrue(AppHost.launch() instanceof MainActivity);
    }

    // --- the screen as a user sees it ---

    private IntroActivity intro() {
        // Putting the shown activity's string in the message names whatever opened instead of the
        // intro.
        Activity shown = AppHost.launch();
        assertTrue(shown.toString(), shown instanceof IntroActivity);
        return (IntroActivity) shown;
    }

    private PendingAction openGuard(IntroActivity intro) {
        intro.findViewById(R.id.mainLogInButton).performClick();
        idle();
        PendingAction guard = find(intro, PendingAction.class);
        assertNotNull("parental guard shown", guard);
        return guard;
    }

    /** Taps the log-in button and the three digits the guard names, in order. */
    private SignInViewBinding openForm(IntroActivity intro) {
        PendingAction guard = openGuard(intro);
        // The guard's digits are tapped in the order its NumberSequenceKey argument lists them,
        // each found by the view tagged with that digit's text.
        for (int digit : guard.getArguments().getIntArray("NumberSequenceKey")) {
            guard.requireView().findViewWithTag(Integer.toString(digit)).performClick();
        }
        // One second lets the form finish appearing before its binding is read.
        AppHost.run(Duration.ofSeconds(1));
        return ((SignInView) intro.findViewById(R.id.introSignInView)).getBinding();
    }

    private ShadowActivity.IntentForResult tapGoogle(IntroActivity intro) {
        openForm(intro).googleSignInButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        // Request code 10 and the sign-in action are checked as they stand. Popping the same
        // intent from the plain started-activity queue keeps later getNextStartedActivity checks
        // from finding it.
        assertEquals(10, request.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.getAction());
        assertEquals(request.intent, shadowOf(intro).getNextStartedActivity());
        return request;
    }

    private WebView tapApple(IntroActivity intro, SignInViewBinding form) {
        form.appleSignInButton.performClick();
        // The click is followed by idling so the dialog fragment is added; the Google button must
        // already be disabled, and the dialog is matched by its class name from the
        // sign-in-with-Apple library.
        idle();
        assertFalse(form.googleSignInButton.isEnabled());
        DialogFragment dialog = find(intro, DialogFragment.class);
        assertEquals("com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleDialogFragment", dialog.getClass().getName());
        return dialog.requireView().findViewById(R.id.signInWithAppleWebView);
    }

    private static void assertButtonsBack(SignInViewBinding form) {
        // All six form buttons must be enabled again, including Learn more and Cancel.
        for (View button : new View[]{form.fbLoginButton, form.googleSignInButton, form.appleSignInButton,
                form.signInGoButton, form.signInLearnMoreButton, form.signInCancelButton}) {
            assertTrue(button.isEnabled());
        }
    }

    /** The message of the alert showing, or null. */
    private static String alert(IntroActivity intro) {
        AlertDialogFragment alert = find(intro, AlertDialogFragment.class);
        // Reads the text of the alert's dialogText view, or returns null when no alert fragment is
        // shown.
        return alert == null ? null : ((TextView) alert.requireView().findViewById(R.id.dialogText)).getText().toString();
    }

    private static <T extends Fragment> T find(IntroActivity intro, Class<T> type) {
        // Pending commits from the click are applied first. Fragments that are not added or are
        // being removed, such as a just-dismissed dialog, are skipped, so the first live match of
        // the type is returned.
        intro.getSupportFragmentManager().executePendingTransactions();
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Whether the play prompt rises (by more than a pixel) in the frames drawn while the screen runs. */
    private static boolean promptBounces(Activity intro, Duration duration) {
        View prompt = intro.findViewById(R.id.mainPlayIntroButton);
        // A one-element array lets the pre-draw listener record the lowest (most raised)
        // translation seen in any frame drawn during the run.
        float[] lowest = {prompt.getTranslationY()};
        ViewTreeObserver.OnPreDrawListener frame = () -> {
            lowest[0] = Math.min(lowest[0], prompt.getTranslationY());
            return true;
        };
        prompt.getViewTreeObserver().addOnPreDrawListener(frame);
        AppHost.run(duration);
        prompt.getViewTreeObserver().removeOnPreDrawListener(frame);
        // The prompt bounces if some frame was more than 1 px above where it ends. Ending at 0
        // with a low of -12 gives true, while a low of -0.5 gives false, and a prompt that never
        // moved also gives false.
        return lowest[0] < prompt.getTranslationY() - 1f;
    }

    private static void idle() {
        // AppHost.run covers 300 ms, then the main looper is idled so anything it posted is run
        // before the test checks the screen.
        AppHost.run(Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
