/*
 * Typed holder for the book_view layout, with direct references to its title, subtitle, date and
 * expired-label text views, its icon images, its containers and a guideline. inflate builds the
 * tree and delegates to bind, which casts the root to ConstraintLayout and then resolves eleven
 * children by id in a fixed order. The lookups run inside a labeled block, and the first null
 * skips the return. That break reaches a shared error path that throws with the failing id's
 * resource name, so a binding exists only when every view was found.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.nortazo.wowvideoapp.R;

public final class BookViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: bind stores the root itself here, so this field and rootView hold the
   * same object.
   */
  @NonNull
  public final ConstraintLayout bookView;

  @NonNull
  public final ConstraintLayout bookViewDemoInfoContainer;

  @NonNull
  public final TextView bookViewExpiredLabel;

  @NonNull
  public final ImageView bookViewIcon;

  @NonNull
  public final ConstraintLayout bookViewIconContainer;

  @NonNull
  public final ImageView bookViewIconDemoOverlay;

  @NonNull
  public final ConstraintLayout bookViewSubInfoContainer;

  @NonNull
  public final TextView bookViewSubTitleTop;

  @NonNull
  public final TextView bookViewSubscribedDate;

  @NonNull
  public final TextView bookViewTitleCentered;

  @NonNull
  public final TextView bookViewTitleTop;

  @NonNull
  public final Guideline demoOverlayGuideline;

  private BookViewBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout bookView,
      @NonNull ConstraintLayout bookViewDemoInfoContainer, @NonNull TextView bookViewExpiredLabel,
      @NonNull ImageView bookViewIcon, @NonNull ConstraintLayout bookViewIconContainer,
      @NonNull ImageView bookViewIconDemoOverlay,
      @NonNull ConstraintLayout bookViewSubInfoContainer, @NonNull TextView bookViewSubTitleTop,
      @NonNull TextView bookViewSubscribedDate, @NonNull TextView bookViewTitleCentered,
      @NonNull TextView bookViewTitleTop, @NonNull Guideline demoOverlayGuideline) {
    this.rootView = rootView;
    this.bookView = bookView;
    this.bookViewDemoInfoContainer = bookViewDemoInfoContainer;
    this.bookViewExpiredLabel = bookViewExpiredLabel;
    this.bookViewIcon = bookViewIcon;
    this.bookViewIconContainer = bookViewIconContainer;
    this.bookViewIconDemoOverlay = bookViewIconDemoOverlay;
    this.bookViewSubInfoContainer = bookViewSubInfoContainer;
    this.bookViewSubTitleTop = bookViewSubTitleTop;
    this.bookViewSubscribedDate = bookViewSubscribedDate;
    this.bookViewTitleCentered = bookViewTitleCentered;
    this.bookViewTitleTop = bookViewTitleTop;
    this.demoOverlayGuideline = demoOverlayGuideline;
  }

  @NonNull
  public static BookViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root; the flag is honoured on
    // the next step instead.
    View root = inflater.inflate(R.layout.book_view, parent, false);
    if (attachToParent) {
      // Callers passing true must also pass a non-null parent, or addView throws on null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookViewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      // Cast before any lookup, so a root of another class fails with ClassCastException rather
      // than with the missing-view message.
      ConstraintLayout bookView = (ConstraintLayout) rootView;

      // id is reassigned before every lookup so that a break leaves it naming the view just tried;
      // with several views missing, only the first in this order is reported.
      id = R.id.bookViewDemoInfoContainer;
      ConstraintLayout bookViewDemoInfoContainer = rootView.findViewById(id);
      if (bookViewDemoInfoContainer == null) {
        break missingId;
      }

      id = R.id.bookViewExpiredLabel;
      // findViewById is generic, so a view found under this id but of another class throws
      // ClassCastException at this assignment.
      TextView bookViewExpiredLabel = rootView.findViewById(id);
      if (bookViewExpiredLabel == null) {
        break missingId;
      }

      id = R.id.bookViewIcon;
      ImageView bookViewIcon = rootView.findViewById(id);
      if (bookViewIcon == null) {
        break missingId;
      }

      id = R.id.bookViewIconContainer;
      ConstraintLayout bookViewIconContainer = rootView.findViewById(id);
      if (bookViewIconContainer == null) {
        break missingId;
      }

      id = R.id.bookViewIconDemoOverlay;
      ImageView bookViewIconDemoOverlay = rootView.findViewById(id);
      if (bookViewIconDemoOverlay == null) {
        break missingId;
      }

      id = R.id.bookViewSubInfoContainer;
      ConstraintLayout bookViewSubInfoContainer = rootView.findViewById(id);
      if (bookViewSubInfoContainer == null) {
        break missingId;
      }

      id = R.id.bookViewSubTitleTop;
      TextView bookViewSubTitleTop = rootView.findViewById(id);
      if (bookViewSubTitleTop == null) {
        break missingId;
      }

      id = R.id.bookViewSubscribedDate;
      TextView bookViewSubscribedDate = rootView.findViewById(id);
      if (bookViewSubscribedDate == null) {
        break missingId;
      }

      id = R.id.bookViewTitleCentered;
      TextView bookViewTitleCentered = rootView.findViewById(id);
      if (bookViewTitleCentered == null) {
        break missingId;
      }

      id = R.id.bookViewTitleTop;
      TextView bookViewTitleTop = rootView.findViewById(id);
      if (bookViewTitleTop == null) {
        break missingId;
      }

      id = R.id.demoOverlayGuideline;
      Guideline demoOverlayGuideline = rootView.findViewById(id);
      if (demoOverlayGuideline == null) {
        break missingId;
      }

      // Reached only when none of the lookups returned null; the root is cast again for rootView,
      // matching bookView.
      return new BookViewBinding((ConstraintLayout) rootView, bookView, bookViewDemoInfoContainer,
          bookViewExpiredLabel, bookViewIcon, bookViewIconContainer, bookViewIconDemoOverlay,
          bookViewSubInfoContainer, bookViewSubTitleTop, bookViewSubscribedDate,
          bookViewTitleCentered, bookViewTitleTop, demoOverlayGuideline);
    }
    // Only reachable by a break, so id holds the failing lookup's id; getResourceName turns it
    // into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
