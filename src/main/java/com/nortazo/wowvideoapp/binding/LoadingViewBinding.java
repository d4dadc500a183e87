/*
 * Binds loading_view, which is inflated straight into a caller-supplied parent instead of having a
 * root of its own. inflate attaches the layout's children to parent and then binds parent itself,
 * so the stored root is that parent.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.R;

import java.util.Objects;

public final class LoadingViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView maggieView;

  @NonNull
  public final ConstraintLayout rotatingView;

  @NonNull
  public final ImageView steveHeadView;

  private LoadingViewBinding(@NonNull View rootView, @NonNull ImageView maggieView,
      @NonNull ConstraintLayout rotatingView, @NonNull ImageView steveHeadView) {
    this.rootView = rootView;
    this.maggieView = maggieView;
    this.rotatingView = rotatingView;
    this.steveHeadView = steveHeadView;
  }

  @NonNull
  public static LoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with a NullPointerException whose message is "parent", before any
    // inflation.
    Objects.requireNonNull(parent, "parent");
    // Passing parent as the root attaches the inflated views to it, which is why the lookups in
    // bind then run against parent.
    inflater.inflate(R.layout.loading_view, parent);
    return bind(parent);
  }

  @NonNull
  public static LoadingViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.maggieView;
      ImageView maggieView = (ImageView) rootView.findViewById(id);
      if (maggieView == null) {
        break missingId;
      }

      id = R.id.rotatingView;
      ConstraintLayout rotatingView = (ConstraintLayout) rootView.findViewById(id);
      if (rotatingView == null) {
        break missingId;
      }

      id = R.id.steveHeadView;
      ImageView steveHeadView = (ImageView) rootView.findViewById(id);
      if (steveHeadView == null) {
        break missingId;
      }

      // rootView is stored uncast as a View, so any container holding these three IDs can be
      // bound.
      return new LoadingViewBinding(rootView, maggieView, rotatingView, steveHeadView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
