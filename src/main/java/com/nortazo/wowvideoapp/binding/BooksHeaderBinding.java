/*
 * Gathers typed references to the views of one header layout whose root is a ConstraintLayout. The
 * static bind method runs findViewById for six IDs in a fixed order and stops at the first one
 * that returns null, throwing a NullPointerException that names that ID. When every lookup
 * succeeds, it passes the root and all six views to the private constructor. Callers then read the
 * public final fields instead of searching the hierarchy again, and getRoot returns the root that
 * was passed to bind.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.View;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;

/**
 * Only bind can create an instance, because the constructor is private, so each instance holds
 * views that were all found in one pass over a single root.
 */
public final class BooksHeaderBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView booksSectionTitle;

  @NonNull
  public final BounceScaleOnClickImageButton downloadsButton;

  @NonNull
  public final BounceScaleOnClickImageButton settingsButton;

  /**
   * Some field names differ from their IDs: this guideline is found by
   * R.id.topBarLeftGuidelineBooks, its right-hand twin by R.id.topBarRightGuidelineBooks, and the
   * space below by R.id.topBarRightSpace1Books.
   */
  @NonNull
  public final Guideline topBarLeftGuideline;

  @NonNull
  public final Guideline topBarRightGuideline;

  @NonNull
  public final Space topBarRightSpace;

  private BooksHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView booksSectionTitle,
      @NonNull BounceScaleOnClickImageButton downloadsButton,
      @NonNull BounceScaleOnClickImageButton settingsButton,
      @NonNull Guideline topBarLeftGuideline, @NonNull Guideline topBarRightGuideline,
      @NonNull Space topBarRightSpace) {
    this.rootView = rootView;
    this.booksSectionTitle = booksSectionTitle;
    this.downloadsButton = downloadsButton;
    this.settingsButton = settingsButton;
    this.topBarLeftGuideline = topBarLeftGuideline;
    this.topBarRightGuideline = topBarRightGuideline;
    this.topBarRightSpace = topBarRightSpace;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Works on a view that already exists and inflates nothing. findViewById checks the root and all
   * its descendants, and the labelled block lets a failed lookup skip the remaining ones while id
   * still holds the ID that failed.
   */
  @NonNull
  public static BooksHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Example: if downloadsButton is absent, the break runs with id equal to R.id.downloadsButton,
    // so settingsButton and the later views are never looked up and the message names that ID.
    missingId: {
      id = R.id.booksSectionTitle;
      AppCompatTextView booksSectionTitle = rootView.findViewById(id);
      if (booksSectionTitle == null) {
        break missingId;
      }

      id = R.id.downloadsButton;
      BounceScaleOnClickImageButton downloadsButton = rootView.findViewById(id);
      if (downloadsButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      BounceScaleOnClickImageButton settingsButton = rootView.findViewById(id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.topBarLeftGuidelineBooks;
      Guideline topBarLeftGuideline = rootView.findViewById(id);
      if (topBarLeftGuideline == null) {
        break missingId;
      }

      id = R.id.topBarRightGuidelineBooks;
      Guideline topBarRightGuideline = rootView.findViewById(id);
      if (topBarRightGuideline == null) {
        break missingId;
      }

      id = R.id.topBarRightSpace1Books;
      Space topBarRightSpace = rootView.findViewById(id);
      if (topBarRightSpace == null) {
        break missingId;
      }

      // The cast requires the bound view itself to be a ConstraintLayout. Any other type throws
      // ClassCastException here, after every child lookup has already succeeded.
      return new BooksHeaderBinding((ConstraintLayout) rootView, booksSectionTitle, downloadsButton,
          settingsButton, topBarLeftGuideline, topBarRightGuideline, topBarRightSpace);
    }
    // This line is reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
