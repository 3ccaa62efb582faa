/*
 * Wraps the inflated main-screen layout and holds typed references to its ten child views, each
 * looked up once by id. Both inflate overloads inflate the layout without attaching it, add it to
 * the parent only when asked, then hand the root to bind. bind finds every child and either builds
 * the binding or throws, naming the first id it could not find. The fields are final, so a binding
 * reflects only the view tree it was built from.
 */
package jp.co.calsazo.quataren_sample_kotlin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import jp.co.calsazo.quataren_sample_kotlin.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final TextView notificationContents;

  @NonNull
  public final TextView notificationLabel;

  @NonNull
  public final Button openWebsiteButton;

  @NonNull
  public final Button property1Button;

  @NonNull
  public final TextView property1Label;

  @NonNull
  public final EditText property1Text;

  @NonNull
  public final MaterialSwitch pushSwitch;

  @NonNull
  public final TextView uuidLabel;

  @NonNull
  public final TextView uuidText;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView logoImageView,
      @NonNull TextView notificationContents, @NonNull TextView notificationLabel,
      @NonNull Button openWebsiteButton, @NonNull Button property1Button,
      @NonNull TextView property1Label, @NonNull EditText property1Text,
      @NonNull MaterialSwitch pushSwitch, @NonNull TextView uuidLabel, @NonNull TextView uuidText) {
    this.rootView = rootView;
    this.logoImageView = logoImageView;
    this.notificationContents = notificationContents;
    this.notificationLabel = notificationLabel;
    this.openWebsiteButton = openWebsiteButton;
    this.property1Button = property1Button;
    this.property1Label = property1Label;
    this.property1Text = property1Text;
    this.pushSwitch = pushSwitch;
    this.uuidLabel = uuidLabel;
    this.uuidText = uuidText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and false, the root is inflated standalone, so no parent-derived layout
    // params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view afterwards makes inflate return the layout's own
    // root rather than the parent, which bind needs because it treats that root as a
    // ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException; with false, parent only supplies layout params.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with its id set, for the error below.
    int id;
    // Lookups run in field order, so when several views are missing the message names the first.
    // For example, if logoImageView and pushSwitch are both absent, the message names
    // logoImageView.
    missingId: {
      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.notificationContents;
      TextView notificationContents = ViewBindings.findChildViewById(rootView, id);
      if (notificationContents == null) {
        break missingId;
      }

      id = R.id.notificationLabel;
      TextView notificationLabel = ViewBindings.findChildViewById(rootView, id);
      if (notificationLabel == null) {
        break missingId;
      }

      id = R.id.openWebsiteButton;
      Button openWebsiteButton = ViewBindings.findChildViewById(rootView, id);
      if (openWebsiteButton == null) {
        break missingId;
      }

      id = R.id.property1Button;
      Button property1Button = ViewBindings.findChildViewById(rootView, id);
      if (property1Button == null) {
        break missingId;
      }

      id = R.id.property1Label;
      TextView property1Label = ViewBindings.findChildViewById(rootView, id);
      if (property1Label == null) {
        break missingId;
      }

      id = R.id.property1Text;
      EditText property1Text = ViewBindings.findChildViewById(rootView, id);
      if (property1Text == null) {
        break missingId;
      }

      id = R.id.pushSwitch;
      // The generic result is cast to the declared type on assignment, so a view with this id but
      // of another class throws a ClassCastException here rather than the missing-view error.
      MaterialSwitch pushSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pushSwitch == null) {
        break missingId;
      }

      id = R.id.uuidLabel;
      TextView uuidLabel = ViewBindings.findChildViewById(rootView, id);
      if (uuidLabel == null) {
        break missingId;
      }

      id = R.id.uuidText;
      TextView uuidText = ViewBindings.findChildViewById(rootView, id);
      if (uuidText == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root of another class fails with a
      // ClassCastException at this point.
      return new ActivityMainBinding((ConstraintLayout) rootView, logoImageView, notificationContents,
          notificationLabel, openWebsiteButton, property1Button, property1Label, property1Text,
          pushSwitch, uuidLabel, uuidText);
    }
    // getResourceName turns the numeric id into its resource name for the message. It throws
    // Resources.NotFoundException if rootView's resources do not know that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
