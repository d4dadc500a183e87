/*
 * A sign-in form layout that inflates its binding into itself, watches the email and password
 * fields, and enables the go button only while both hold text. Each text change reaches
 * updateSignInButton through onTextEdited, and prefillEmail writes the email and rechecks.
 * setButtonsEnabled switches all six buttons at once, but any later edit recomputes the go button
 * from the field contents.
 */
package com.nortazo.wowvideoapp.views.other;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.binding.SignInViewBinding;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SignInView extends ConstraintLayout {

    private SignInViewBinding binding;
    public Map<Integer, View> viewCache;

    /**
     * A static bridge called by the shared text watcher on every field change.
     */
    public static final void onTextEdited(SignInView view) {
        view.updateSignInButton();
    }

    public SignInView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing true adds the inflated views as children of this layout. The binding must exist
        // before attachTextWatchers reads its fields.
        binding = SignInViewBinding.inflate(LayoutInflater.from(getContext()), this, true);
        attachTextWatchers();
        this.viewCache = new LinkedHashMap<>();
    }

    // The sign-in button is only enabled while both email and password are filled in
    private void updateSignInButton() {
        CharSequence emailText = getBinding().emailField.getText();
        CharSequence passwordText = getBinding().passwordField.getText();
        // Null text from either field counts as empty and disables the button.
        if (emailText != null && passwordText != null) {
            getBinding().signInGoButton.setEnabled(emailText.length() > 0 && passwordText.length() > 0);
        } else {
            getBinding().signInGoButton.setEnabled(false);
        }
    }


    private void attachTextWatchers() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                onTextEdited(SignInView.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // One watcher serves both fields, and a change in either one rechecks both.
        getBinding().emailField.addTextChangedListener(textWatcher);
        getBinding().passwordField.addTextChangedListener(textWatcher);
        // Runs once at setup so the button matches the fields' initial text before any edit.
        updateSignInButton();
    }

    public final void focusPasswordField() {
        CharSequence emailText = getBinding().emailField.getText();
        // Focus moves only when an email is already entered; with an empty email it stays where it
        // is.
        if (emailText != null && emailText.length() > 0) {
            getBinding().passwordField.requestFocus();
        }

    }

    public final void prefillEmail(String fillEmail) {
        getBinding().emailField.setText(fillEmail, TextView.BufferType.EDITABLE);
        // Rechecks the button right after the new email is written, so it reflects the prefilled
        // text.
        updateSignInButton();
    }

    public final SignInViewBinding getBinding() {
        return binding;
    }

    public final void setButtonsEnabled(boolean enabled) {
        // Enabling the go button here ignores the field contents until the next edit runs
        // updateSignInButton again.
        getBinding().fbLoginButton.setEnabled(enabled);
        getBinding().appleSignInButton.setEnabled(enabled);
        getBinding().googleSignInButton.setEnabled(enabled);
        getBinding().signInGoButton.setEnabled(enabled);
        getBinding().signInLearnMoreButton.setEnabled(enabled);
        getBinding().signInCancelButton.setEnabled(enabled);
    }
}
