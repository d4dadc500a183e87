/*
 * Gathers the four child views of a header layout with a ConstraintLayout root: a home button, a
 * section title, a guideline and a space. bind looks them up by ID in a fixed order and throws a
 * NullPointerException naming the first ID not found. Otherwise it builds an immutable instance
 * whose fields and getRoot give direct access.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.View;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;

/**
 * Created only through bind, because the constructor is private.
 */
public final class SettingsHeaderBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickImageButton homeButton;

  @NonNull
  public final AppCompatTextView sectionTitle;

  /**
   * The field names shorten their IDs: this one is R.id.topBarHomeButtonLeftGuidelineSettings, and
   * titleSpace is R.id.topBarSettingsHomeTitleSpace.
   */
  @NonNull
  public final Guideline homeButtonLeftGuideline;

  @NonNull
  public final Space titleSpace;

  private SettingsHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickImageButton homeButton,
      @NonNull AppCompatTextView sectionTitle, @NonNull Guideline homeButtonLeftGuideline,
      @NonNull Space titleSpace) {
    this.rootView = rootView;
    this.homeButton = homeButton;
    this.sectionTitle = sectionTitle;
    this.homeButtonLeftGuideline = homeButtonLeftGuideline;
    this.titleSpace = titleSpace;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Binds an existing view. Because id is set before each search, a break carries the failing ID.
   * Example: if R.id.settingsSectionTitle is missing, the second check breaks and the message
   * names it.
   */
  @NonNull
  public static SettingsHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.homeButtonSettings;
      BounceScaleOnClickImageButton homeButton = rootView.findViewById(id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.settingsSectionTitle;
      AppCompatTextView sectionTitle = rootView.findViewById(id);
      if (sectionTitle == null) {
        break missingId;
      }

      id = R.id.topBarHomeButtonLeftGuidelineSettings;
      Guideline homeButtonLeftGuideline = rootView.findViewById(id);
      if (homeButtonLeftGuideline == null) {
        break missingId;
      }

      id = R.id.topBarSettingsHomeTitleSpace;
      Space titleSpace = rootView.findViewById(id);
      if (titleSpace == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a ConstraintLayout.
      return new SettingsHeaderBinding((ConstraintLayout) rootView, homeButton, sectionTitle,
          homeButtonLeftGuideline, titleSpace);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
