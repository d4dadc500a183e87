/*
 * Builds a PendingAction dialog with three random digits, each from 1 to 9, passed through its
 * argument Bundle under NumberSequenceKey, and stores the runnable that runs once the user taps
 * those digits in order.
 */
package com.nortazo.wowvideoapp.dialogs;

import android.os.Bundle;

import java.util.Random;

public class ActionFactory {

    public static PendingAction createParentalGuard(Runnable action) {
        // three random digits from 1 to 9
        int[] sequence = new int[3];
        Random random = new Random();
        for (int i = 0; i < 3; ++i) {
            sequence[i] = 1 + random.nextInt(9);
        }
        PendingAction pendingAction = new PendingAction();
        Bundle bundle = new Bundle();
        bundle.putIntArray("NumberSequenceKey", sequence);
        pendingAction.setArguments(bundle);
        pendingAction.setOnSuccess(action);
        return pendingAction;
    }
}
