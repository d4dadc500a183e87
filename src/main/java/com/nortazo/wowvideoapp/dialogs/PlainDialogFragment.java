/*
 * Shows a dialog with a title, a message and two buttons, reading string resource ids (or a plain
 * message string) from the fragment's arguments under the keys the getters expose. onCreateView
 * inflates the binding, and onViewCreated fills it through setUpContent and binds okButton to
 * option 1 and cancelButton to option 2. A click runs that option's Runnable, clears
 * notifyOnDismiss and dismisses, so onDismiss adds nothing more. A dismissal without a click runs
 * the option 2 callback unless setSuppressCallback(true) was called.
 */
package com.nortazo.wowvideoapp.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.binding.PlainDialogBinding;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class PlainDialogFragment extends BaseDialogFragment {
    @NonNull
    private final String titleResIdKey;
    @NonNull
    private final String messageResIdKey;
    @NonNull
    private final String messageStringKey;
    @NonNull
    private final String option1MessageResIdKey;
    @NonNull
    private final String option2MessageResIdKey;
    /**
     * Runs only on an okButton click.
     */
    @Nullable
    private Runnable option1Callback;
    /**
     * Runs on a cancelButton click and, unless suppressed, when the dialog is dismissed without a
     * click.
     */
    @Nullable
    private Runnable option2Callback;
    @Nullable
    private PlainDialogBinding binding;
    /**
     * Read only by onDismiss; it has no effect on button clicks.
     */
    private boolean suppressCallback;
    /**
     * Stays true until a click handler runs; onDismiss uses it to tell a click-driven close from
     * any other.
     */
    private boolean notifyOnDismiss;
    public Map<Integer, View> viewCache;


    public PlainDialogFragment() {
        titleResIdKey = "TitleResIdKey";
        messageResIdKey = "MessageResIdKey";
        messageStringKey = "MessageStringKey";
        this.option1MessageResIdKey = "Option1MessageResId";
        this.option2MessageResIdKey = "Option2MessageResId";
        notifyOnDismiss = true;
        viewCache = new LinkedHashMap<>();
    }

    private PlainDialogBinding getBinding() {
        return Objects.requireNonNull(binding);
    }

    /**
     * Clearing notifyOnDismiss before dismiss stops onDismiss from running option2Callback a
     * second time after this click has already run it.
     */
    private static void handleOption2Click(final PlainDialogFragment parent, @SuppressWarnings("unused") View v) {
        if (parent.option2Callback != null) parent.option2Callback.run();
        parent.notifyOnDismiss = false;
        parent.dismiss();
    }

    /**
     * Clearing the flag here keeps a dismissal after option 1 from also running the option 2
     * callback.
     */
    private static void handleOption1Click(final PlainDialogFragment parent, @SuppressWarnings("unused") View v) {
        if (parent.option1Callback != null) parent.option1Callback.run();
        parent.notifyOnDismiss = false;
        parent.dismiss();
    }

    /**
     * getInt yields 0 for a missing key and 0 counts as no resource, so unset entries fall to the
     * else branches; this needs the binding from onCreateView.
     */
    private void setUpContent() {
        Bundle arguments = getArguments();

        Integer titleResId = arguments == null ? null : arguments.getInt(titleResIdKey);
        //set dialog title.
        if (titleResId != null && titleResId != 0) {
            getBinding().dialogTitle.setText(getResources().getText(titleResId));
        }

        arguments = getArguments();
        // The id takes precedence; the plain string is used only when the id is 0.
        Integer messageResId = arguments == null ? null : arguments.getInt(messageResIdKey);

        if (messageResId != null && messageResId != 0) {
            getBinding().dialogText.setText(getResources().getText(messageResId));
        } else {
            arguments = getArguments();
            String messageString = arguments == null ? null : arguments.getString(messageStringKey);
            if (messageString != null) {
                getBinding().dialogText.setText(messageString);
            }
        }
        // The text view is hidden when it still holds no text after both sources.
        if (getBinding().dialogText.getText().length() == 0) {
            getBinding().dialogText.setVisibility(View.GONE);
        }

        //set option1 button text.
        arguments = getArguments();
        Integer option1MessageResId = arguments == null ? null : arguments.getInt(option1MessageResIdKey);

        // okButton appears only when option 1 has a label id, while cancelButton always stays and
        // falls back to the OK string.
        if (option1MessageResId != null && option1MessageResId != 0) {
            getBinding().okButton.setText(getResources().getText(option1MessageResId));
        } else {
            getBinding().okButton.setVisibility(View.GONE);
        }

        //set option2 button text.
        arguments = getArguments();
        Integer option2MessageResId = arguments == null ? null : arguments.getInt(option2MessageResIdKey);

        if (option2MessageResId != null && option2MessageResId != 0) {
            getBinding().cancelButton.setText(getResources().getText(option2MessageResId));
        } else {
            getBinding().cancelButton.setText(getString(R.string.OK));
        }
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @NonNull
    public String getMessageResIdKey() {
        return messageResIdKey;
    }

    @NonNull
    public String getOption1MessageResIdKey() {
        return option1MessageResIdKey;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated unattached, and the window background is made transparent so the layout's own
        // background is what shows.
        binding = PlainDialogBinding.inflate(inflater, container, false);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        return getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public void setOption1Callback(@Nullable Runnable callback) {
        this.option1Callback = callback;
    }

    public void setOption2Callback(@Nullable Runnable callback) {
        this.option2Callback = callback;
    }

    /**
     * @param suppressCallback Whether to skip the option 2 callback when the dialog is dismissed
     *                         without a button click.
     * @see #onDismiss(DialogInterface)
     */
    public void setSuppressCallback(boolean suppressCallback) {
        this.suppressCallback = suppressCallback;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Reached on every dismissal. After a click notifyOnDismiss is false and nothing runs;
        // otherwise option 2 runs unless suppressed. An IllegalStateException from the callback is
        // swallowed, so super.onDismiss still runs.
        try {
            if (notifyOnDismiss) {
                if (!suppressCallback) {
                    if (option2Callback != null) option2Callback.run();
                }
            }
        } catch (IllegalStateException e) {
            //eat!
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpContent();
        // cancelButton drives option 2 and okButton drives option 1. The static handlers read the
        // callback fields at click time, so setters called later still apply.
        getBinding().cancelButton.setOnClickListener(v -> PlainDialogFragment.handleOption2Click(PlainDialogFragment.this, v));
        getBinding().okButton.setOnClickListener(v -> PlainDialogFragment.handleOption1Click(PlainDialogFragment.this, v));
    }

    @NonNull
    public String getOption2MessageResIdKey() {
        return option2MessageResIdKey;
    }

    @NonNull
    public String getTitleResIdKey() {
        return titleResIdKey;
    }

}
