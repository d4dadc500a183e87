/*
 * Wraps the ten views of a header layout, including an icon frame with its image, overlay image
 * and progress bar, behind named fields on one object. The static bind method walks the hierarchy
 * under the given root with findViewById, one ID at a time in a fixed order. At the first lookup
 * that returns null it leaves the labelled block and throws a NullPointerException naming that ID.
 * Otherwise it builds the instance through the private constructor, and getRoot returns the same
 * root cast to ConstraintLayout.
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
 * Instances are immutable and can only come from bind, since the sole constructor is private.
 */
public final class LearnHeaderBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickImageButton homeButton;

  /**
   * The frame, bookIcon, bookIconDemoOverlay and bookIconProgressBar are found by separate lookups
   * over the whole subtree. bind does not check that the three icon views actually sit inside this
   * frame.
   */
  @NonNull
  public final FrameLayout learnBookIconFrame;

  @NonNull
  public final AppCompatTextView learnSectionTitle;

  @NonNull
  public final ImageView bookIcon;

  @NonNull
  public final ImageView bookIconDemoOverlay;

  @NonNull
  public final ProgressBar bookIconProgressBar;

  @NonNull
  public final BounceScaleOnClickImageButton playAllButton;

  /**
   * Its ID is R.id.topBarHomeButtonLeftGuidelineLearn, while the two spaces below come from
   * R.id.topBarLearnBookTitleSpace and R.id.topBarLearnHomeBookSpace. The field names drop that
   * prefix and suffix.
   */
  @NonNull
  public final Guideline homeButtonLeftGuideline;

  @NonNull
  public final Space bookTitleSpace;

  @NonNull
  public final Space homeBookSpace;

  private LearnHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickImageButton homeButton,
      @NonNull FrameLayout learnBookIconFrame, @NonNull AppCompatTextView learnSectionTitle,
      @NonNull ImageView bookIcon, @NonNull ImageView bookIconDemoOverlay,
      @NonNull ProgressBar bookIconProgressBar,
      @NonNull BounceScaleOnClickImageButton playAllButton,
      @NonNull Guideline homeButtonLeftGuideline, @NonNull Space bookTitleSpace,
      @NonNull Space homeBookSpace) {
    this.rootView = rootView;
    this.homeButton = homeButton;
    this.learnBookIconFrame = learnBookIconFrame;
    this.learnSectionTitle = learnSectionTitle;
    this.bookIcon = bookIcon;
    this.bookIconDemoOverlay = bookIconDemoOverlay;
    this.bookIconProgressBar = bookIconProgressBar;
    this.playAllButton = playAllButton;
    this.homeButtonLeftGuideline = homeButtonLeftGuideline;
    this.bookTitleSpace = bookTitleSpace;
    this.homeBookSpace = homeBookSpace;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Needs a view that is already inflated, because no inflation happens here. Before each search,
   * id is overwritten with the ID being sought, so whatever breaks out of missingId carries the ID
   * that was not found.
   */
  @NonNull
  public static LearnHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow the field order. Example: with learnTopBarBookIcon and playAllButtonLearn
    // both missing, the fourth check breaks with id equal to R.id.learnTopBarBookIcon. That is the
    // only name reported, and the last six views are never searched.
    missingId: {
      id = R.id.homeButtonLearn;
      BounceScaleOnClickImageButton homeButton = rootView.findViewById(id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.learnBookIconFrameLayout;
      FrameLayout learnBookIconFrame = rootView.findViewById(id);
      if (learnBookIconFrame == null) {
        break missingId;
      }

      id = R.id.learnSectionTitle;
      AppCompatTextView learnSectionTitle = rootView.findViewById(id);
      if (learnSectionTitle == null) {
        break missingId;
      }

      id = R.id.learnTopBarBookIcon;
      ImageView bookIcon = rootView.findViewById(id);
      if (bookIcon == null) {
        break missingId;
      }

      id = R.id.learnTopBarBookIconDemoOverlay;
      ImageView bookIconDemoOverlay = rootView.findViewById(id);
      if (bookIconDemoOverlay == null) {
        break missingId;
      }

      id = R.id.learnTopBarBookIconProgressBar;
      ProgressBar bookIconProgressBar = rootView.findViewById(id);
      if (bookIconProgressBar == null) {
        break missingId;
      }

      id = R.id.playAllButtonLearn;
      BounceScaleOnClickImageButton playAllButton = rootView.findViewById(id);
      if (playAllButton == null) {
        break missingId;
      }

      id = R.id.topBarHomeButtonLeftGuidelineLearn;
      Guideline homeButtonLeftGuideline = rootView.findViewById(id);
      if (homeButtonLeftGuideline == null) {
        break missingId;
      }

      id = R.id.topBarLearnBookTitleSpace;
      Space bookTitleSpace = rootView.findViewById(id);
      if (bookTitleSpace == null) {
        break missingId;
      }

      id = R.id.topBarLearnHomeBookSpace;
      Space homeBookSpace = rootView.findViewById(id);
      if (homeBookSpace == null) {
        break missingId;
      }

      // The cast demands that the root itself be a ConstraintLayout. Any other root throws
      // ClassCastException at this point, after all ten lookups have passed.
      return new LearnHeaderBinding((ConstraintLayout) rootView, homeButton, learnBookIconFrame,
          learnSectionTitle, bookIcon, bookIconDemoOverlay, bookIconProgressBar, playAllButton,
          homeButtonLeftGuideline, bookTitleSpace, homeBookSpace);
    }
    // Runs only after a break. getResourceName maps the failing numeric ID to a package:type/entry
    // string, which is appended to the fixed message of the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
