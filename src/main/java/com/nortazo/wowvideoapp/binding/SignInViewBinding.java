/*
 * Holds the root and eleven views of the sign_in_view layout: four sign-in buttons, two edit
 * fields, a nested container, a title and three more buttons. inflate builds the layout against a
 * parent, adds it to that parent only when asked, and hands the root to bind. bind looks each view
 * up by ID in alphabetical order of ID name and breaks out of the labelled block at the first
 * null, then throws a NullPointerException naming that ID. Only a complete set reaches the private
 * constructor, which stores every view in a public final field.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickButton;

/**
 * Instances come only from bind, directly or through inflate, so each one reflects a single pass
 * over one root.
 */
public final class SignInViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickButton appleSignInButton;

  /**
   * findViewById checks the root before its descendants, so if the root itself carried
   * R.id.constraintLayout, this field would refer to the same view as the root.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final AppCompatEditText emailField;

  @NonNull
  public final BounceScaleOnClickButton fbLoginButton;

  @NonNull
  public final BounceScaleOnClickButton googleSignInButton;

  @NonNull
  public final AppCompatEditText passwordField;

  /**
   * This container and the two edit fields are found by independent lookups. bind does not check
   * that the fields are its children.
   */
  @NonNull
  public final LinearLayout plainLoginContainer;

  @NonNull
  public final BounceScaleOnClickButton signInCancelButton;

  @NonNull
  public final BounceScaleOnClickButton signInGoButton;

  @NonNull
  public final BounceScaleOnClickButton signInLearnMoreButton;

  @NonNull
  public final AppCompatTextView signInViewTitle;

  private SignInViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickButton appleSignInButton,
      @NonNull ConstraintLayout constraintLayout, @NonNull AppCompatEditText emailField,
      @NonNull BounceScaleOnClickButton fbLoginButton,
      @NonNull BounceScaleOnClickButton googleSignInButton,
      @NonNull AppCompatEditText passwordField, @NonNull LinearLayout plainLoginContainer,
      @NonNull BounceScaleOnClickButton signInCancelButton,
      @NonNull BounceScaleOnClickButton signInGoButton,
      @NonNull BounceScaleOnClickButton signInLearnMoreButton,
      @NonNull AppCompatTextView signInViewTitle) {
    this.rootView = rootView;
    this.appleSignInButton = appleSignInButton;
    this.constraintLayout = constraintLayout;
    this.emailField = emailField;
    this.fbLoginButton = fbLoginButton;
    this.googleSignInButton = googleSignInButton;
    this.passwordField = passwordField;
    this.plainLoginContainer = plainLoginContainer;
    this.signInCancelButton = signInCancelButton;
    this.signInGoButton = signInGoButton;
    this.signInLearnMoreButton = signInLearnMoreButton;
    this.signInViewTitle = signInViewTitle;
  }

  /**
   * The parent is passed with attach set to false so the inflater gives the root layout params
   * suited to that parent and returns the root itself. addView then attaches it only when
   * attachToParent is true, and bind always runs on the detached or attached root.
   */
  @NonNull
  public static SignInViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sign_in_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any existing view. Each lookup first overwrites id, so whatever breaks out of
   * missingId leaves the ID that was not found.
   */
  @NonNull
  public static SignInViewBinding bind(@NonNull View rootView) {
    int id;
    // Example: if R.id.emailField and R.id.signInGoButton are both absent, the third check breaks
    // with id equal to R.id.emailField. Only that name appears in the message, and the last eight
    // lookups never run.
    missingId: {
      id = R.id.appleSignInButton;
      BounceScaleOnClickButton appleSignInButton = rootView.findViewById(id);
      if (appleSignInButton == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = rootView.findViewById(id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.emailField;
      AppCompatEditText emailField = rootView.findViewById(id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.fbLoginButton;
      BounceScaleOnClickButton fbLoginButton = rootView.findViewById(id);
      if (fbLoginButton == null) {
        break missingId;
      }

      id = R.id.googleSignInButton;
      BounceScaleOnClickButton googleSignInButton = rootView.findViewById(id);
      if (googleSignInButton == null) {
        break missingId;
      }

      id = R.id.passwordField;
      AppCompatEditText passwordField = rootView.findViewById(id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.plainLoginContainer;
      LinearLayout plainLoginContainer = rootView.findViewById(id);
      if (plainLoginContainer == null) {
        break missingId;
      }

      id = R.id.signInCancelButton;
      BounceScaleOnClickButton signInCancelButton = rootView.findViewById(id);
      if (signInCancelButton == null) {
        break missingId;
      }

      id = R.id.signInGoButton;
      BounceScaleOnClickButton signInGoButton = rootView.findViewById(id);
      if (signInGoButton == null) {
        break missingId;
      }

      id = R.id.signInLearnMoreButton;
      BounceScaleOnClickButton signInLearnMoreButton = rootView.findViewById(id);
      if (signInLearnMoreButton == null) {
        break missingId;
      }

      id = R.id.signInViewTitle;
      AppCompatTextView signInViewTitle = rootView.findViewById(id);
      if (signInViewTitle == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ConstraintLayout. Another type throws
      // ClassCastException here after all eleven lookups have succeeded.
      return new SignInViewBinding((ConstraintLayout) rootView, appleSignInButton, constraintLayout,
          emailField, fbLoginButton, googleSignInButton, passwordField, plainLoginContainer,
          signInCancelButton, signInGoButton, signInLearnMoreButton, signInViewTitle);
    }
    // Runs only after a break. getResourceName turns the failing ID into its package:type/entry
    // name, which is appended to the fixed message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
