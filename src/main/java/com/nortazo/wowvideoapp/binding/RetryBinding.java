/*
 * Typed holder for a retry view tree that has already been built. bind is the only way to get an
 * instance: it finds a retry button, a laughing image and two guidelines by id in a fixed order,
 * and throws with the first missing id's resource name.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickButton;

public final class RetryBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickButton retryButton;

  @NonNull
  public final ImageView retryLaughingSteve;

  @NonNull
  public final Guideline retryLeftGuideline;

  @NonNull
  public final Guideline retryTopGuideline;

  private RetryBinding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickButton retryButton, @NonNull ImageView retryLaughingSteve,
      @NonNull Guideline retryLeftGuideline, @NonNull Guideline retryTopGuideline) {
    this.rootView = rootView;
    this.retryButton = retryButton;
    this.retryLaughingSteve = retryLaughingSteve;
    this.retryLeftGuideline = retryLeftGuideline;
    this.retryTopGuideline = retryTopGuideline;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Takes an existing view tree; its root must be a ConstraintLayout, which is checked only by the
   * cast on the return.
   */
  @NonNull
  public static RetryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      // id is set before each lookup so that a break names the view just tried.
      id = R.id.retryButton;
      BounceScaleOnClickButton retryButton = rootView.findViewById(id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.retryLaughingSteve;
      ImageView retryLaughingSteve = rootView.findViewById(id);
      if (retryLaughingSteve == null) {
        break missingId;
      }

      id = R.id.retryLeftGuideline;
      Guideline retryLeftGuideline = rootView.findViewById(id);
      if (retryLeftGuideline == null) {
        break missingId;
      }

      id = R.id.retryTopGuideline;
      Guideline retryTopGuideline = rootView.findViewById(id);
      if (retryTopGuideline == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded.
      return new RetryBinding((ConstraintLayout) rootView, retryButton, retryLaughingSteve,
          retryLeftGuideline, retryTopGuideline);
    }
    // Only reachable through a break; getResourceName renders the failing id as a
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
