/*
 * Binds the camera screen's layout, a LinearLayout root, and exposes its ten required child views
 * as final public fields: text badges and labels, a device spinner, buttons, a PreviewView and an
 * empty-state container. Callers either inflate the layout through one of the inflate methods or
 * pass an already inflated view to bind. Both paths end in bind, which looks the children up in a
 * fixed order. It builds the binding only when every lookup succeeds and otherwise fails at once
 * with the resource name of the first absent view.
 */
package com.elvano.smartscale.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvano.smartscale.demo.R;

public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cameraBadge;

  @NonNull
  public final TextView cameraControlBadge;

  @NonNull
  public final LinearLayout cameraEmptyState;

  @NonNull
  public final MaterialButton cameraRefresh;

  @NonNull
  public final TextView cameraSignalTitle;

  @NonNull
  public final Spinner cameraSpinner;

  @NonNull
  public final TextView cameraStatus;

  @NonNull
  public final MaterialButton previewStart;

  @NonNull
  public final MaterialButton previewStop;

  @NonNull
  public final PreviewView previewView;

  private FragmentCameraBinding(@NonNull LinearLayout rootView, @NonNull TextView cameraBadge,
      @NonNull TextView cameraControlBadge, @NonNull LinearLayout cameraEmptyState,
      @NonNull MaterialButton cameraRefresh, @NonNull TextView cameraSignalTitle,
      @NonNull Spinner cameraSpinner, @NonNull TextView cameraStatus,
      @NonNull MaterialButton previewStart, @NonNull MaterialButton previewStop,
      @NonNull PreviewView previewView) {
    this.rootView = rootView;
    this.cameraBadge = cameraBadge;
    this.cameraControlBadge = cameraControlBadge;
    this.cameraEmptyState = cameraEmptyState;
    this.cameraRefresh = cameraRefresh;
    this.cameraSignalTitle = cameraSignalTitle;
    this.cameraSpinner = cameraSpinner;
    this.cameraStatus = cameraStatus;
    this.previewStart = previewStart;
    this.previewStop = previewStop;
    this.previewView = previewView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent, so layout_ attributes on the root are not
    // resolved against any container and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; attaching is done separately below
    // so that bind always receives the inflated root itself. When attachToParent is true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break exits this block with id set to the lookup that failed. Example: if camera_spinner
    // is absent, the first five lookups succeed, id is then set to R.id.camera_spinner, its search
    // returns null, the break skips the constructor, and the exception names that resource.
    missingId: {
      id = R.id.camera_badge;
      TextView cameraBadge = ViewBindings.findChildViewById(rootView, id);
      if (cameraBadge == null) {
        break missingId;
      }

      id = R.id.camera_control_badge;
      TextView cameraControlBadge = ViewBindings.findChildViewById(rootView, id);
      if (cameraControlBadge == null) {
        break missingId;
      }

      id = R.id.camera_empty_state;
      LinearLayout cameraEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (cameraEmptyState == null) {
        break missingId;
      }

      id = R.id.camera_refresh;
      MaterialButton cameraRefresh = ViewBindings.findChildViewById(rootView, id);
      if (cameraRefresh == null) {
        break missingId;
      }

      id = R.id.camera_signal_title;
      TextView cameraSignalTitle = ViewBindings.findChildViewById(rootView, id);
      if (cameraSignalTitle == null) {
        break missingId;
      }

      id = R.id.camera_spinner;
      Spinner cameraSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cameraSpinner == null) {
        break missingId;
      }

      id = R.id.camera_status;
      TextView cameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (cameraStatus == null) {
        break missingId;
      }

      id = R.id.preview_start;
      MaterialButton previewStart = ViewBindings.findChildViewById(rootView, id);
      if (previewStart == null) {
        break missingId;
      }

      id = R.id.preview_stop;
      MaterialButton previewStop = ViewBindings.findChildViewById(rootView, id);
      if (previewStop == null) {
        break missingId;
      }

      id = R.id.preview_view;
      // The lookup is generic and its result is cast to the declared type on assignment. A view
      // with this id but of another class would therefore fail with ClassCastException rather than
      // with the missing-view message.
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      return new FragmentCameraBinding((LinearLayout) rootView, cameraBadge, cameraControlBadge,
          cameraEmptyState, cameraRefresh, cameraSignalTitle, cameraSpinner, cameraStatus,
          previewStart, previewStop, previewView);
    }
    // Reached only through a break. getResourceName turns the stored numeric id into its
    // package:type/entry name so that the message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
