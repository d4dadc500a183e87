/*
 * Typed holder for the downloaded_video_cell layout. It exposes labels for book, title and
 * download date; thumbnail, overlay and book-icon images; and play, locked-play and remove buttons
 * with two ConstraintLayout containers. inflate builds the tree and passes its root to bind, which
 * resolves eleven children by id in a fixed order inside a labeled block. The first null lookup
 * breaks to a shared error path that throws with that id's resource name, so every field of a
 * returned binding is non-null and comes from the one tree under getRoot.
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
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;

public final class DownloadedVideoCellBinding {
  /**
   * The view handed to bind, cast to ConstraintLayout; it is the only view exposed through
   * getRoot, and every child field was found by searching it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Filled from id downloadeVideoCellBookLabel, not from an id spelled like this field; find it in
   * the layout by that id.
   */
  @NonNull
  public final AppCompatTextView downloadedVideoCellBookLabel;

  /**
   * Likewise filled from id downloadeVideoCellTitleLabel.
   */
  @NonNull
  public final AppCompatTextView downloadedVideoCellTitleLabel;

  @NonNull
  public final ImageView downloadedThumbnailImageViewOverlayFrame;

  @NonNull
  public final ImageView downloadedVideoCellBookIcon;

  @NonNull
  public final AppCompatTextView downloadedVideoCellDownloadDateLabel;

  @NonNull
  public final ImageView downloadedVideoThumbnailImageView;

  @NonNull
  public final BounceScaleOnClickImageButton videoCellPlayDownloadedButton;

  @NonNull
  public final ConstraintLayout videoCellPlayDownloadedButtonContainer;

  @NonNull
  public final BounceScaleOnClickImageButton videoCellPlayLockedButton;

  @NonNull
  public final BounceScaleOnClickImageButton videoCellRemoveButton;

  @NonNull
  public final ConstraintLayout videoCellRemoveButtonContainer;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private DownloadedVideoCellBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView downloadedVideoCellBookLabel,
      @NonNull AppCompatTextView downloadedVideoCellTitleLabel,
      @NonNull ImageView downloadedThumbnailImageViewOverlayFrame,
      @NonNull ImageView downloadedVideoCellBookIcon,
      @NonNull AppCompatTextView downloadedVideoCellDownloadDateLabel,
      @NonNull ImageView downloadedVideoThumbnailImageView,
      @NonNull BounceScaleOnClickImageButton videoCellPlayDownloadedButton,
      @NonNull ConstraintLayout videoCellPlayDownloadedButtonContainer,
      @NonNull BounceScaleOnClickImageButton videoCellPlayLockedButton,
      @NonNull BounceScaleOnClickImageButton videoCellRemoveButton,
      @NonNull ConstraintLayout videoCellRemoveButtonContainer) {
    this.rootView = rootView;
    this.downloadedVideoCellBookLabel = downloadedVideoCellBookLabel;
    this.downloadedVideoCellTitleLabel = downloadedVideoCellTitleLabel;
    this.downloadedThumbnailImageViewOverlayFrame = downloadedThumbnailImageViewOverlayFrame;
    this.downloadedVideoCellBookIcon = downloadedVideoCellBookIcon;
    this.downloadedVideoCellDownloadDateLabel = downloadedVideoCellDownloadDateLabel;
    this.downloadedVideoThumbnailImageView = downloadedVideoThumbnailImageView;
    this.videoCellPlayDownloadedButton = videoCellPlayDownloadedButton;
    this.videoCellPlayDownloadedButtonContainer = videoCellPlayDownloadedButtonContainer;
    this.videoCellPlayLockedButton = videoCellPlayLockedButton;
    this.videoCellRemoveButton = videoCellRemoveButton;
    this.videoCellRemoveButtonContainer = videoCellRemoveButtonContainer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadedVideoCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached during inflation, so the result is the layout root; a given parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.downloaded_video_cell, parent, false);
    if (attachToParent) {
      // A true flag needs a non-null parent; with null, addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadedVideoCellBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      // Set before each lookup so that a break leaves id naming the view just tried; with several
      // views missing, the earliest in this order is reported.
      id = R.id.downloadeVideoCellBookLabel;
      AppCompatTextView downloadedVideoCellBookLabel = rootView.findViewById(id);
      if (downloadedVideoCellBookLabel == null) {
        break missingId;
      }

      id = R.id.downloadeVideoCellTitleLabel;
      AppCompatTextView downloadedVideoCellTitleLabel = rootView.findViewById(id);
      if (downloadedVideoCellTitleLabel == null) {
        break missingId;
      }

      id = R.id.downloadedThumbnailImageViewOverlayFrame;
      ImageView downloadedThumbnailImageViewOverlayFrame = rootView.findViewById(id);
      if (downloadedThumbnailImageViewOverlayFrame == null) {
        break missingId;
      }

      id = R.id.downloadedVideoCellBookIcon;
      ImageView downloadedVideoCellBookIcon = rootView.findViewById(id);
      if (downloadedVideoCellBookIcon == null) {
        break missingId;
      }

      id = R.id.downloadedVideoCellDownloadDateLabel;
      AppCompatTextView downloadedVideoCellDownloadDateLabel = rootView.findViewById(id);
      if (downloadedVideoCellDownloadDateLabel == null) {
        break missingId;
      }

      id = R.id.downloadedVideoThumbnailImageView;
      ImageView downloadedVideoThumbnailImageView = rootView.findViewById(id);
      if (downloadedVideoThumbnailImageView == null) {
        break missingId;
      }

      id = R.id.videoCellPlayDownloadedButton;
      // The generic findViewById casts on assignment, so a view with this id that is not a
      // BounceScaleOnClickImageButton throws ClassCastException instead of breaking.
      BounceScaleOnClickImageButton videoCellPlayDownloadedButton = rootView.findViewById(id);
      if (videoCellPlayDownloadedButton == null) {
        break missingId;
      }

      id = R.id.videoCellPlayDownloadedButtonContainer;
      ConstraintLayout videoCellPlayDownloadedButtonContainer = rootView.findViewById(id);
      if (videoCellPlayDownloadedButtonContainer == null) {
        break missingId;
      }

      id = R.id.videoCellPlayLockedButton;
      BounceScaleOnClickImageButton videoCellPlayLockedButton = rootView.findViewById(id);
      if (videoCellPlayLockedButton == null) {
        break missingId;
      }

      id = R.id.videoCellRemoveButton;
      BounceScaleOnClickImageButton videoCellRemoveButton = rootView.findViewById(id);
      if (videoCellRemoveButton == null) {
        break missingId;
      }

      id = R.id.videoCellRemoveButtonContainer;
      ConstraintLayout videoCellRemoveButtonContainer = rootView.findViewById(id);
      if (videoCellRemoveButtonContainer == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; a root that is not a ConstraintLayout
      // fails here with ClassCastException, after the lookups.
      return new DownloadedVideoCellBinding((ConstraintLayout) rootView, downloadedVideoCellBookLabel,
          downloadedVideoCellTitleLabel, downloadedThumbnailImageViewOverlayFrame,
          downloadedVideoCellBookIcon, downloadedVideoCellDownloadDateLabel,
          downloadedVideoThumbnailImageView, videoCellPlayDownloadedButton,
          videoCellPlayDownloadedButtonContainer, videoCellPlayLockedButton, videoCellRemoveButton,
          videoCellRemoveButtonContainer);
    }
    // Only reachable through a break, so id is the failing lookup's id, and getResourceName
    // renders it as a package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception propagates to the caller of bind or inflate; nothing here catches it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
