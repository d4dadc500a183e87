/*
 * Binds the plain_dialog layout to an object holding its root, a cancel button, an OK button, a
 * title and a body text. inflate inflates that layout against a parent, adds it to the parent only
 * if asked, and then calls bind. bind finds the four child views by ID and throws a
 * NullPointerException naming the first one that is absent.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickButton;

/**
 * Uses the same title, text and cancel IDs as PlainDialog3Binding, but looks for
 * R.id.dialogOKButton instead of the two option buttons.
 */
public final class PlainDialogBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickButton cancelButton;

  @NonNull
  public final BounceScaleOnClickButton okButton;

  @NonNull
  public final TextView dialogText;

  @NonNull
  public final TextView dialogTitle;

  private PlainDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickButton cancelButton,
      @NonNull BounceScaleOnClickButton okButton, @NonNull TextView dialogText,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.okButton = okButton;
    this.dialogText = dialogText;
    this.dialogTitle = dialogTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The parent is given to the inflater so the root gets layout params that fit it, while false
   * keeps it detached. Attaching is done by addView, and only when attachToParent is true.
   */
  @NonNull
  public static PlainDialogBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.plain_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ID is saved before each search so that a break out of missingId reports the right view.
   * Example: if only dialogTitle is missing, the first three lookups pass and the message names
   * R.id.dialogTitle.
   */
  @NonNull
  public static PlainDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dialogCancelButton;
      BounceScaleOnClickButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.dialogOKButton;
      BounceScaleOnClickButton okButton = rootView.findViewById(id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.dialogText;
      TextView dialogText = rootView.findViewById(id);
      if (dialogText == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = rootView.findViewById(id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new PlainDialogBinding((ConstraintLayout) rootView, cancelButton, okButton,
          dialogText, dialogTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
