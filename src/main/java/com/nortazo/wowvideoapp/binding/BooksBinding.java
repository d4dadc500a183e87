/*
 * Gives the books screen typed access to the views of the fragment_books layout. inflate builds
 * the view tree and passes its root to bind. bind finds each required view by ID in a fixed order
 * and wraps the included retry and no-content layouts in their own binding objects. It then
 * returns a holder whose fields never change. If a required view is absent, bind stops at the
 * first missing one and throws NullPointerException naming that ID, so a layout edit that drops or
 * renames an ID fails at bind time rather than later.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.other.SteveMaggieLoadingView;

public final class BooksBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView booksPickerRecyclerView;

  @NonNull
  public final RetryBinding retryView;

  @NonNull
  public final SwipeRefreshLayout booksSwipeRefresh;

  @NonNull
  public final SteveMaggieLoadingView loadingViewBooks;

  @NonNull
  public final NoContentBinding noContentView;

  /**
   * Private so that instances come only from bind, after every argument has been found in the
   * tree.
   */
  private BooksBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView booksPickerRecyclerView, @NonNull RetryBinding retryView,
      @NonNull SwipeRefreshLayout booksSwipeRefresh, @NonNull SteveMaggieLoadingView loadingViewBooks,
      @NonNull NoContentBinding noContentView) {
    this.rootView = rootView;
    this.booksPickerRecyclerView = booksPickerRecyclerView;
    this.retryView = retryView;
    this.booksSwipeRefresh = booksSwipeRefresh;
    this.loadingViewBooks = loadingViewBooks;
    this.noContentView = noContentView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BooksBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach set to false still uses parent for layout params, but it returns the
    // inflated root rather than parent; the root is added by hand afterwards, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_books, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooksBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID in id before its lookup, so a break out of this block leaves id
    // holding the view that was not found.
    missingId: {
      id = R.id.booksPickerRecyclerView;
      RecyclerView booksPickerRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (booksPickerRecyclerView == null) {
        break missingId;
      }

      id = R.id.booksRetryView;
      View retryView = rootView.findViewById(id);
      if (retryView == null) {
        break missingId;
      }
      // The retry slot is exposed as a RetryBinding built over the included view, not as the raw
      // view.
      RetryBinding binding_retryView = RetryBinding.bind(retryView);

      id = R.id.booksSwipeRefresh;
      SwipeRefreshLayout booksSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(id);
      if (booksSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.loadingViewBooks;
      SteveMaggieLoadingView loadingViewBooks = (SteveMaggieLoadingView) rootView.findViewById(id);
      if (loadingViewBooks == null) {
        break missingId;
      }

      id = R.id.noContentViewBooks;
      View noContentView = rootView.findViewById(id);
      if (noContentView == null) {
        break missingId;
      }
      NoContentBinding binding_noContentView = NoContentBinding.bind(noContentView);

      return new BooksBinding((ConstraintLayout) rootView, booksPickerRecyclerView,
          binding_retryView, booksSwipeRefresh, loadingViewBooks, binding_noContentView);
    }
    // If the recycler view is missing, id still holds R.id.booksPickerRecyclerView, and the
    // message reads "Missing required view with ID: " followed by that entry's name in
    // package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
