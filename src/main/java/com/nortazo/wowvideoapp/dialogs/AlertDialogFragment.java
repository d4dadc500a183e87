/*
 * Shows a simple dialog whose title, message and button labels come from the argument Bundle as
 * string resource ids, or as a plain message string. onCreateView inflates the binding and makes
 * the window background transparent; onViewCreated then fills the texts through bindArguments and
 * wires both buttons. Each button runs its own action, clears negativeOnDismiss and dismisses. Any
 * other dismissal runs the negative action instead, so at most one of the two actions runs per
 * showing. The key getters let callers fill the Bundle with the same keys that bindArguments
 * reads.
 */
package com.nortazo.wowvideoapp.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.binding.PlainDialogBinding;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class AlertDialogFragment extends BaseDialogFragment  {
    /**
     * Set in onCreateView; getBinding throws NullPointerException if it is read before then.
     */
    private PlainDialogBinding binding;
    private final String titleKey = "TitleResIdKey";
    private final String messageKey = "MessageResIdKey";
    private final String messageTextKey = "MessageStringKey";
    private final String okKey = "OkMessageResId";
    private final String cancelKey = "CancelMessageResId";
    private Runnable negativeAction;
    private Runnable positiveAction;
    /**
     * Emptied through clearViewCache whenever the view is destroyed.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * True from construction, so back press or an outside touch counts as a negative choice; the
     * button handlers clear it before dismissing.
     */
    private boolean negativeOnDismiss;
    private PlainDialogBinding getBinding() {
        return Objects.requireNonNull(this.binding);
    }

    private void bindArguments() {
        Bundle args = this.getArguments();
        // Bundle.getInt returns 0 for an absent key, so 0 means no title and the layout's own
        // title text stays.
        Integer titleId = args == null ? null : args.getInt(this.titleKey);
        if (titleId != null && titleId != 0) {
            this.getBinding().dialogTitle.setText(this.getResources().getText(titleId));
        }

        args = this.getArguments();
        // A message resource id wins over a plain string; the string is used only when the id is
        // absent or 0, as with showPlainDialogText.
        Integer msgId = args == null ? null : args.getInt(this.messageKey);
        if (msgId != null && msgId != 0) {
            this.getBinding().dialogText.setText(this.getResources().getText(msgId));
        } else {
            args = this.getArguments();
            String msg = args == null ? null : args.getString(this.messageTextKey);
            if (msg != null) {
                this.getBinding().dialogText.setText(msg);
            }
        }

        args = this.getArguments();
        Integer okResId = args == null ? null : args.getInt(this.okKey);
        // Without an OK label the OK button is removed from layout, leaving the cancel button as
        // the single button.
        if (okResId != null && okResId != 0) {
            this.getBinding().okButton.setText(this.getResources().getText(okResId));
        } else {
            this.getBinding().okButton.setVisibility(View.GONE);
        }

        args = this.getArguments();
        Integer cancelResId = args == null ? null : args.getInt(this.cancelKey);
        // The cancel button is always shown; with no label it reads the R.string.OK text, so a
        // one-button dialog's only button runs the negative action.
        if (cancelResId != null && cancelResId != 0) {
            this.getBinding().cancelButton.setText(this.getResources().getText(cancelResId));
        } else {
            this.getBinding().cancelButton.setText(this.getString(R.string.OK));
        }

    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        this.binding = PlainDialogBinding.inflate(inflater, container, false);
        return this.getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs the negative action only for dismissals not caused by a button; an
        // IllegalStateException thrown by the action is swallowed so that super.onDismiss still
        // runs.
        try {
            if (this.negativeOnDismiss && this.negativeAction != null) {
                Runnable action = this.negativeAction;
                if (action != null) {
                    action.run();
                }
            }
        } catch (IllegalStateException ignored) {
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindArguments();
        this.getBinding().cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AlertDialogFragment.onNegativeClick(AlertDialogFragment.this, v);
            }
        });
        this.getBinding().okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AlertDialogFragment.onPositiveClick(AlertDialogFragment.this, v);
            }
        });
    }

    public final String getTitleKey() {
        return this.titleKey;
    }

    public final String getMessageKey() {
        return this.messageKey;
    }

    public final String getMessageTextKey() {
        return this.messageTextKey;
    }

    public final String getOkKey() {
        return this.okKey;
    }

    public final String getCancelKey() {
        return this.cancelKey;
    }

    /**
     * The action runs before dismiss; clearing the flag keeps onDismiss from running the negative
     * action a second time.
     */
    private static final void onNegativeClick(AlertDialogFragment dialog, View v) {
        Runnable action = dialog.negativeAction;
        if (action != null) {
            action.run();
        }

        dialog.negativeOnDismiss = false;
        dialog.dismiss();
    }

    /**
     * Clearing the flag means a positive choice never also triggers the negative action through
     * onDismiss.
     */
    private static final void onPositiveClick(AlertDialogFragment dialog, View v) {
        Runnable action = dialog.positiveAction;
        if (action != null) {
            action.run();
        }

        dialog.negativeOnDismiss = false;
        dialog.dismiss();
    }

    public AlertDialogFragment() {
        super();
        this.negativeOnDismiss = true;
    }

    public final void setPositiveAction(Runnable action) {
        this.positiveAction = action;
    }

    public final void setNegativeAction(Runnable action) {
        this.negativeAction = action;
    }
}
