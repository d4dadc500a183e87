/*
 * Shows a parental check in which the user must tap digit buttons in the order of a stored
 * sequence, listed as a comma-separated line of string resources looked up per digit.
 * onViewCreated reads the sequence from the arguments, or falls back to {5, 1, 7}, resets
 * progress, then fills the instruction line and wires the buttons. Each correct tap advances
 * progress and recolors the matched names. Finishing the sequence runs onSuccess and dismisses,
 * while a wrong tap dismisses and shows a failure dialog through DialogHelper. The back button
 * only dismisses.
 */
package com.nortazo.wowvideoapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.scaling.ViewUtils;
import com.nortazo.wowvideoapp.ui.DialogHelper;

public class PendingAction extends BaseDialogFragment {

    private TextView instructionLineView;
    private String[] names;
    private int[] sequence;
    /**
     * Count of digits matched so far, and also the index of the next expected digit; it ranges
     * from 0 to sequence.length.
     */
    private int progress;
    private Runnable onSuccess;

    /**
     * Used when the arguments carry no NumberSequenceKey array.
     */
    private static final int[] defaultSequence = {5, 1, 7};

    private void bindButtons(View view) {
        Button backButton = view.findViewById(R.id.parentalGuardBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PendingAction.this.dismiss();
            }
        });
        GridLayout gridLayout = view.findViewById(R.id.parentalGuardNumberGridLayout);
        // number buttons are tagged with their digit
        for (int i = 1; i <= 9; ++i) {
            final int digit = i;
            // The layout must tag each button with its digit as a String from "1" to "9";
            // otherwise numButton is null and setting the listener throws.
            Button numButton = gridLayout.findViewWithTag(Integer.toString(i));
            numButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean ok = matchNext(digit);
                    updateInstructions();
                    if (ok) {
                        // progress equals the length only after the last digit matches, so a
                        // three-digit sequence succeeds on the third correct tap; earlier correct
                        // taps only recolor the line.
                        if (progress == sequence.length) {
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                            PendingAction.this.dismiss();
                        }
                    } else {
                        // The host must be an AppCompatActivity or this cast throws; the activity
                        // is fetched before dismissing and passed on for the failure dialog.
                        AppCompatActivity parentActivity = (AppCompatActivity) PendingAction.this.getActivity();
                        PendingAction.this.dismiss();
                        DialogHelper.showPlainDialog(parentActivity, R.string.parental_guard_failure_title, R.string.parental_guard_failure_text);
                    }
                }
            });
        }
    }

    private void bindInstructions(View view) {
        instructionLineView = view.findViewById(R.id.parentalGuardInstructionLine);
        names = new String[sequence.length];
        for (int i = 0; i < sequence.length; ++i) {
            // The resource name is "n" plus the digit, e.g. 7 gives "n7"; getIdentifier returns 0
            // when no such string exists, and getString(0) then throws.
            String resourceName = "n" + sequence[i];
            int stringResId = view.getContext().getResources().getIdentifier(resourceName, "string", view.getContext().getPackageName());
            names[i] = view.getContext().getResources().getString(stringResId);
        }
        instructionLineView.setText(TextUtils.join(", ", names));
    }

    private boolean matchNext(int nextNumber) {
        // Any digit other than the expected one fails at once, and progress is kept as it is; the
        // caller dismisses as soon as progress reaches the length.
        if (nextNumber == sequence[progress]) {
            ++progress;
            return true;
        }
        return false;
    }

    private void updateInstructions() {
        String message = TextUtils.join(", ", names);
        Spannable spanText = new SpannableString(message);
        int successColor = instructionLineView.getContext().getResources().getColor(R.color.parentalGuardInstructionNumberSuccessTextColor, null);
        // Each matched name gets the success color. With names of lengths 4 and 3 and progress 2,
        // the spans cover [0,4) and [6,9).
        int start = 0;
        for (int i = 0; i < progress; ++i) {
            int end = start + names[i].length();
            spanText.setSpan(new ForegroundColorSpan(successColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            start = end + 2; // to space over added comma and space
        }
        instructionLineView.setText(spanText, TextView.BufferType.SPANNABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, layout_* attributes on the layout's root element are not applied.
        return ViewGroup.inflate(getContext(), R.layout.parental_guard, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        // Scaling runs once on the freshly inflated hierarchy; a second call would multiply the
        // sizes again.
        ViewUtils.scaleHierarchy((ViewGroup) view);

        if (getArguments() != null) {
            Bundle args = getArguments();
            sequence = args.getIntArray("NumberSequenceKey");
        }
        if (sequence == null) {
            sequence = defaultSequence;
        }
        // A recreated view starts the entry over from the first digit.
        progress = 0;
        bindInstructions(view);
        bindButtons(view);
    }

    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }
}
