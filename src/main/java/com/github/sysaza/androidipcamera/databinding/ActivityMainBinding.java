/*
 * Binds the main activity layout's root ConstraintLayout and its camera PreviewView into an
 * immutable holder. inflate builds the view tree from the layout resource, then hands it to bind,
 * which looks up each required child by id in a fixed order and constructs the binding only when
 * all seven are found. The buttons, texts and button bar are looked up just to confirm they exist;
 * only the root and the preview view are kept.
 */
package com.github.sysaza.androidipcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.sysaza.androidipcamera.R;

import unnamed.Errors;

@SuppressWarnings("unused")
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final PreviewView viewFinder;

  public ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The tree is inflated with no parent and not attached, so the caller places the view returned
    // by getRoot itself.
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Every required child must be present; the last id checked is reported if one is missing.
    int id;
    // Any break skips the return and falls to the failure path with id still set. For example, if
    // ipAddressText is absent, id stays R.id.ipAddressText and the four later lookups are never
    // made.
    missingId: {
      id = R.id.exitButton;
      ImageButton exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.hidePreviewButton;
      ImageButton hidePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (hidePreviewButton == null) {
        break missingId;
      }

      id = R.id.ipAddressText;
      TextView ipAddressText = ViewBindings.findChildViewById(rootView, id);
      if (ipAddressText == null) {
        break missingId;
      }

      id = R.id.noClientMessage;
      TextView noClientMessage = ViewBindings.findChildViewById(rootView, id);
      if (noClientMessage == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.topRightButtonBar;
      LinearLayout topRightButtonBar = ViewBindings.findChildViewById(rootView, id);
      if (topRightButtonBar == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, viewFinder);
    }
    Errors.fail("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    // Reached only if Errors.fail returns normally, in which case the caller gets null rather than
    // a binding.
    return null;
  }
}
