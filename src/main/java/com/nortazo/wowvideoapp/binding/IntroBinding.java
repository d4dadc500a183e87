/*
 * Typed holder for the activity_intro layout. It holds a background image, images named for four
 * balloon colours and their strings, a RelativeLayout per colour, image parts and RelativeLayouts
 * named after Steve, a SignInView, a label and two bounce-scaling buttons. The one-argument
 * inflate delegates with a null parent and no attach, and the three-argument inflate builds the
 * tree. bind then resolves twenty-six children by id in a fixed order inside a labeled block, and
 * the first null lookup breaks to one error path that throws with that id's resource name.
 */
package com.nortazo.wowvideoapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickImageButton;
import com.nortazo.wowvideoapp.views.other.SignInView;

public final class IntroBinding {
  /**
   * Root of the inflated tree, returned by getRoot; all twenty-six child fields were found by
   * searching this view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView background;

  /**
   * The four balloon images and four balloon string images are bound from snake_case ids such as
   * balloon_blue and balloon_string_blue; lookup uses those ids, not these camelCase field names.
   */
  @NonNull
  public final ImageView balloonBlue;

  @NonNull
  public final ImageView balloonGreen;

  @NonNull
  public final ImageView balloonRed;

  @NonNull
  public final ImageView balloonStringBlue;

  @NonNull
  public final ImageView balloonStringGreen;

  @NonNull
  public final ImageView balloonStringRed;

  @NonNull
  public final ImageView balloonStringYellow;

  @NonNull
  public final ImageView balloonYellow;

  /**
   * Each colour also has a RelativeLayout field, bound from a camelCase id that matches its field
   * name.
   */
  @NonNull
  public final RelativeLayout blueBalloonRelativeLayout;

  @NonNull
  public final RelativeLayout buttonSteveRelativeLayout;

  /**
   * fallingSteve is an image, while fallingSteveRelativeLayout and
   * fallingSteveRelativeLayoutContainer are two separate RelativeLayouts, each looked up by its
   * own id.
   */
  @NonNull
  public final ImageView fallingSteve;

  @NonNull
  public final RelativeLayout fallingSteveRelativeLayout;

  @NonNull
  public final RelativeLayout fallingSteveRelativeLayoutContainer;

  @NonNull
  public final RelativeLayout greenBalloonRelativeLayout;

  /**
   * Declared in the views.other package; bind only checks that a view with id introSignInView
   * exists and is assignable to SignInView.
   */
  @NonNull
  public final SignInView introSignInView;

  /**
   * Typed as AppCompatTextView, so the element under introWatchItNowLabel must be that class or a
   * subclass.
   */
  @NonNull
  public final AppCompatTextView introWatchItNowLabel;

  @NonNull
  public final ImageView laughingSteve;

  /**
   * mainLogInButton and mainPlayIntroButton must both be BounceScaleOnClickImageButton in the
   * layout, or the generic lookup in bind throws ClassCastException.
   */
  @NonNull
  public final BounceScaleOnClickImageButton mainLogInButton;

  @NonNull
  public final BounceScaleOnClickImageButton mainPlayIntroButton;

  @NonNull
  public final RelativeLayout redBalloonRelativeLayout;

  @NonNull
  public final ImageView steveBody;

  @NonNull
  public final ImageView steveFace;

  @NonNull
  public final ImageView stevePointingArmBottom;

  @NonNull
  public final ImageView stevePointingArmTop;

  @NonNull
  public final RelativeLayout yellowBalloonRelativeLayout;

