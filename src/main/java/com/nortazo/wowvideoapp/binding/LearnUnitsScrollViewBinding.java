/*
 * Binds learn_units_scroll_view, whose root must be a ScrollView, and exposes the LinearLayout
 * that holds its scrolling content.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.wowvideoapp.R;

public final class LearnUnitsScrollViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout learnUnitsContentLinearLayout;

  private LearnUnitsScrollViewBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout learnUnitsContentLinearLayout) {
    this.rootView = rootView;
    this.learnUnitsContentLinearLayout = learnUnitsContentLinearLayout;
  }

  @NonNull
  public static LearnUnitsScrollViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so that root is the ScrollView itself; it is added to
    // parent only on request.
    View root = inflater.inflate(R.layout.learn_units_scroll_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LearnUnitsScrollViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.learnUnitsContentLinearLayout;
      LinearLayout learnUnitsContentLinearLayout = (LinearLayout) rootView.findViewById(id);
      // A missing content layout breaks to the error path, which reports
      // learnUnitsContentLinearLayout by name.
      if (learnUnitsContentLinearLayout == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when bind gets a view that is not a ScrollView,
      // even if the linear layout is found inside it.
      return new LearnUnitsScrollViewBinding((ScrollView) rootView, learnUnitsContentLinearLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
