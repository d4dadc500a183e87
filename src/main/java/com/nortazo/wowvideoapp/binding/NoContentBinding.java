/*
 * Binds the no-content layout from a view that already exists. It has no inflate. The bindings in
 * this package call it on the view found under their own no-content ID. It checks the image, label
 * and top guideline before wrapping them with the root cast to ConstraintLayout.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.nortazo.wowvideoapp.R;

public final class NoContentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView noContentBoredSteve;

  @NonNull
  public final AppCompatTextView noContentLabel;

  @NonNull
  public final Guideline noContentTopGuideline;

  private NoContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView noContentBoredSteve, @NonNull AppCompatTextView noContentLabel,
      @NonNull Guideline noContentTopGuideline) {
    this.rootView = rootView;
    this.noContentBoredSteve = noContentBoredSteve;
    this.noContentLabel = noContentLabel;
    this.noContentTopGuideline = noContentTopGuideline;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Throws NullPointerException for a missing child and ClassCastException if rootView is not a
   * ConstraintLayout; either one propagates out of the enclosing binding's bind.
   */
  @NonNull
  public static NoContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookup starts from rootView, so these IDs must sit inside the included view and not
      // elsewhere in the parent screen.
      id = R.id.noContentBoredSteve;
      ImageView noContentBoredSteve = (ImageView) rootView.findViewById(id);
      if (noContentBoredSteve == null) {
        break missingId;
      }

      id = R.id.noContentLabel;
      AppCompatTextView noContentLabel = (AppCompatTextView) rootView.findViewById(id);
      if (noContentLabel == null) {
        break missingId;
      }

      id = R.id.noContentTopGuideline;
      Guideline noContentTopGuideline = (Guideline) rootView.findViewById(id);
      if (noContentTopGuideline == null) {
        break missingId;
      }

      // Reached only after the image, label and guideline are all found.
      return new NoContentBinding((ConstraintLayout) rootView, noContentBoredSteve, noContentLabel,
          noContentTopGuideline);
    }
    // The name reported is the child ID, not the ID of the include, so a failure here points
    // inside the no-content layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
