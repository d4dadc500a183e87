/*
 * Collects the six views of a header layout under a ConstraintLayout root into one immutable
 * holder. The bind method looks each view up by ID in a fixed order and bails out on the first
 * null, reporting that ID's resource name in a NullPointerException. Otherwise it hands the root
 * and every view to the private constructor. The public fields and getRoot then give callers
 * direct access without further findViewById calls.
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
 * There is no public constructor, so every instance comes from bind and carries views taken from
 * the same root.
 */
public final class DownloadsHeaderBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView downloadsLimitLabel;

  @NonNull
  public final AppCompatTextView downloadsSectionTitle;

  @NonNull
  public final AppCompatTextView downloadsTakenSpaceLabel;

  /**
   * homeButton is found by R.id.homeButtonDownloads, and the two fields after it use
   * R.id.topBarDownloadsHomeTitleSpace and R.id.topBarHomeButtonLeftGuidelineDownloads. Renaming
   * an ID in the layout must be matched in bind, not here.
   */
  @NonNull
  public final BounceScaleOnClickImageButton homeButton;

  @NonNull
  public final Space titleSpace;

  @NonNull
  public final Guideline homeButtonLeftGuideline;

  private DownloadsHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView downloadsLimitLabel,
      @NonNull AppCompatTextView downloadsSectionTitle,
      @NonNull AppCompatTextView downloadsTakenSpaceLabel,
      @NonNull BounceScaleOnClickImageButton homeButton, @NonNull Space titleSpace,
      @NonNull Guideline homeButtonLeftGuideline) {
    this.rootView = rootView;
    this.downloadsLimitLabel = downloadsLimitLabel;
    this.downloadsSectionTitle = downloadsSectionTitle;
    this.downloadsTakenSpaceLabel = downloadsTakenSpaceLabel;
    this.homeButton = homeButton;
    this.titleSpace = titleSpace;
    this.homeButtonLeftGuideline = homeButtonLeftGuideline;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Binds an already inflated view. Each lookup stores its ID in id before searching, so a break
   * out of missingId always leaves the failing ID behind for the error message.
   */
  @NonNull
  public static DownloadsHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Example: if downloadsLimitLabel and homeButton are both missing, the first check breaks with
    // id set to R.id.downloadsLimitLabel. Only that ID is reported, and the others are never
    // searched.
    missingId: {
      id = R.id.downloadsLimitLabel;
      AppCompatTextView downloadsLimitLabel = rootView.findViewById(id);
      if (downloadsLimitLabel == null) {
        break missingId;
      }

      id = R.id.downloadsSectionTitle;
      AppCompatTextView downloadsSectionTitle = rootView.findViewById(id);
      if (downloadsSectionTitle == null) {
        break missingId;
      }

      id = R.id.downloadsTakenSpaceLabel;
      AppCompatTextView downloadsTakenSpaceLabel = rootView.findViewById(id);
      if (downloadsTakenSpaceLabel == null) {
        break missingId;
      }

      id = R.id.homeButtonDownloads;
      BounceScaleOnClickImageButton homeButton = rootView.findViewById(id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.topBarDownloadsHomeTitleSpace;
      Space titleSpace = rootView.findViewById(id);
      if (titleSpace == null) {
        break missingId;
      }

      id = R.id.topBarHomeButtonLeftGuidelineDownloads;
      Guideline homeButtonLeftGuideline = rootView.findViewById(id);
      if (homeButtonLeftGuideline == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout. A different root type fails here with
      // ClassCastException even though all children were found.
      return new DownloadsHeaderBinding((ConstraintLayout) rootView, downloadsLimitLabel,
          downloadsSectionTitle, downloadsTakenSpaceLabel, homeButton, titleSpace,
          homeButtonLeftGuideline);
    }
    // Both names used here come from the resources of the root's context. The string concatenation
    // yields "Missing required view with ID: " followed by the package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
