/*
 * Keeps named references to the ten views of a header layout: two image buttons, a section title,
 * an icon frame with an image, overlay image and progress bar, a guideline and two spaces. bind
 * searches the given root and its descendants by ID in a fixed order, and the first null breaks
 * out of the labelled block. A NullPointerException naming that ID follows the break. When every
 * view is found, the private constructor stores them in final fields, and getRoot returns the
 * ConstraintLayout root.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;

/**
 * Only bind creates instances, so the root and all ten views come from one lookup pass and cannot
 * be reassigned.
 */
public final class PlayAllHeaderBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickImageButton homeButtonPlayAll;

  @NonNull
  public final BounceScaleOnClickImageButton learnButtonPlayAll;

  /**
   * The icon frame and the three icon views are looked up independently across the subtree.
   * Nothing in bind requires the image, overlay or progress bar to be children of this frame.
   */
  @NonNull
  public final FrameLayout bookIconFrame;

  @NonNull
  public final AppCompatTextView sectionTitle;

  @NonNull
  public final ImageView bookIcon;

  @NonNull
  public final ImageView bookIconDemoOverlay;

  @NonNull
  public final ProgressBar bookIconProgressBar;

  /**
   * Field names match the IDs only for the two buttons. This guideline comes from
   * R.id.topBarHomeButtonLeftGuidelinePlayAll, and the spaces from
   * R.id.topBarPlayAllBookTitleSpace and R.id.topBarPlayAllHomeBookSpace.
   */
  @NonNull
  public final Guideline homeButtonLeftGuideline;

  @NonNull
  public final Space bookTitleSpace;

  @NonNull
  public final Space homeBookSpace;

  private PlayAllHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickImageButton homeButtonPlayAll,
      @NonNull BounceScaleOnClickImageButton learnButtonPlayAll,
      @NonNull FrameLayout bookIconFrame, @NonNull AppCompatTextView sectionTitle,
      @NonNull ImageView bookIcon, @NonNull ImageView bookIconDemoOverlay,
      @NonNull ProgressBar bookIconProgressBar, @NonNull Guideline homeButtonLeftGuideline,
      @NonNull Space bookTitleSpace, @NonNull Space homeBookSpace) {
    this.rootView = rootView;
    this.homeButtonPlayAll = homeButtonPlayAll;
    this.learnButtonPlayAll = learnButtonPlayAll;
    this.bookIconFrame = bookIconFrame;
    this.sectionTitle = sectionTitle;
    this.bookIcon = bookIcon;
    this.bookIconDemoOverlay = bookIconDemoOverlay;
    this.bookIconProgressBar = bookIconProgressBar;
    this.homeButtonLeftGuideline = homeButtonLeftGuideline;
    this.bookTitleSpace = bookTitleSpace;
    this.homeBookSpace = homeBookSpace;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Needs a view that already exists. The id variable is reassigned just before each findViewById,
   * so the value held at a break is always the ID whose lookup failed.
   */
  @NonNull
  public static PlayAllHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Only the first gap is reported. Example: if R.id.playAllSectionTitle and
    // R.id.topBarPlayAllHomeBookSpace are both absent, the fourth check breaks with id equal to
    // R.id.playAllSectionTitle, and the remaining lookups are skipped.
    missingId: {
      id = R.id.homeButtonPlayAll;
      BounceScaleOnClickImageButton homeButtonPlayAll = rootView.findViewById(id);
      if (homeButtonPlayAll == null) {
        break missingId;
      }

      id = R.id.learnButtonPlayAll;
      BounceScaleOnClickImageButton learnButtonPlayAll = rootView.findViewById(id);
      if (learnButtonPlayAll == null) {
        break missingId;
      }

      id = R.id.playAllBookIconFrameLayout;
      FrameLayout bookIconFrame = rootView.findViewById(id);
      if (bookIconFrame == null) {
        break missingId;
      }

      id = R.id.playAllSectionTitle;
      AppCompatTextView sectionTitle = rootView.findViewById(id);
      if (sectionTitle == null) {
        break missingId;
      }

      id = R.id.playAllTopBarBookIcon;
      ImageView bookIcon = rootView.findViewById(id);
      if (bookIcon == null) {
        break missingId;
      }

      id = R.id.playAllTopBarBookIconDemoOverlay;
      ImageView bookIconDemoOverlay = rootView.findViewById(id);
      if (bookIconDemoOverlay == null) {
        break missingId;
      }

      id = R.id.playAllTopBarBookIconProgressBar;
      ProgressBar bookIconProgressBar = rootView.findViewById(id);
      if (bookIconProgressBar == null) {
        break missingId;
      }

      id = R.id.topBarHomeButtonLeftGuidelinePlayAll;
      Guideline homeButtonLeftGuideline = rootView.findViewById(id);
      if (homeButtonLeftGuideline == null) {
        break missingId;
      }

      id = R.id.topBarPlayAllBookTitleSpace;
      Space bookTitleSpace = rootView.findViewById(id);
      if (bookTitleSpace == null) {
        break missingId;
      }

      id = R.id.topBarPlayAllHomeBookSpace;
      Space homeBookSpace = rootView.findViewById(id);
      if (homeBookSpace == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after every child was found. A root of another
      // type throws ClassCastException here.
      return new PlayAllHeaderBinding((ConstraintLayout) rootView, homeButtonPlayAll,
          learnButtonPlayAll, bookIconFrame, sectionTitle, bookIcon, bookIconDemoOverlay,
          bookIconProgressBar, homeButtonLeftGuideline, bookTitleSpace, homeBookSpace);
    }
    // Reachable only through break. getResourceName gives the package:type/entry form of the
    // failing ID for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
