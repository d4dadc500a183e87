/*
 * Typed holder for the book_cell layout. inflate builds the tree from the layout resource and
 * hands its root to bind. bind finds the one required child, a BookView under id internalBookView,
 * and throws naming that id if it is absent.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.other.BookView;

public final class BookCellBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BookView bookView;

  private BookCellBinding(@NonNull LinearLayout rootView, @NonNull BookView bookView) {
    this.rootView = rootView;
    this.bookView = bookView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below, so inflation returns the layout root itself; a
    // non-null parent still supplies its layout params.
    View root = inflater.inflate(R.layout.book_cell, parent, false);
    if (attachToParent) {
      // A true flag with a null parent ends in NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookCellBinding bind(@NonNull View rootView) {
    BookView bookView = rootView.findViewById(R.id.internalBookView);
    if (bookView == null) {
      String missingId = rootView.getResources().getResourceName(R.id.internalBookView);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast, so a layout whose root is not a LinearLayout fails with
    // ClassCastException.
    return new BookCellBinding((LinearLayout) rootView, bookView);
  }
}
