/*
 * Shows a message dialog whose title, text and up to three button labels come from string resource
 * ids (or a plain string for the text) stored in the fragment's arguments under the keys the
 * getters expose. onCreateView inflates the binding, and onViewCreated fills it through
 * setUpContent and wires each button to a handler that runs its Runnable, clears notifyOnDismiss
 * and dismisses. onDismiss then runs the cancel callback only when the dialog closed without a
 * button click, so each close runs at most one callback. The callbacks live in fields set through
 * the setters, not in the arguments.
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
import com.nortazo.wowvideoapp.binding.PlainDialog3Binding;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class MessageDialogFragment extends BaseDialogFragment {
    /**
     * These are the Bundle keys for the arguments; they are fixed in the constructor and returned
     * by the getters so callers can put resource ids under the same names.
     */
    @NonNull
    private final String titleResIdKey;
    @NonNull
    private final String messageResIdKey;
    @NonNull
    private final String messageStringKey;
    @NonNull
    private final String cancelMessageResIdKey;
    @NonNull
    private final String option2MessageResIdKey;
    @NonNull
    private final String option3MessageResIdKey;
    /**
     * Runs when the cancel button is clicked, and also when the dialog is dismissed any other way
     * while notifyOnDismiss is still true.
     */
    @Nullable
    private Runnable cancelCallback;
    @Nullable
    private Runnable option2Callback;
    @Nullable
    private Runnable option3Callback;
    /**
     * Set in onCreateView and cleared in onDestroyView; getBinding throws NullPointerException
     * outside that window.
     */
    @Nullable
    private PlainDialog3Binding binding;

    /**
     * Starts true and is cleared by every button handler, so onDismiss can tell a dismissal not
     * started by a button, which still has to run the cancel callback.
     */
    private boolean notifyOnDismiss;

    /**
     * Emptied through clearViewCache when the view is destroyed.
     */
    public Map<Integer, View> viewCache;

    public MessageDialogFragment() {
        titleResIdKey = "TitleResIdKey";
        messageResIdKey = "MessageResIdKey";
        messageStringKey = "MessageStringKey";
        this.cancelMessageResIdKey = "OptionCancelMessageResId";
        this.option2MessageResIdKey = "Option2MessageResId";
        this.option3MessageResIdKey = "Option3MessageResId";
        notifyOnDismiss = true;
        viewCache = new LinkedHashMap<>();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, and 0 is treated as no resource, so the null
     * checks only matter when there are no arguments at all. This needs the binding, so it may run
     * only between onCreateView and onDestroyView.
     */
    private void setUpContent() {
        Bundle arguments = getArguments();

        // Boxed to Integer so that missing arguments give null; with no title id the layout's own
        // title text is left in place.
        Integer titleResId = arguments == null ? null : arguments.getInt(titleResIdKey);
        //set dialog title.
        if (titleResId != null && titleResId != 0) {
            getBinding().dialogTitle.setText(getResources().getText(titleResId));
        }

        arguments = getArguments();
        // A resource id takes precedence over the plain string, which is read only when the id is
        // 0. For example, id 0 with the string "Saved" shows "Saved".
        Integer messageResId = arguments == null ? null : arguments.getInt(messageResIdKey);

        //set dialog text.
        if (messageResId != null && messageResId != 0) {
            getBinding().dialogText.setText(getResources().getText(messageResId));
        } else {
            arguments = getArguments();
            String messageString = arguments == null ? null : arguments.getString(messageStringKey);
            if (messageString != null) {
                getBinding().dialogText.setText(messageString);
            }
        }

        // If the text view still has no text after both sources, it is hidden so it takes no
        // space.
        if (getBinding().dialogText.getText().length() == 0) {
            getBinding().dialogText.setVisibility(View.GONE);
        }

        //set dismiss button text.
        arguments = getArguments();
        Integer dismissMessageResId = arguments == null ? null : arguments.getInt(cancelMessageResIdKey);

        // Without a label id the cancel button is removed entirely, unlike the two option buttons,
        // which fall back to the OK string.
        if (dismissMessageResId != null && dismissMessageResId != 0) {
            getBinding().cancelButton.setText(getResources().getText(dismissMessageResId));
        } else {
            getBinding().cancelButton.setVisibility(View.GONE);
        }

        //set option2 button text.
        arguments = getArguments();
        Integer option2MessageResId = arguments == null ? null : arguments.getInt(option2MessageResIdKey);

        if (option2MessageResId != null && option2MessageResId != 0) {
            getBinding().option2Button.setText(getResources().getText(option2MessageResId));
        } else {
            getBinding().option2Button.setText(getString(R.string.OK));
        }

        //set option3 button text.
        arguments = getArguments();
        Integer option3MessageResId = arguments == null ? null : arguments.getInt(option3MessageResIdKey);

        if (option3MessageResId != null && option3MessageResId != 0) {
            getBinding().option3Button.setText(getResources().getText(option3MessageResId));
        } else {
            getBinding().option3Button.setText(getString(R.string.OK));
        }
    }

    /**
     * Fails fast with NullPointerException when called before onCreateView or after onDestroyView.
     */
    private PlainDialog3Binding getBinding() {
        return Objects.requireNonNull(binding);
    }

    /**
     * Runs the callback first, then clears notifyOnDismiss before dismiss, so onDismiss does not
     * run cancelCallback a second time.
     */
    private static void handleCancel(final MessageDialogFragment parent, View v) {
        if (parent.cancelCallback != null) parent.cancelCallback.run();
        parent.notifyOnDismiss = false;
        parent.dismiss();
    }

    /**
     * Follows the same order as handleCancel; clearing the flag keeps a dismissal after option 2
     * from also running the cancel callback.
     */
    private static void handleOption2(final MessageDialogFragment parent, View v) {
        if (parent.option2Callback != null) parent.option2Callback.run();
        parent.notifyOnDismiss = false;
        parent.dismiss();
    }

    /**
     * Mirrors handleOption2 for the third button, with the same reason for clearing the flag
     * before dismiss.
     */
    private static void handleOption3(final MessageDialogFragment parent, View v) {
        if (parent.option3Callback != null) parent.option3Callback.run();
        parent.notifyOnDismiss = false;
        parent.dismiss();
    }


    public void setOption2Callback(@Nullable Runnable callback) {
        option2Callback = callback;
    }

    public void setOption3Callback(@Nullable Runnable callback) {
        option3Callback = callback;
    }

    public void setCancelCallback(@Nullable Runnable callback) {
        cancelCallback = callback;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @NonNull
    public String getMessageResIdKey() {
        return messageResIdKey;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned root becomes the fragment's
        // view.
        binding = PlainDialog3Binding.inflate(inflater, container, false);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background means only the inflated layout's own background
                // shows around the content.
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        return getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
        // Dropping the binding once the view is gone makes later getBinding calls fail rather than
        // touch stale views.
        binding = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            // Only dismissals not started by a button reach the cancel callback here. An
            // IllegalStateException thrown by the callback is swallowed, so super.onDismiss still
            // runs.
            if (notifyOnDismiss) {
                if (cancelCallback != null) cancelCallback.run();
            }
        } catch (IllegalStateException e) {
            //eat!
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Content is filled before the listeners are set; both steps need the binding created in
        // onCreateView.
        setUpContent();

        // Each lambda passes this fragment to a static handler that reads the callback field at
        // click time, so setters called after the view is built still take effect.
        getBinding().cancelButton.setOnClickListener(v -> MessageDialogFragment.handleCancel(MessageDialogFragment.this, v));
        getBinding().option2Button.setOnClickListener(v -> MessageDialogFragment.handleOption2(MessageDialogFragment.this, v));
        getBinding().option3Button.setOnClickListener(v -> MessageDialogFragment.handleOption3(MessageDialogFragment.this, v));


    }

    @NonNull
    public String getOption2MessageResIdKey() {
        return option2MessageResIdKey;
    }

    @NonNull
    public String getOption3MessageResIdKey() {
        return option3MessageResIdKey;
    }

    @NonNull
    public String getCancelMessageResIdKey() {
        return cancelMessageResIdKey;
    }

    @NonNull
    public String getTitleResIdKey() {
        return titleResIdKey;
    }


}
