/*
 * Binds the printer screen's layout, whose LinearLayout root must contain ten views: status and
 * result texts, badges, a title, a device spinner and four buttons. The two inflate methods
 * inflate the layout and optionally attach it to a parent. Both then hand the root to bind, which
 * is also the entry point for a view that is already inflated. bind looks up each child by id in a
 * set order and constructs the binding only when all are present. Otherwise it throws with the
 * name of the first id that was not found, so a partially filled binding never exists.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvano.smartscale.demo.R;

public final class FragmentPrinterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView printResult;

  @NonNull
  public final MaterialButton printTest;

  @NonNull
  public final TextView printerBadge;

  @NonNull
  public final MaterialButton printerConnect;

  @NonNull
  public final TextView printerControlBadge;

  @NonNull
  public final MaterialButton printerDisconnect;

  @NonNull
  public final MaterialButton printerRefresh;

  @NonNull
  public final TextView printerSignalTitle;

  @NonNull
  public final Spinner printerSpinner;

  @NonNull
  public final TextView printerStatus;

  /**
   * Private, so instances come only from bind, after each argument has been checked for null.
   * Fields are final and are set once here.
   */
  private FragmentPrinterBinding(@NonNull LinearLayout rootView, @NonNull TextView printResult,
      @NonNull MaterialButton printTest, @NonNull TextView printerBadge,
      @NonNull MaterialButton printerConnect, @NonNull TextView printerControlBadge,
      @NonNull MaterialButton printerDisconnect, @NonNull MaterialButton printerRefresh,
      @NonNull TextView printerSignalTitle, @NonNull Spinner printerSpinner,
      @NonNull TextView printerStatus) {
    this.rootView = rootView;
    this.printResult = printResult;
    this.printTest = printTest;
    this.printerBadge = printerBadge;
    this.printerConnect = printerConnect;
    this.printerControlBadge = printerControlBadge;
    this.printerDisconnect = printerDisconnect;
    this.printerRefresh = printerRefresh;
    this.printerSignalTitle = printerSignalTitle;
    this.printerSpinner = printerSpinner;
    this.printerStatus = printerStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPrinterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, which yields a detached root whose layout_
    // attributes are not applied against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrinterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent build layout params from the XML.
    // The root is then added by hand only if attachToParent is true, in which case parent must be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_printer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPrinterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in field order, and each one assigns id first, so the break reports the
    // earliest missing view. Example: with printer_connect absent, print_result, print_test and
    // printer_badge resolve, id becomes R.id.printer_connect, the search returns null, and the
    // message ends in id/printer_connect.
    missingId: {
      id = R.id.print_result;
      TextView printResult = ViewBindings.findChildViewById(rootView, id);
      if (printResult == null) {
        break missingId;
      }

      id = R.id.print_test;
      MaterialButton printTest = ViewBindings.findChildViewById(rootView, id);
      if (printTest == null) {
        break missingId;
      }

      id = R.id.printer_badge;
      TextView printerBadge = ViewBindings.findChildViewById(rootView, id);
      if (printerBadge == null) {
        break missingId;
      }

      id = R.id.printer_connect;
      MaterialButton printerConnect = ViewBindings.findChildViewById(rootView, id);
      if (printerConnect == null) {
        break missingId;
      }

      id = R.id.printer_control_badge;
      TextView printerControlBadge = ViewBindings.findChildViewById(rootView, id);
      if (printerControlBadge == null) {
        break missingId;
      }

      id = R.id.printer_disconnect;
      MaterialButton printerDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (printerDisconnect == null) {
        break missingId;
      }

      id = R.id.printer_refresh;
      MaterialButton printerRefresh = ViewBindings.findChildViewById(rootView, id);
      if (printerRefresh == null) {
        break missingId;
      }

      id = R.id.printer_signal_title;
      TextView printerSignalTitle = ViewBindings.findChildViewById(rootView, id);
      if (printerSignalTitle == null) {
        break missingId;
      }

      id = R.id.printer_spinner;
      Spinner printerSpinner = ViewBindings.findChildViewById(rootView, id);
      if (printerSpinner == null) {
        break missingId;
      }

      id = R.id.printer_status;
      TextView printerStatus = ViewBindings.findChildViewById(rootView, id);
      if (printerStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout. Otherwise a ClassCastException
      // is thrown here even though every child was found.
      return new FragmentPrinterBinding((LinearLayout) rootView, printResult, printTest,
          printerBadge, printerConnect, printerControlBadge, printerDisconnect, printerRefresh,
          printerSignalTitle, printerSpinner, printerStatus);
    }
    // Only a break from the block above reaches here. The numeric id is turned into its resource
    // name so that the message names the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
