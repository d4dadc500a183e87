/*
 * Builds and shows the app's dialogs. Each method creates a dialog fragment, puts string resource
 * ids under the keys returned by that fragment's own getters, attaches callbacks through its
 * setters and hands it to showDialog. The fetch-error variants fix the title and message and
 * choose between two and three buttons. Every method shows its dialog through showDialog, which
 * skips showing once the activity's state is saved.
 */
package com.nortazo.wowvideoapp.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.dialogs.AlertDialogFragment;
import com.nortazo.wowvideoapp.dialogs.MessageDialogFragment;
import com.nortazo.wowvideoapp.dialogs.PlainDialogFragment;

public class DialogHelper {

    /**
     * The action is attached to the OK button only; no negative action is set, so Cancel or any
     * other dismissal runs nothing.
     */
    public static void showPlainDialogWithAction(AppCompatActivity activity, int titleId, int msgId, int okMsgId, int cancelMsgId, Runnable action) {
        AlertDialogFragment df = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(df.getTitleKey(), titleId);
        bundle.putInt(df.getMessageKey(), msgId);
        bundle.putInt(df.getOkKey(), okMsgId);
        bundle.putInt(df.getCancelKey(), cancelMsgId);
        df.setArguments(bundle);
        df.setPositiveAction(action);
        DialogHelper.showDialog(activity, df);
    }

    /**
     * No OK label is put, so AlertDialogFragment hides that button, and its cancel button,
     * labelled with R.string.OK, is the only one.
     */
    public static void showPlainDialog(AppCompatActivity activity, int titleId, int msgId) {
        AlertDialogFragment df = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(df.getTitleKey(), titleId);
        bundle.putInt(df.getMessageKey(), msgId);
        df.setArguments(bundle);
        DialogHelper.showDialog(activity, df);
    }

    /**
     * No message id is put, so getInt yields 0 and the string under the message-string key is
     * shown instead.
     */
    public static void showPlainDialogText(AppCompatActivity activity, int titleId, String msg) {
        AlertDialogFragment df = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(df.getTitleKey(), titleId);
        bundle.putString(df.getMessageTextKey(), msg);
        df.setArguments(bundle);
        DialogHelper.showDialog(activity, df);
    }

    /**
     * buttonMsgId and button2Cb go to option 2, button3MsgId and button3Cb go to option 3, and
     * cancelMsgId with cancelCb goes to the cancel button.
     */
    public static void showThreeButtonDialog(AppCompatActivity activity, int titleId, int msgId, int cancelMsgId, int buttonMsgId,
                                             int button3MsgId, Runnable cancelCb, Runnable button2Cb, Runnable button3Cb) {
        MessageDialogFragment df = new MessageDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(df.getTitleResIdKey(), titleId);
        bundle.putInt(df.getMessageResIdKey(), msgId);
        bundle.putInt(df.getOption3MessageResIdKey(), button3MsgId);
        bundle.putInt(df.getOption2MessageResIdKey(), buttonMsgId);
        bundle.putInt(df.getCancelMessageResIdKey(), cancelMsgId);
        df.setArguments(bundle);
        df.setOption3Callback(button3Cb);
        df.setOption2Callback(button2Cb);
        df.setCancelCallback(cancelCb);

        showDialog(activity, df);
    }

    public static void showFetchError(AppCompatActivity activity, Runnable retry, Runnable cancel) {
        int msgId = R.string.check_connection_or_try_later;
        // Retry is the first option and cancel the second; cancelable true clears the suppress
        // flag.
        showConfirmDialog(activity, R.string.fetch_error_dialog_title, msgId, R.string.retry, R.string.cancel,
                retry, cancel, true);
    }

    public static void showFetchErrorWithRetry(AppCompatActivity activity, Runnable cancel, Runnable retry,
                                               Runnable showBoard, int retryButtonTextId) {
        int msgId = R.string.check_connection_or_try_later;
        // The parameters arrive as cancel, retry, showBoard. The buttons become cancel, retry
        // labelled R.string.retry, and a third labelled retryButtonTextId that runs showBoard.
        showThreeButtonDialog(activity, R.string.fetch_error_dialog_title, msgId, R.string.cancel,
                R.string.retry, retryButtonTextId, cancel, retry, showBoard);
    }

    public static void showConfirmDialog(AppCompatActivity activity, int titleId, int msgId, int button1MsgId, int button2MsgId,
                                         Runnable option1Cb, Runnable option2Cb, boolean cancelable) {
        PlainDialogFragment df = new PlainDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(df.getTitleResIdKey(), titleId);
        bundle.putInt(df.getMessageResIdKey(), msgId);
        bundle.putInt(df.getOption1MessageResIdKey(), button1MsgId);
        bundle.putInt(df.getOption2MessageResIdKey(), button2MsgId);
        df.setArguments(bundle);
        df.setOption1Callback(option1Cb);
        df.setOption2Callback(option2Cb);
        // The suppress flag is the inverse of cancelable, e.g. cancelable false sets it to true.
        df.setSuppressCallback(!cancelable);
        showDialog(activity, df);
    }

    public static void showDialog(AppCompatActivity activity, DialogFragment df) {
        // After onSaveInstanceState, committing a fragment transaction throws
        // IllegalStateException, so the dialog is dropped and never shown; every dialog uses the
        // same tag.
        if (!activity.getSupportFragmentManager().isStateSaved()) {
            df.show(activity.getSupportFragmentManager().beginTransaction(), "PlainDialogTag");
        }
    }

}
