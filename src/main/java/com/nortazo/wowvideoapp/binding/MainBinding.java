/*
 * Typed holder for the activity_main layout. It holds an OptionalSwipeViewPager, a fragment
 * container FrameLayout, a top bar with a margin guideline, and five header sections exposed as
 * their own binding objects. bind looks up nine views by id in a fixed order inside a labeled
 * block. For each header it finds the included view by its *Layout id and wraps it with that
 * header binding's bind. The first null lookup breaks to one error path that throws with the
 * failing id's resource name.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.other.OptionalSwipeViewPager;

public final class MainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final OptionalSwipeViewPager contentViewPager;

  @NonNull
  public final FrameLayout mainFragmentContainer;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Not a view but a nested binding built from the view with id topBarBooksLayout; the other
   * header fields below follow the same pattern with their own *Layout ids.
   */
  @NonNull
  public final BooksHeaderBinding topBarBooks;

  @NonNull
  public final DownloadsHeaderBinding topBarDownloads;

  @NonNull
  public final LearnHeaderBinding topBarLearn;

  @NonNull
  public final Guideline topBarMarginGuideline;

  @NonNull
  public final PlayAllHeaderBinding topBarPlayAll;

  @NonNull
  public final SettingsHeaderBinding topBarSettings;

  private MainBinding(@NonNull ConstraintLayout rootView,
      @NonNull OptionalSwipeViewPager contentViewPager,
      @NonNull FrameLayout mainFragmentContainer, @NonNull ConstraintLayout topBar,
      @NonNull BooksHeaderBinding topBarBooks, @NonNull DownloadsHeaderBinding topBarDownloads,
      @NonNull LearnHeaderBinding topBarLearn,
      @NonNull Guideline topBarMarginGuideline, @NonNull PlayAllHeaderBinding topBarPlayAll,
      @NonNull SettingsHeaderBinding topBarSettings) {
    this.rootView = rootView;
    this.contentViewPager = contentViewPager;
    this.mainFragmentContainer = mainFragmentContainer;
    this.topBar = topBar;
    this.topBarBooks = topBarBooks;
    this.topBarDownloads = topBarDownloads;
    this.topBarLearn = topBarLearn;
    this.topBarMarginGuideline = topBarMarginGuideline;
    this.topBarPlayAll = topBarPlayAll;
    this.topBarSettings = topBarSettings;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent without attaching, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root; the flag is honoured by hand
    // below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true flag requires a non-null parent, or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      // id is set before each lookup so a break names the view just tried; with several views
      // missing, only the first in this order is reported.
      id = R.id.contentViewPager;
      OptionalSwipeViewPager contentViewPager = rootView.findViewById(id);
      if (contentViewPager == null) {
        break missingId;
      }

      id = R.id.mainFragmentContainer;
      FrameLayout mainFragmentContainer = rootView.findViewById(id);
      if (mainFragmentContainer == null) {
        break missingId;
      }

      id = R.id.topBar;
      ConstraintLayout topBar = rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.topBarBooksLayout;
      // Found as a plain View and passed whole to the header binding; a null here reports the id
      // topBarBooksLayout, not a field name.
      View topBarBooks = rootView.findViewById(id);
      if (topBarBooks == null) {
        break missingId;
      }
      // The nested bind runs at once, before the next lookup, so header bindings are built in the
      // same order as the lookups.
      BooksHeaderBinding binding_topBarBooks = BooksHeaderBinding.bind(topBarBooks);

      id = R.id.topBarDownloadsLayout;
      View topBarDownloads = rootView.findViewById(id);
      if (topBarDownloads == null) {
        break missingId;
      }
      DownloadsHeaderBinding binding_topBarDownloads = DownloadsHeaderBinding.bind(topBarDownloads);

      id = R.id.topBarLearnLayout;
      View topBarLearn = rootView.findViewById(id);
      if (topBarLearn == null) {
        break missingId;
      }
      LearnHeaderBinding binding_topBarLearn = LearnHeaderBinding.bind(topBarLearn);

      id = R.id.topBarMarginGuideline;
      Guideline topBarMarginGuideline = rootView.findViewById(id);
      if (topBarMarginGuideline == null) {
        break missingId;
      }

      id = R.id.topBarPlayAllLayout;
      View topBarPlayAll = rootView.findViewById(id);
      if (topBarPlayAll == null) {
        break missingId;
      }
      PlayAllHeaderBinding binding_topBarPlayAll = PlayAllHeaderBinding.bind(topBarPlayAll);

      id = R.id.topBarSettingsLayout;
      View topBarSettings = rootView.findViewById(id);
      if (topBarSettings == null) {
        break missingId;
      }
      SettingsHeaderBinding binding_topBarSettings = SettingsHeaderBinding.bind(topBarSettings);

      // Reached only when every lookup returned a view; the root is cast to ConstraintLayout here,
      // so a root of another class fails now with ClassCastException.
      return new MainBinding((ConstraintLayout) rootView, contentViewPager, mainFragmentContainer,
          topBar, binding_topBarBooks, binding_topBarDownloads, binding_topBarLearn,
          topBarMarginGuideline, binding_topBarPlayAll, binding_topBarSettings);
    }
    // Only reachable through a break, so id is the failing lookup's id, rendered by
    // getResourceName as a package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
