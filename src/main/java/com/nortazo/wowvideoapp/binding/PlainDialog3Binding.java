/*
 * Turns the plain_dialog_3 layout into an object that holds its root, three buttons and two text
 * views. Callers either call inflate, which builds the layout, optionally adds it to a parent and
 * then calls bind, or call bind on a root they already have. bind looks up the five views by ID in
 * a fixed order and throws a NullPointerException naming the first one it cannot find.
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
 * It shares R.id.dialogCancelButton, R.id.dialogText and R.id.dialogTitle with PlainDialogBinding,
 * and adds two option buttons in place of the single OK button.
 */
public final class PlainDialog3Binding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickButton cancelButton;

  @NonNull
  public final BounceScaleOnClickButton option2Button;

  @NonNull
  public final BounceScaleOnClickButton option3Button;

  @NonNull
  public final TextView dialogText;

  @NonNull
  public final TextView dialogTitle;

  private PlainDialog3Binding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickButton cancelButton,
      @NonNull BounceScaleOnClickButton option2Button,
      @NonNull BounceScaleOnClickButton option3Button, @NonNull TextView dialogText,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.option2Button = option2Button;
    this.option3Button = option3Button;
    this.dialogText = dialogText;
    this.dialogTitle = dialogTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passing parent with attachToParent false lets the inflater build layout params for the root
   * from that parent without attaching it, and returns the dialog root rather than the parent. The
   * addView call then attaches the root only when the caller asks for it.
   */
  @NonNull
  public static PlainDialog3Binding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.plain_dialog_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup stores its ID in id first, so a break leaves the missing ID there. Example:
   * without R.id.dialogOption2Button, bind stops at the second lookup and the message names that
   * ID.
   */
  @NonNull
  public static PlainDialog3Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dialogCancelButton;
      BounceScaleOnClickButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.dialogOption2Button;
      BounceScaleOnClickButton option2Button = rootView.findViewById(id);
      if (option2Button == null) {
        break missingId;
      }

      id = R.id.dialogOption3Button;
      BounceScaleOnClickButton option3Button = rootView.findViewById(id);
      if (option3Button == null) {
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

      // The root must be a ConstraintLayout itself, or this cast throws ClassCastException.
      return new PlainDialog3Binding((ConstraintLayout) rootView, cancelButton, option2Button,
          option3Button, dialogText, dialogTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