  /**
   * Private, so instances come only from bind once all twenty-six lookups have succeeded; the
   * parameter order mirrors the lookup order.
   */
  private IntroBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView background,
      @NonNull ImageView balloonBlue, @NonNull ImageView balloonGreen,
      @NonNull ImageView balloonRed, @NonNull ImageView balloonStringBlue,
      @NonNull ImageView balloonStringGreen, @NonNull ImageView balloonStringRed,
      @NonNull ImageView balloonStringYellow, @NonNull ImageView balloonYellow,
      @NonNull RelativeLayout blueBalloonRelativeLayout,
      @NonNull RelativeLayout buttonSteveRelativeLayout, @NonNull ImageView fallingSteve,
      @NonNull RelativeLayout fallingSteveRelativeLayout,
      @NonNull RelativeLayout fallingSteveRelativeLayoutContainer,
      @NonNull RelativeLayout greenBalloonRelativeLayout, @NonNull SignInView introSignInView,
      @NonNull AppCompatTextView introWatchItNowLabel, @NonNull ImageView laughingSteve,
      @NonNull BounceScaleOnClickImageButton mainLogInButton,
      @NonNull BounceScaleOnClickImageButton mainPlayIntroButton,
      @NonNull RelativeLayout redBalloonRelativeLayout, @NonNull ImageView steveBody,
      @NonNull ImageView steveFace, @NonNull ImageView stevePointingArmBottom,
      @NonNull ImageView stevePointingArmTop,
      @NonNull RelativeLayout yellowBalloonRelativeLayout) {
    this.rootView = rootView;
    this.background = background;
    this.balloonBlue = balloonBlue;
    this.balloonGreen = balloonGreen;
    this.balloonRed = balloonRed;
    this.balloonStringBlue = balloonStringBlue;
    this.balloonStringGreen = balloonStringGreen;
    this.balloonStringRed = balloonStringRed;
    this.balloonStringYellow = balloonStringYellow;
    this.balloonYellow = balloonYellow;
    this.blueBalloonRelativeLayout = blueBalloonRelativeLayout;
    this.buttonSteveRelativeLayout = buttonSteveRelativeLayout;
    this.fallingSteve = fallingSteve;
    this.fallingSteveRelativeLayout = fallingSteveRelativeLayout;
    this.fallingSteveRelativeLayoutContainer = fallingSteveRelativeLayoutContainer;
    this.greenBalloonRelativeLayout = greenBalloonRelativeLayout;
    this.introSignInView = introSignInView;
    this.introWatchItNowLabel = introWatchItNowLabel;
    this.laughingSteve = laughingSteve;
    this.mainLogInButton = mainLogInButton;
    this.mainPlayIntroButton = mainPlayIntroButton;
    this.redBalloonRelativeLayout = redBalloonRelativeLayout;
    this.steveBody = steveBody;
    this.steveFace = steveFace;
    this.stevePointingArmBottom = stevePointingArmBottom;
    this.stevePointingArmTop = stevePointingArmTop;
    this.yellowBalloonRelativeLayout = yellowBalloonRelativeLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root receives no layout params from a container and is not attached to
   * anything.
   */
  @NonNull
  public static IntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so the attach branch never runs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is applied by hand below, so inflation returns the layout root itself.
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true; parent must then be non-null, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Labeled block: each failed lookup breaks out past the return, leaving id set to the view
    // that was missing.
    missingId: {
      // id is updated before each lookup; when several views are missing, only the first in this
      // order is reported.
      id = R.id.background;
      ImageView background = rootView.findViewById(id);
      if (background == null) {
        break missingId;
      }

      id = R.id.balloon_blue;
      ImageView balloonBlue = rootView.findViewById(id);
      if (balloonBlue == null) {
        break missingId;
      }

      id = R.id.balloon_green;
      ImageView balloonGreen = rootView.findViewById(id);
      if (balloonGreen == null) {
        break missingId;
      }

      id = R.id.balloon_red;
      ImageView balloonRed = rootView.findViewById(id);
      if (balloonRed == null) {
        break missingId;
      }

      id = R.id.balloon_string_blue;
      ImageView balloonStringBlue = rootView.findViewById(id);
      if (balloonStringBlue == null) {
        break missingId;
      }

      id = R.id.balloon_string_green;
      ImageView balloonStringGreen = rootView.findViewById(id);
      if (balloonStringGreen == null) {
        break missingId;
      }

      id = R.id.balloon_string_red;
      ImageView balloonStringRed = rootView.findViewById(id);
      if (balloonStringRed == null) {
        break missingId;
      }

      id = R.id.balloon_string_yellow;
      ImageView balloonStringYellow = rootView.findViewById(id);
      if (balloonStringYellow == null) {
        break missingId;
      }

      id = R.id.balloon_yellow;
      ImageView balloonYellow = rootView.findViewById(id);
      if (balloonYellow == null) {
        break missingId;
      }

      id = R.id.blueBalloonRelativeLayout;
      RelativeLayout blueBalloonRelativeLayout = rootView.findViewById(id);
      if (blueBalloonRelativeLayout == null) {
        break missingId;
      }

      id = R.id.buttonSteveRelativeLayout;
      RelativeLayout buttonSteveRelativeLayout = rootView.findViewById(id);
      if (buttonSteveRelativeLayout == null) {
        break missingId;
      }

      // findViewById is generic, so a view under this id that is not an ImageView throws
      // ClassCastException here rather than breaking to the error path.
      id = R.id.fallingSteve;
      ImageView fallingSteve = rootView.findViewById(id);
      if (fallingSteve == null) {
        break missingId;
      }

      id = R.id.fallingSteveRelativeLayout;
      RelativeLayout fallingSteveRelativeLayout = rootView.findViewById(id);
      if (fallingSteveRelativeLayout == null) {
        break missingId;
      }

      id = R.id.fallingSteveRelativeLayoutContainer;
      RelativeLayout fallingSteveRelativeLayoutContainer = rootView.findViewById(id);
      if (fallingSteveRelativeLayoutContainer == null) {
        break missingId;
      }

      id = R.id.greenBalloonRelativeLayout;
      RelativeLayout greenBalloonRelativeLayout = rootView.findViewById(id);
      if (greenBalloonRelativeLayout == null) {
        break missingId;
      }

      id = R.id.introSignInView;
      // The same rule applies to the custom type: a view with this id of any other class fails the
      // assignment cast.
      SignInView introSignInView = rootView.findViewById(id);
      if (introSignInView == null) {
        break missingId;
      }

      id = R.id.introWatchItNowLabel;
      AppCompatTextView introWatchItNowLabel = rootView.findViewById(id);
      if (introWatchItNowLabel == null) {
        break missingId;
      }

      id = R.id.laughingSteve;
      ImageView laughingSteve = rootView.findViewById(id);
      if (laughingSteve == null) {
        break missingId;
      }

      id = R.id.mainLogInButton;
      BounceScaleOnClickImageButton mainLogInButton = rootView.findViewById(id);
      if (mainLogInButton == null) {
        break missingId;
      }

      id = R.id.mainPlayIntroButton;
      BounceScaleOnClickImageButton mainPlayIntroButton = rootView.findViewById(id);
      if (mainPlayIntroButton == null) {
        break missingId;
      }

      id = R.id.redBalloonRelativeLayout;
      RelativeLayout redBalloonRelativeLayout = rootView.findViewById(id);
      if (redBalloonRelativeLayout == null) {
        break missingId;
      }

      id = R.id.steveBody;
      ImageView steveBody = rootView.findViewById(id);
      if (steveBody == null) {
        break missingId;
      }

      id = R.id.steveFace;
      ImageView steveFace = rootView.findViewById(id);
      if (steveFace == null) {
        break missingId;
      }

      id = R.id.stevePointingArmBottom;
      ImageView stevePointingArmBottom = rootView.findViewById(id);
      if (stevePointingArmBottom == null) {
        break missingId;
      }

      id = R.id.stevePointingArmTop;
      ImageView stevePointingArmTop = rootView.findViewById(id);
      if (stevePointingArmTop == null) {
        break missingId;
      }

      // This is the last lookup, so a missing yellowBalloonRelativeLayout is reported only when
      // all the earlier views exist.
      id = R.id.yellowBalloonRelativeLayout;
      RelativeLayout yellowBalloonRelativeLayout = rootView.findViewById(id);
      if (yellowBalloonRelativeLayout == null) {
        break missingId;
      }

      // Reached only when no lookup returned null; the root cast to ConstraintLayout happens here,
      // after all lookups, so a root of another class fails with ClassCastException only now.
      return new IntroBinding((ConstraintLayout) rootView, background, balloonBlue, balloonGreen,
          balloonRed, balloonStringBlue, balloonStringGreen, balloonStringRed, balloonStringYellow,
          balloonYellow, blueBalloonRelativeLayout, buttonSteveRelativeLayout, fallingSteve,
          fallingSteveRelativeLayout, fallingSteveRelativeLayoutContainer,
          greenBalloonRelativeLayout, introSignInView, introWatchItNowLabel, laughingSteve,
          mainLogInButton, mainPlayIntroButton, redBalloonRelativeLayout, steveBody, steveFace,
          stevePointingArmBottom, stevePointingArmTop, yellowBalloonRelativeLayout);
    }
    // Only reachable through a break, so id holds the failing lookup's id; getResourceName renders
    // it as a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing handles it here: the exception reaches whoever called bind or either inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
