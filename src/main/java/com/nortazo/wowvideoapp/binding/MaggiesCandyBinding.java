/*
 * Binds the maggies_candy layout, checking that its picture, title and bonus text are present
 * before wrapping them around a ConstraintLayout root.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.R;

public final class MaggiesCandyBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView mcBonusTextView;

  @NonNull
  public final ImageView mcPicture;

  @NonNull
  public final AppCompatTextView mcTitle;

  private MaggiesCandyBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView mcBonusTextView, @NonNull ImageView mcPicture,
      @NonNull AppCompatTextView mcTitle) {
    this.rootView = rootView;
    this.mcBonusTextView = mcBonusTextView;
    this.mcPicture = mcPicture;
    this.mcTitle = mcTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaggiesCandyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that root is the layout's own root; parent, if given, only supplies
    // layout params unless attachToParent adds it.
    View root = inflater.inflate(R.layout.maggies_candy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaggiesCandyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mcBonusTextView;
      // Both text views are cast to AppCompatTextView, so a plain TextView instance under either
      // ID throws ClassCastException.
      AppCompatTextView mcBonusTextView = (AppCompatTextView) rootView.findViewById(id);
      if (mcBonusTextView == null) {
        break missingId;
      }

      id = R.id.mcPicture;
      ImageView mcPicture = (ImageView) rootView.findViewById(id);
      if (mcPicture == null) {
        break missingId;
      }

      // Looked up last, so if both the picture and the title are absent, the error names the
      // picture.
      id = R.id.mcTitle;
      AppCompatTextView mcTitle = (AppCompatTextView) rootView.findViewById(id);
      if (mcTitle == null) {
        break missingId;
      }

      // The root cast requires the layout's root to be a ConstraintLayout.
      return new MaggiesCandyBinding((ConstraintLayout) rootView, mcBonusTextView, mcPicture,
          mcTitle);
    }
    // The message takes the name of whichever of the three IDs failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
