/*
 * Logs a user in against the backend by email and password, Facebook, Apple or Google, and keeps
 * the returned REST token in preferences, encrypted with ContextCipher when possible and in plain
 * form otherwise. Each login method calls the unauthenticated API service and returns a
 * Completable that fails when the response carries no token. Only when that Completable is
 * subscribed does it write the token and, for some providers, the username and email. Other REST
 * clients check isAuthenticated and then read the token through getSavedRESTToken, while
 * invalidateUserToken clears the token keys and the username.
 */
package com.nortazo.wowvideoapp.download.backendapi;

import android.content.Context;

import com.facebook.Profile;
import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.crypto.ContextCipher;
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore;

import io.reactivex.Completable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

public final class WOWAuthRestClient extends WOWRestClient {
    /**
     * The same id is passed to both encrypt and decrypt, so both calls must keep using this one
     * value.
     */
    private final String tokenEncryptId = "TokenEncryptId";
    private final String noTokenException = "No token in response";

    /**
     * Both helpers are built on first access and then reused by every later call on this instance,
     * so a client that never touches preferences builds neither.
     */
    private final Lazy<PreferenceStore> sharedPrefsManager = LazyKt.lazy(() -> new PreferenceStore(getContext()));
    private final Lazy<ContextCipher> stringEncryptor = LazyKt.lazy(() -> new ContextCipher(getContext()));

    public WOWAuthRestClient(Context pContext) {
        super(pContext);
    }

    private PreferenceStore getSharedPrefsManager() {
        return sharedPrefsManager.getValue();
    }

    private ContextCipher getStringEncryptor() {
        return stringEncryptor.getValue();
    }

    /**
     * This only checks that a token key is present locally; it does not ask the server whether the
     * token is still accepted.
     */
    public final boolean isAuthenticated() {
        return hasRESTToken();
    }

    public final String getCurrentUsername() {
        return getSharedPrefsManager().getString(R.string.SharedPrefsCurrentUsernameKey);
    }

    public final String getLastWorkingUserEmail() {
        return getSharedPrefsManager().getString(R.string.SharedPrefsEmailKey);
    }

    /**
     * The encrypted key is preferred. A non-empty value is decrypted, and if decryption throws or
     * the value is empty, the plain key is read instead. For example, after a save whose
     * encryption failed, the encrypted key has been removed, so the plain token is returned.
     */
    public final String getSavedRESTToken() {
        String encryptedToken = getSharedPrefsManager().getString(R.string.SharedPrefsEncryptedTokenKey);
        if (encryptedToken.length() > 0) {
            try {
                return getStringEncryptor().decrypt(encryptedToken, tokenEncryptId);
            } catch (Exception decryptException) {
                return getSharedPrefsManager().getString(R.string.SharedPrefsTokenKey);
            }
        } else {
            return getSharedPrefsManager().getString(R.string.SharedPrefsTokenKey);
        }
    }

    /**
     * Only one of the two keys is written per save. A plain save also removes the encrypted key,
     * which reads prefer, so a stale encrypted token cannot outlive a new login.
     */
    private void saveRESTToken(String token) {
        try {
            String encryptedToken = getStringEncryptor().encrypt(token, tokenEncryptId);
            getSharedPrefsManager().putString(R.string.SharedPrefsEncryptedTokenKey, encryptedToken);
        } catch (Exception encryptException) {
            // Keep the token unencrypted when encryption is not possible
            getSharedPrefsManager().putString(R.string.SharedPrefsTokenKey, token);
            getSharedPrefsManager().remove(R.string.SharedPrefsEncryptedTokenKey);
        }

    }

    /**
     * Both keys are removed because a token may sit under either one; afterwards hasRESTToken
     * returns false.
     */
    private void eraseRESTToken() {
        getSharedPrefsManager().remove(R.string.SharedPrefsEncryptedTokenKey);
        getSharedPrefsManager().remove(R.string.SharedPrefsTokenKey);
    }

    private void saveLastWorkingEmail(String validEmail) {
        getSharedPrefsManager().putString(R.string.SharedPrefsEmailKey, validEmail);
    }

