package com.nortazo.wowvideoapp.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's dialogs. Screens find their open dialogs by this type to dismiss them,
 * and a dialog that caches its views by id drops them in clearViewCache when its view is destroyed.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Drops the views cached by id. Dialogs without such a cache have nothing to drop.
     */
    public void clearViewCache() {
    }
}
