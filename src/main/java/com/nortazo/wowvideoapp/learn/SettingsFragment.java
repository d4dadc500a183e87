/*
 * Preference screen that enables the easy-downloads checkbox only while the storage-limit
 * preference holds a nonzero number. It also shows the signed-in email under the logout
 * preference, whose click runs a host-supplied action. It listens to default shared preferences
 * from `onCreatePreferences` until `onDestroy`, refreshing the logout summary on any change and
 * the checkbox when the storage limit changes. The setters may be called before the preferences
 * exist; the stored email and action are applied once they do.
 */
package com.nortazo.wowvideoapp.learn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nortazo.wowvideoapp.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Function0<Unit> logoutAction;
    private String signedInEmail;

    private void syncEasyDownloadsPref() {
        String val  = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("pref_storage_limit", "0");
        // Unparseable values count as no limit
        final Long storageLimit = val == null ? (Long)null : kotlin.text.StringsKt.toLongOrNull(val);
        final CheckBoxPreference easyDownloadsPref = (CheckBoxPreference)getPreferenceManager().findPreference("pref_easy_downloads");
        if (easyDownloadsPref != null) {
            // Examples: "500" enables the checkbox, while "0", a missing value (default "0") or
            // "abc" disables it.
            easyDownloadsPref.setEnabled(storageLimit != null && storageLimit != 0);
        }
    }

    private void setupLogoutPreference() {
        final Preference logoutPref = getPreferenceManager().findPreference("pref_logout");
        if (logoutPref != null)
            logoutPref.setOnPreferenceClickListener(preference -> {
                if (logoutAction != null)
                    logoutAction.invoke();
                // Returns true so the click counts as handled even when no logout action has been
                // set.
                return true;
            });
        updateLogoutSummary();
    }

    private void updateLogoutSummary() {
        final Preference logoutPref = getPreferenceManager().findPreference("pref_logout");
        if (logoutPref != null)
            logoutPref.setSummary(
                signedInEmail == null || signedInEmail.isEmpty() || getContext() == null
                    ? ""
                    : getResources().getString(R.string.settings_signed_in_as) + " " + signedInEmail);
    }

    public final void setLogoutAction(Function0<Unit> logoutAction) {
        this.logoutAction = logoutAction;
    }

    public final void setSignedInEmail(String signedInEmail) {
        this.signedInEmail = signedInEmail;
        // Before preferences are created only the field is stored; `setupLogoutPreference` applies
        // the summary later.
        if (getPreferenceManager() != null)
            updateLogoutSummary();
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_preference_fragment);
        // Registered here and unregistered in `onDestroy`, so changes are heard for the fragment's
        // whole created life.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
        setupLogoutPreference();
        syncEasyDownloadsPref();
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // The summary is refreshed on every preference change, not only for one key.
        updateLogoutSummary();
        if ("pref_storage_limit".equals(s))
            syncEasyDownloadsPref();
    }

    public Map<Integer, View> views = new LinkedHashMap<>();
    public void clearViews(){
        views.clear();
    }
}
