/*
 * Gives typed access to the ten child views of the fragment_scanner layout, whose root is a
 * LinearLayout. The inflate overloads create the layout and pass its root to bind, while bind
 * alone serves a root inflated elsewhere. bind checks each child by id and returns an instance
 * only when all ten are found, so each public field stays non-null for the life of the instance.
 */
package com.elvano.smartscale.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvano.smartscale.demo.R;

public final class FragmentScannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView latestMeta;

  @NonNull
  public final TextView latestValue;

  @NonNull
  public final TextView scannerBadge;

  @NonNull
  public final MaterialButton scannerClear;

  @NonNull
  public final TextView scannerControlBadge;

  @NonNull
  public final Spinner scannerDeviceSpinner;

  @NonNull
  public final TextView scannerEmptyState;

  @NonNull
  public final ListView scannerList;

  @NonNull
  public final MaterialButton scannerRefresh;

  @NonNull
  public final TextView scannerStatus;

  /**
   * Private and reached only from bind. Six parameters are TextViews, so a swapped pair in bind's
   * call would still compile, and the argument order there must match this list.
   */
  private FragmentScannerBinding(@NonNull LinearLayout rootView, @NonNull TextView latestMeta,
      @NonNull TextView latestValue, @NonNull TextView scannerBadge,
      @NonNull MaterialButton scannerClear, @NonNull TextView scannerControlBadge,
      @NonNull Spinner scannerDeviceSpinner, @NonNull TextView scannerEmptyState,
      @NonNull ListView scannerList, @NonNull MaterialButton scannerRefresh,
      @NonNull TextView scannerStatus) {
    this.rootView = rootView;
    this.latestMeta = latestMeta;
    this.latestValue = latestValue;
    this.scannerBadge = scannerBadge;
    this.scannerClear = scannerClear;
    this.scannerControlBadge = scannerControlBadge;
    this.scannerDeviceSpinner = scannerDeviceSpinner;
    this.scannerEmptyState = scannerEmptyState;
    this.scannerList = scannerList;
    this.scannerRefresh = scannerRefresh;
    this.scannerStatus = scannerStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the caller has to add the root to a container.
   */
  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the root below, so bind always receives the
    // layout root rather than the parent. parent is still used to give the root its layout params.
    View root = inflater.inflate(R.layout.fragment_scanner, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order and stops at the first null, reporting only that id. A
   * view found under the right id but of another class fails with ClassCastException at its
   * assignment instead.
   */
  @NonNull
  public static FragmentScannerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Setting id before each lookup keeps the failing id after a break. For example, a missing
      // latest_value leaves id equal to R.id.latest_value.
      id = R.id.latest_meta;
      TextView latestMeta = ViewBindings.findChildViewById(rootView, id);
      if (latestMeta == null) {
        break missingId;
      }

      id = R.id.latest_value;
      TextView latestValue = ViewBindings.findChildViewById(rootView, id);
      if (latestValue == null) {
        break missingId;
      }

      id = R.id.scanner_badge;
      TextView scannerBadge = ViewBindings.findChildViewById(rootView, id);
      if (scannerBadge == null) {
        break missingId;
      }

      id = R.id.scanner_clear;
      MaterialButton scannerClear = ViewBindings.findChildViewById(rootView, id);
      if (scannerClear == null) {
        break missingId;
      }

      id = R.id.scanner_control_badge;
      TextView scannerControlBadge = ViewBindings.findChildViewById(rootView, id);
      if (scannerControlBadge == null) {
        break missingId;
      }

      id = R.id.scanner_device_spinner;
      Spinner scannerDeviceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (scannerDeviceSpinner == null) {
        break missingId;
      }

      id = R.id.scanner_empty_state;
      TextView scannerEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (scannerEmptyState == null) {
        break missingId;
      }

      id = R.id.scanner_list;
      ListView scannerList = ViewBindings.findChildViewById(rootView, id);
      if (scannerList == null) {
        break missingId;
      }

      id = R.id.scanner_refresh;
      MaterialButton scannerRefresh = ViewBindings.findChildViewById(rootView, id);
      if (scannerRefresh == null) {
        break missingId;
      }

      id = R.id.scanner_status;
      TextView scannerStatus = ViewBindings.findChildViewById(rootView, id);
      if (scannerStatus == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed. rootView must itself be a LinearLayout, or
      // this cast throws.
      return new FragmentScannerBinding((LinearLayout) rootView, latestMeta, latestValue,
          scannerBadge, scannerClear, scannerControlBadge, scannerDeviceSpinner, scannerEmptyState,
          scannerList, scannerRefresh, scannerStatus);
    }
    // The package:type/entry name lets the message say which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