    private void saveCurrentUsername(String currentUsername) {
        getSharedPrefsManager().putString(R.string.SharedPrefsCurrentUsernameKey, currentUsername);
    }

    private void eraseCurrentUsername() {
        getSharedPrefsManager().remove(R.string.SharedPrefsCurrentUsernameKey);
    }

    /**
     * This is true when either key exists, even if the encrypted value would later fail to decrypt
     * and fall back to the plain key.
     */
    private boolean hasRESTToken() {
        return getSharedPrefsManager().contains(R.string.SharedPrefsEncryptedTokenKey) || getSharedPrefsManager().contains(R.string.SharedPrefsTokenKey);
    }

    /**
     * Nothing is stored until the returned Completable is subscribed; the stores then run in the deferred
     * callable, after the login response arrives.
     */
    public final Completable authenticateUser(String email, String password) {
        return WOWApiServiceInstance.INSTANCE.getWOWApiServiceUnauth(getContext())
                .login(new WOWApiModel.Credentials(email, password))
                .flatMapCompletable(loginResponse -> {
                    // A null token makes this lambda throw, which flatMapCompletable turns into an
                    // error on the returned Completable, so nothing is saved.
                    String token = loginResponse.getToken();
                    if (token != null) {
                        return Completable.fromCallable(() -> {
                            saveRESTToken(token);
                            // The email is stored both as the last working email and as the
                            // current username.
                            saveLastWorkingEmail(email);
                            saveCurrentUsername(email);
                            return Unit.INSTANCE;
                        });
                    } else {
                        throw new Exception(noTokenException);
                    }
                });
    }

    public final Completable authenticateUserWithFb(String fbId, String fbToken) {
        return WOWApiServiceInstance.INSTANCE.getWOWApiServiceUnauth(getContext())
                .loginFb(new WOWApiModel.CredentialsFb(fbId, fbToken))
                .flatMapCompletable(loginResponse -> {
                    String token = loginResponse.getToken();
                    if (token != null) {
                        return Completable.fromCallable(() -> {
                            saveRESTToken(token);
                            // The username comes from the Facebook SDK's current profile. When
                            // there is no profile or it has no name, the username key keeps
                            // whatever value it held before.
                            Profile currentProfile = Profile.Companion.getCurrentProfile();
                            if (currentProfile != null && currentProfile.getName() != null) {
                                saveCurrentUsername(currentProfile.getName());
                            }
                            return Unit.INSTANCE;
                        });
                    } else {
                        throw new Exception(noTokenException);
                    }
                });
    }

    public final Completable authenticateUserWithApple(String appleToken) {
        return WOWApiServiceInstance.INSTANCE.getWOWApiServiceUnauth(getContext())
                .loginApple(new WOWApiModel.CredentialsApple(appleToken))
                .flatMapCompletable(loginResponse -> {
                    String token = loginResponse.getToken();
                    if (token != null) {
                        // Apple and Google logins store only the token and leave any saved
                        // username and email untouched.
                        return Completable.fromCallable(() -> {
                            saveRESTToken(token);
                            return Unit.INSTANCE;
                        });
                    } else {
                        throw new Exception(noTokenException);
                    }
                });
    }

    public final Completable authenticateUserWithGoogle(String googleToken) {
        return WOWApiServiceInstance.INSTANCE.getWOWApiServiceUnauth(getContext())
                .loginGoogle(new WOWApiModel.CredentialsGoogle(googleToken))
                .flatMapCompletable(loginResponse -> {
                    String token = loginResponse.getToken();
                    if (token != null) {
                        return Completable.fromCallable(() -> {
                            saveRESTToken(token);
                            return Unit.INSTANCE;
                        });
                    } else {
                        throw new Exception(noTokenException);
                    }
                });
    }


    /**
     * The last working email is not erased, so getLastWorkingUserEmail still returns it after
     * logout.
     */
    public final void invalidateUserToken() {
        eraseRESTToken();
        eraseCurrentUsername();
    }
}
