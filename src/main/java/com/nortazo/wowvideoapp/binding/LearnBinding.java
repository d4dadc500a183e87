/*
 * Binds fragment_learn. It exposes the units and unit-parts tab views, a unit list and a video
 * grid, the unit table container and its selection image, a back button, a candy button with its
 * guideline, a loading view, and the included retry and no-content layouts. bind walks the IDs in
 * a fixed order and stops at the first one that is absent, reporting it. Otherwise it builds the
 * holder from the root cast to ConstraintLayout. Several fields share a type, so the field each
 * view lands in depends only on argument order in the constructor call.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;
import com.nortazo.wowvideoapp.views.other.MaggiesCandyButton;
import com.nortazo.wowvideoapp.views.other.SteveMaggieLoadingView;
import com.nortazo.wowvideoapp.views.other.UnitsTabView;

public final class LearnBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaggiesCandyButton learnMaggiesCandyButton;

  @NonNull
  public final Guideline learnMaggiesCandyButtonGuideline;

  @NonNull
  public final RetryBinding retryView;

  @NonNull
  public final UnitsTabView learnUnitPartsTabView;

  @NonNull
  public final UnitsTabView learnUnitsTabView;

  @NonNull
  public final SteveMaggieLoadingView loadingViewLearn;

  @NonNull
  public final NoContentBinding noContentView;

  @NonNull
  public final BounceScaleOnClickImageButton unitButtonBackLearn;

  @NonNull
  public final RecyclerView unitListView;

  @NonNull
  public final ConstraintLayout unitTabViewContainer;

  @NonNull
  public final ConstraintLayout unitTableContentView;

  @NonNull
  public final ImageView unitTableSelectionButton;

  @NonNull
  public final RecyclerView videosGridViewLearn;

  /**
   * Fields are set once here and never looked up again, so a view later removed or replaced in the
   * tree is not reflected in this holder.
   */
  private LearnBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaggiesCandyButton learnMaggiesCandyButton,
      @NonNull Guideline learnMaggiesCandyButtonGuideline, @NonNull RetryBinding retryView,
      @NonNull UnitsTabView learnUnitPartsTabView, @NonNull UnitsTabView learnUnitsTabView,
      @NonNull SteveMaggieLoadingView loadingViewLearn, @NonNull NoContentBinding noContentView,
      @NonNull BounceScaleOnClickImageButton unitButtonBackLearn, @NonNull RecyclerView unitListView,
      @NonNull ConstraintLayout unitTabViewContainer,
      @NonNull ConstraintLayout unitTableContentView, @NonNull ImageView unitTableSelectionButton,
      @NonNull RecyclerView videosGridViewLearn) {
    this.rootView = rootView;
    this.learnMaggiesCandyButton = learnMaggiesCandyButton;
    this.learnMaggiesCandyButtonGuideline = learnMaggiesCandyButtonGuideline;
    this.retryView = retryView;
    this.learnUnitPartsTabView = learnUnitPartsTabView;
    this.learnUnitsTabView = learnUnitsTabView;
    this.loadingViewLearn = loadingViewLearn;
    this.noContentView = noContentView;
    this.unitButtonBackLearn = unitButtonBackLearn;
    this.unitListView = unitListView;
    this.unitTabViewContainer = unitTabViewContainer;
    this.unitTableContentView = unitTableContentView;
    this.unitTableSelectionButton = unitTableSelectionButton;
    this.videosGridViewLearn = videosGridViewLearn;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The root is bound before this returns, so a missing ID surfaces here. When attachToParent is
   * true, the root is already in parent even if bind then throws.
   */
  @NonNull
  public static LearnBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_learn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LearnBinding bind(@NonNull View rootView) {
    int id;
    // The label and the String local below share the name missingId; Java keeps labels and
    // variables in separate namespaces, so both are legal.
    missingId: {
      id = R.id.learnMaggiesCandyButton;
      MaggiesCandyButton learnMaggiesCandyButton = (MaggiesCandyButton) rootView.findViewById(id);
      if (learnMaggiesCandyButton == null) {
        break missingId;
      }

      id = R.id.learnMaggiesCandyButtonGuideline;
      Guideline learnMaggiesCandyButtonGuideline = (Guideline) rootView.findViewById(id);
      if (learnMaggiesCandyButtonGuideline == null) {
        break missingId;
      }

      // The layout ID learnRetryView feeds the field retryView; the found view is wrapped through
      // RetryBinding.bind before the next lookup runs.
      id = R.id.learnRetryView;
      View retryView = rootView.findViewById(id);
      if (retryView == null) {
        break missingId;
      }
      RetryBinding binding_retryView = RetryBinding.bind(retryView);

      // learnUnitPartsTabView and learnUnitsTabView are both UnitsTabView and are told apart only
      // by ID, so swapping their IDs in the XML swaps the fields without any error.
      id = R.id.learnUnitPartsTabView;
      UnitsTabView learnUnitPartsTabView = (UnitsTabView) rootView.findViewById(id);
      if (learnUnitPartsTabView == null) {
        break missingId;
      }

      id = R.id.learnUnitsTabView;
      UnitsTabView learnUnitsTabView = (UnitsTabView) rootView.findViewById(id);
      if (learnUnitsTabView == null) {
        break missingId;
      }

      id = R.id.loadingViewLearn;
      SteveMaggieLoadingView loadingViewLearn = (SteveMaggieLoadingView) rootView.findViewById(id);
      if (loadingViewLearn == null) {
        break missingId;
      }

      id = R.id.noContentViewLearn;
      View noContentView = rootView.findViewById(id);
      if (noContentView == null) {
        break missingId;
      }
      NoContentBinding binding_noContentView = NoContentBinding.bind(noContentView);

      id = R.id.unitButtonBackLearn;
      BounceScaleOnClickImageButton unitButtonBackLearn = (BounceScaleOnClickImageButton) rootView.findViewById(id);
      if (unitButtonBackLearn == null) {
        break missingId;
      }

      id = R.id.unitListView;
      // unitListView and videosGridViewLearn are both RecyclerView; each is matched to its field
      // purely by the ID used in its lookup.
      RecyclerView unitListView = (RecyclerView) rootView.findViewById(id);
      if (unitListView == null) {
        break missingId;
      }

      id = R.id.unitTabViewContainer;
      ConstraintLayout unitTabViewContainer = (ConstraintLayout) rootView.findViewById(id);
      if (unitTabViewContainer == null) {
        break missingId;
      }

      id = R.id.unitTableContentView;
      ConstraintLayout unitTableContentView = (ConstraintLayout) rootView.findViewById(id);
      if (unitTableContentView == null) {
        break missingId;
      }

      id = R.id.unitTableSelectionButton;
      // Bound as ImageView, so any ImageView subclass, such as ImageButton, under this ID passes
      // the cast.
      ImageView unitTableSelectionButton = (ImageView) rootView.findViewById(id);
      if (unitTableSelectionButton == null) {
        break missingId;
      }

      id = R.id.videosGridViewLearn;
      RecyclerView videosGridViewLearn = (RecyclerView) rootView.findViewById(id);
      if (videosGridViewLearn == null) {
        break missingId;
      }

      // Only reached once all thirteen lookups, including both nested binds, have returned
      // non-null results.
      return new LearnBinding((ConstraintLayout) rootView, learnMaggiesCandyButton,
          learnMaggiesCandyButtonGuideline, binding_retryView, learnUnitPartsTabView,
          learnUnitsTabView, loadingViewLearn, binding_noContentView, unitButtonBackLearn, unitListView,
          unitTabViewContainer, unitTableContentView, unitTableSelectionButton, videosGridViewLearn);
    }
    // If unitListView is absent, every lookup before it has succeeded and id holds
    // R.id.unitListView, so the thrown message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
