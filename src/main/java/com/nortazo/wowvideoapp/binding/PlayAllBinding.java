/*
 * Binds fragment_play_all. It holds three filter toggle buttons, a loading view, the included
 * no-content and retry layouts, the right-bar container with its spacers, notch view and
 * guideline, and the video grid. inflate creates the tree and hands the root to bind. bind
 * resolves each ID in order and builds the holder only when all are present. The first absent ID
 * ends the walk with a NullPointerException naming it. Nested bindings are built during the walk,
 * so their errors surface in the same call.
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
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickToggleButton;
import com.nortazo.wowvideoapp.views.other.SteveMaggieLoadingView;

public final class PlayAllBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BounceScaleOnClickToggleButton filterButtonBonusPlayAll;

  @NonNull
  public final BounceScaleOnClickToggleButton filterButtonSongsPlayAll;

  @NonNull
  public final BounceScaleOnClickToggleButton filterButtonStoriesPlayAll;

  @NonNull
  public final SteveMaggieLoadingView loadingViewPlayAll;

  @NonNull
  public final NoContentBinding noContentView;

  @NonNull
  public final RetryBinding retryView;

  @NonNull
  public final View rightBarNotchSupportPA;

  @NonNull
  public final ConstraintLayout rightBarPlayAll;

  @NonNull
  public final Space rightBarSpacer0PlayAll;

  @NonNull
  public final Space rightBarSpacer1PlayAll;

  @NonNull
  public final Guideline rightBarTopGuidelinePlayAll;

  @NonNull
  public final RecyclerView videosGridViewPlayAll;

  /**
   * Takes only resolved views from bind. The three toggle buttons and the two spaces share types,
   * so their argument order must match the call in bind or the fields silently receive the wrong
   * views.
   */
  private PlayAllBinding(@NonNull ConstraintLayout rootView,
      @NonNull BounceScaleOnClickToggleButton filterButtonBonusPlayAll,
      @NonNull BounceScaleOnClickToggleButton filterButtonSongsPlayAll,
      @NonNull BounceScaleOnClickToggleButton filterButtonStoriesPlayAll,
      @NonNull SteveMaggieLoadingView loadingViewPlayAll, @NonNull NoContentBinding noContentView,
      @NonNull RetryBinding retryView, @NonNull View rightBarNotchSupportPA,
      @NonNull ConstraintLayout rightBarPlayAll, @NonNull Space rightBarSpacer0PlayAll,
      @NonNull Space rightBarSpacer1PlayAll, @NonNull Guideline rightBarTopGuidelinePlayAll,
      @NonNull RecyclerView videosGridViewPlayAll) {
    this.rootView = rootView;
    this.filterButtonBonusPlayAll = filterButtonBonusPlayAll;
    this.filterButtonSongsPlayAll = filterButtonSongsPlayAll;
    this.filterButtonStoriesPlayAll = filterButtonStoriesPlayAll;
    this.loadingViewPlayAll = loadingViewPlayAll;
    this.noContentView = noContentView;
    this.retryView = retryView;
    this.rightBarNotchSupportPA = rightBarNotchSupportPA;
    this.rightBarPlayAll = rightBarPlayAll;
    this.rightBarSpacer0PlayAll = rightBarSpacer0PlayAll;
    this.rightBarSpacer1PlayAll = rightBarSpacer1PlayAll;
    this.rightBarTopGuidelinePlayAll = rightBarTopGuidelinePlayAll;
    this.videosGridViewPlayAll = videosGridViewPlayAll;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Binding happens before this returns; with attachToParent true, parent must be non-null, and
   * the root is added before bind can throw.
   */
  @NonNull
  public static PlayAllBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_play_all, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayAllBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If the IDs of the three filter toggles are swapped in the XML, their fields swap without
      // any error, since all three are the same class.
      id = R.id.filterButtonBonusPlayAll;
      BounceScaleOnClickToggleButton filterButtonBonusPlayAll = (BounceScaleOnClickToggleButton) rootView.findViewById(id);
      if (filterButtonBonusPlayAll == null) {
        break missingId;
      }

      id = R.id.filterButtonSongsPlayAll;
      BounceScaleOnClickToggleButton filterButtonSongsPlayAll = (BounceScaleOnClickToggleButton) rootView.findViewById(id);
      if (filterButtonSongsPlayAll == null) {
        break missingId;
      }

      id = R.id.filterButtonStoriesPlayAll;
      BounceScaleOnClickToggleButton filterButtonStoriesPlayAll = (BounceScaleOnClickToggleButton) rootView.findViewById(id);
      if (filterButtonStoriesPlayAll == null) {
        break missingId;
      }

      id = R.id.loadingViewPlayAll;
      SteveMaggieLoadingView loadingViewPlayAll = (SteveMaggieLoadingView) rootView.findViewById(id);
      if (loadingViewPlayAll == null) {
        break missingId;
      }

      // The no-content include is bound before the retry include, so when both are broken the
      // no-content error is the one reported.
      id = R.id.noContentViewPlayAll;
      View noContentView = rootView.findViewById(id);
      if (noContentView == null) {
        break missingId;
      }
      NoContentBinding binding_noContentView = NoContentBinding.bind(noContentView);

      // The layout ID playAllRetryView becomes the field retryView; the view is wrapped through
      // RetryBinding.bind before the lookups continue.
      id = R.id.playAllRetryView;
      View retryView = rootView.findViewById(id);
      if (retryView == null) {
        break missingId;
      }
      RetryBinding binding_retryView = RetryBinding.bind(retryView);

      // Held as a plain View, so its type in the layout may change without affecting this cast.
      id = R.id.rightBarNotchSupportPA;
      View rightBarNotchSupportPA = rootView.findViewById(id);
      if (rightBarNotchSupportPA == null) {
        break missingId;
      }

      id = R.id.rightBarPlayAll;
      ConstraintLayout rightBarPlayAll = (ConstraintLayout) rootView.findViewById(id);
      if (rightBarPlayAll == null) {
        break missingId;
      }

      id = R.id.rightBarSpacer0PlayAll;
      Space rightBarSpacer0PlayAll = (Space) rootView.findViewById(id);
      if (rightBarSpacer0PlayAll == null) {
        break missingId;
      }

      id = R.id.rightBarSpacer1PlayAll;
      Space rightBarSpacer1PlayAll = (Space) rootView.findViewById(id);
      if (rightBarSpacer1PlayAll == null) {
        break missingId;
      }

      // The guideline must be present even though it only shapes the layout; its absence throws
      // like any other view.
      id = R.id.rightBarTopGuidelinePlayAll;
      Guideline rightBarTopGuidelinePlayAll = (Guideline) rootView.findViewById(id);
      if (rightBarTopGuidelinePlayAll == null) {
        break missingId;
      }

      id = R.id.videosGridViewPlayAll;
      RecyclerView videosGridViewPlayAll = (RecyclerView) rootView.findViewById(id);
      if (videosGridViewPlayAll == null) {
        break missingId;
      }

      // Runs once all twelve lookups have succeeded, with the root cast to ConstraintLayout.
      return new PlayAllBinding((ConstraintLayout) rootView, filterButtonBonusPlayAll,
          filterButtonSongsPlayAll, filterButtonStoriesPlayAll, loadingViewPlayAll,
          binding_noContentView, binding_retryView, rightBarNotchSupportPA, rightBarPlayAll,
          rightBarSpacer0PlayAll, rightBarSpacer1PlayAll, rightBarTopGuidelinePlayAll,
          videosGridViewPlayAll);
    }
    // For example, a layout lacking videosGridViewPlayAll passes every earlier check, and the
    // message then ends with that grid's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
