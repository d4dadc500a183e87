/*
 * Binds the fragment_downloads layout into one object. It holds the video grid, the remove-all
 * button, three filter toggle buttons, the included no-content layout, and the right-bar container
 * with its spacers and guidelines. inflate creates the tree and passes the root to bind. bind
 * looks up each ID in turn, casts each view to its declared type, and builds the holder only after
 * all are found. Layout-only pieces such as Space and Guideline are required too, so removing any
 * of them from the XML makes bind throw. The holder keeps the root for getRoot.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickToggleButton;

public final class DownloadsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView downloadedVideosGridView;

  @NonNull
  public final BounceScaleOnClickImageButton downloadsRemoveAllButton;

  @NonNull
  public final BounceScaleOnClickToggleButton filterButtonBonusDownloads;

  @NonNull
  public final BounceScaleOnClickToggleButton filterButtonSongsDownloads;

  @NonNull
  public final BounceScaleOnClickToggleButton filterButtonStoriesDownloads;

  @NonNull
  public final NoContentBinding noContentView;

  @NonNull
  public final ConstraintLayout rightBarDownloads;

  @NonNull
  public final View rightBarNotchSupport;

  @NonNull
  public final Space rightBarSpacer0Downloads;

  @NonNull
  public final Space rightBarSpacer1Downloads;

  @NonNull
  public final Space rightBarSpacer2Downloads;

  @NonNull
  public final Guideline rightBarTopGuidelineDownloads;

  @NonNull
  public final Guideline topBarMarginGuideline;

  /**
   * Argument order must match the call at the end of bind. Several parameters share a type (three
   * toggle buttons, three spaces, two guidelines), so a swap would still compile but would put a
   * view in the wrong field.
   */
  private DownloadsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView downloadedVideosGridView,
      @NonNull BounceScaleOnClickImageButton downloadsRemoveAllButton,
      @NonNull BounceScaleOnClickToggleButton filterButtonBonusDownloads,
      @NonNull BounceScaleOnClickToggleButton filterButtonSongsDownloads,
      @NonNull BounceScaleOnClickToggleButton filterButtonStoriesDownloads,
      @NonNull NoContentBinding noContentView, @NonNull ConstraintLayout rightBarDownloads,
      @NonNull View rightBarNotchSupport, @NonNull Space rightBarSpacer0Downloads,
      @NonNull Space rightBarSpacer1Downloads, @NonNull Space rightBarSpacer2Downloads,
      @NonNull Guideline rightBarTopGuidelineDownloads, @NonNull Guideline topBarMarginGuideline) {
    this.rootView = rootView;
    this.downloadedVideosGridView = downloadedVideosGridView;
    this.downloadsRemoveAllButton = downloadsRemoveAllButton;
    this.filterButtonBonusDownloads = filterButtonBonusDownloads;
    this.filterButtonSongsDownloads = filterButtonSongsDownloads;
    this.filterButtonStoriesDownloads = filterButtonStoriesDownloads;
    this.noContentView = noContentView;
    this.rightBarDownloads = rightBarDownloads;
    this.rightBarNotchSupport = rightBarNotchSupport;
    this.rightBarSpacer0Downloads = rightBarSpacer0Downloads;
    this.rightBarSpacer1Downloads = rightBarSpacer1Downloads;
    this.rightBarSpacer2Downloads = rightBarSpacer2Downloads;
    this.rightBarTopGuidelineDownloads = rightBarTopGuidelineDownloads;
    this.topBarMarginGuideline = topBarMarginGuideline;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Returns the binding for a fresh fragment_downloads tree; with attachToParent false, the caller
   * must add getRoot to a container itself.
   */
  @NonNull
  public static DownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is the single exit for every failed lookup: a break skips past the
    // constructor call straight to the error path below.
    missingId: {
      id = R.id.downloadedVideosGridView;
      // If a view with this ID exists but is not a RecyclerView, the cast throws
      // ClassCastException instead of the missing-view error.
      RecyclerView downloadedVideosGridView = (RecyclerView) rootView.findViewById(id);
      if (downloadedVideosGridView == null) {
        break missingId;
      }

      id = R.id.downloadsRemoveAllButton;
      BounceScaleOnClickImageButton downloadsRemoveAllButton = (BounceScaleOnClickImageButton) rootView.findViewById(id);
      if (downloadsRemoveAllButton == null) {
        break missingId;
      }

      id = R.id.filterButtonBonusDownloads;
      BounceScaleOnClickToggleButton filterButtonBonusDownloads = (BounceScaleOnClickToggleButton) rootView.findViewById(id);
      if (filterButtonBonusDownloads == null) {
        break missingId;
      }

      id = R.id.filterButtonSongsDownloads;
      BounceScaleOnClickToggleButton filterButtonSongsDownloads = (BounceScaleOnClickToggleButton) rootView.findViewById(id);
      if (filterButtonSongsDownloads == null) {
        break missingId;
      }

      id = R.id.filterButtonStoriesDownloads;
      BounceScaleOnClickToggleButton filterButtonStoriesDownloads = (BounceScaleOnClickToggleButton) rootView.findViewById(id);
      if (filterButtonStoriesDownloads == null) {
        break missingId;
      }

      id = R.id.noContentViewDownloads;
      View noContentView = rootView.findViewById(id);
      if (noContentView == null) {
        break missingId;
      }
      // NoContentBinding.bind checks the include's own children and casts it to ConstraintLayout,
      // so a broken no-content layout throws from inside that call and names its own missing ID.
      NoContentBinding binding_noContentView = NoContentBinding.bind(noContentView);

      id = R.id.rightBarDownloads;
      ConstraintLayout rightBarDownloads = (ConstraintLayout) rootView.findViewById(id);
      if (rightBarDownloads == null) {
        break missingId;
      }

      // Held as a plain View, so a view of any type under this ID is accepted.
      id = R.id.rightBarNotchSupport;
      View rightBarNotchSupport = rootView.findViewById(id);
      if (rightBarNotchSupport == null) {
        break missingId;
      }

      // The cast targets the androidx.legacy Space class; a framework android.widget.Space under
      // this ID would throw ClassCastException.
      id = R.id.rightBarSpacer0Downloads;
      Space rightBarSpacer0Downloads = (Space) rootView.findViewById(id);
      if (rightBarSpacer0Downloads == null) {
        break missingId;
      }

      id = R.id.rightBarSpacer1Downloads;
      Space rightBarSpacer1Downloads = (Space) rootView.findViewById(id);
      if (rightBarSpacer1Downloads == null) {
        break missingId;
      }

      id = R.id.rightBarSpacer2Downloads;
      Space rightBarSpacer2Downloads = (Space) rootView.findViewById(id);
      if (rightBarSpacer2Downloads == null) {
        break missingId;
      }

      id = R.id.rightBarTopGuidelineDownloads;
      Guideline rightBarTopGuidelineDownloads = (Guideline) rootView.findViewById(id);
      if (rightBarTopGuidelineDownloads == null) {
        break missingId;
      }

      id = R.id.topBarMarginGuideline;
      Guideline topBarMarginGuideline = (Guideline) rootView.findViewById(id);
      if (topBarMarginGuideline == null) {
        break missingId;
      }

      // Reached only when every lookup above has succeeded. The root itself is cast to
      // ConstraintLayout, so binding a tree with a root of another type throws ClassCastException.
      return new DownloadsBinding((ConstraintLayout) rootView, downloadedVideosGridView,
          downloadsRemoveAllButton, filterButtonBonusDownloads, filterButtonSongsDownloads,
          filterButtonStoriesDownloads, binding_noContentView, rightBarDownloads, rightBarNotchSupport,
          rightBarSpacer0Downloads, rightBarSpacer1Downloads, rightBarSpacer2Downloads,
          rightBarTopGuidelineDownloads, topBarMarginGuideline);
    }
    // Runs only after a break. For example, a layout without topBarMarginGuideline makes
    // getResourceName return that ID's name, and the exception message ends with it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
