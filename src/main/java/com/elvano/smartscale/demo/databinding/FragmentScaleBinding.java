/*
 * Holds typed references to the views of the fragment_scale layout, so callers can reach them
 * without their own lookups. Either inflate overload creates the layout and hands its root to
 * bind. A caller that already has an inflated root can call bind directly. bind resolves each
 * child by id and builds an instance only if all 33 are present. The fields are final and set once
 * in the private constructor, so an instance keeps the same non-null views for its whole life and
 * never looks them up again.
 */
package com.elvano.smartscale.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvano.smartscale.demo.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. Each public field is
 * one of the views found in bind, and its name is the id in camel case; for example,
 * R.id.baud_spinner becomes baudSpinner.
 */
public final class FragmentScaleBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts whatever view it receives to LinearLayout, so a root
   * of another type fails with ClassCastException, and only after all the child lookups have
   * succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner baudSpinner;

  @NonNull
  public final MaterialButton clearButton;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final TextView connectionBadge;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView controlBadge;

  @NonNull
  public final LinearLayout controlCommandsGroup;

  @NonNull
  public final LinearLayout controlDeviceGroup;

  @NonNull
  public final LinearLayout controlParamsGroup;

  @NonNull
  public final MaterialButton controlTabCommands;

  @NonNull
  public final MaterialButton controlTabDevice;

  @NonNull
  public final MaterialButton controlTabParams;

  @NonNull
  public final Spinner dataBitsSpinner;

  @NonNull
  public final MaterialButton disconnectButton;

  @NonNull
  public final TextView effectiveConfig;

  @NonNull
  public final Spinner endpointSpinner;

  @NonNull
  public final Spinner flowSpinner;

  @NonNull
  public final EditText hexCommandInput;

  @NonNull
  public final RadioButton hexMode;

  /**
   * The RadioGroup is bound on its own. hexMode and weightMode are each looked up from the root,
   * not through this group, and nothing here checks which group holds them.
   */
  @NonNull
  public final RadioGroup logMode;

  @NonNull
  public final TextView logText;

  @NonNull
  public final Spinner paritySpinner;

  @NonNull
  public final MaterialButton pauseButton;

  @NonNull
  public final Spinner protocolSpinner;

  @NonNull
  public final MaterialButton reconnectButton;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final MaterialButton sendHexButton;

  @NonNull
  public final Spinner stopBitsSpinner;

  @NonNull
  public final MaterialButton tareButton;

  @NonNull
  public final RadioButton weightMode;

  @NonNull
  public final TextView weightStatus;

  @NonNull
  public final TextView weightText;

  @NonNull
  public final MaterialButton zeroButton;

  /**
   * Private, so instances come only from bind, which passes each argument after its null check.
   * Many parameters share a type, such as the eight Spinners and the many MaterialButtons. A
   * swapped pair in the call from bind would still compile, so the order there must match this
   * list exactly.
   */
  private FragmentScaleBinding(@NonNull LinearLayout rootView, @NonNull Spinner baudSpinner,
      @NonNull MaterialButton clearButton, @NonNull MaterialButton connectButton,
      @NonNull TextView connectionBadge, @NonNull TextView connectionStatus,
      @NonNull TextView controlBadge, @NonNull LinearLayout controlCommandsGroup,
      @NonNull LinearLayout controlDeviceGroup, @NonNull LinearLayout controlParamsGroup,
      @NonNull MaterialButton controlTabCommands, @NonNull MaterialButton controlTabDevice,
      @NonNull MaterialButton controlTabParams, @NonNull Spinner dataBitsSpinner,
      @NonNull MaterialButton disconnectButton, @NonNull TextView effectiveConfig,
      @NonNull Spinner endpointSpinner, @NonNull Spinner flowSpinner,
      @NonNull EditText hexCommandInput, @NonNull RadioButton hexMode, @NonNull RadioGroup logMode,
      @NonNull TextView logText, @NonNull Spinner paritySpinner, @NonNull MaterialButton pauseButton,
      @NonNull Spinner protocolSpinner, @NonNull MaterialButton reconnectButton,
      @NonNull MaterialButton refreshButton, @NonNull MaterialButton sendHexButton,
      @NonNull Spinner stopBitsSpinner, @NonNull MaterialButton tareButton,
      @NonNull RadioButton weightMode, @NonNull TextView weightStatus, @NonNull TextView weightText,
      @NonNull MaterialButton zeroButton) {
    this.rootView = rootView;
    this.baudSpinner = baudSpinner;
    this.clearButton = clearButton;
    this.connectButton = connectButton;
    this.connectionBadge = connectionBadge;
    this.connectionStatus = connectionStatus;
    this.controlBadge = controlBadge;
    this.controlCommandsGroup = controlCommandsGroup;
    this.controlDeviceGroup = controlDeviceGroup;
    this.controlParamsGroup = controlParamsGroup;
    this.controlTabCommands = controlTabCommands;
    this.controlTabDevice = controlTabDevice;
    this.controlTabParams = controlTabParams;
    this.dataBitsSpinner = dataBitsSpinner;
    this.disconnectButton = disconnectButton;
    this.effectiveConfig = effectiveConfig;
    this.endpointSpinner = endpointSpinner;
    this.flowSpinner = flowSpinner;
    this.hexCommandInput = hexCommandInput;
    this.hexMode = hexMode;
    this.logMode = logMode;
    this.logText = logText;
    this.paritySpinner = paritySpinner;
    this.pauseButton = pauseButton;
    this.protocolSpinner = protocolSpinner;
    this.reconnectButton = reconnectButton;
    this.refreshButton = refreshButton;
    this.sendHexButton = sendHexButton;
    this.stopBitsSpinner = stopBitsSpinner;
    this.tareButton = tareButton;
    this.weightMode = weightMode;
    this.weightStatus = weightStatus;
    this.weightText = weightText;
    this.zeroButton = zeroButton;
  }

  /**
   * Returns the view that was passed to bind, the same object on every call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach. The root's layout attributes are then not turned into
   * layout params, and the caller must add the root to a container itself.
   */
  @NonNull
  public static FragmentScaleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScaleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when attachToParent is true. Passing parent
    // still lets the inflater build the root's layout params from it. If attach were true, inflate
    // would return the parent instead of the layout root, and bind would then search the wrong
    // view.
    View root = inflater.inflate(R.layout.fragment_scale, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the 33 children in a fixed order and stops at the first one missing, so only the
   * first absent id is reported even when several are gone. Each lookup goes through
   * ViewBindings.findChildViewById, whose generic result is assigned to the expected widget type.
   * A view that has the right id but another class therefore fails with ClassCastException at that
   * assignment, not with the missing-view error.
   */
  @NonNull
  public static FragmentScaleBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // id is set before every lookup so that after a break it still names the view that was not
      // found. For example, if baud_spinner is found but clear_button is not, the break at the
      // second check leaves id equal to R.id.clear_button.
      id = R.id.baud_spinner;
      Spinner baudSpinner = ViewBindings.findChildViewById(rootView, id);
      if (baudSpinner == null) {
        break missingId;
      }

      id = R.id.clear_button;
      MaterialButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.connect_button;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connection_badge;
      TextView connectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (connectionBadge == null) {
        break missingId;
      }

      id = R.id.connection_status;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.control_badge;
      TextView controlBadge = ViewBindings.findChildViewById(rootView, id);
      if (controlBadge == null) {
        break missingId;
      }

      id = R.id.control_commands_group;
      LinearLayout controlCommandsGroup = ViewBindings.findChildViewById(rootView, id);
      if (controlCommandsGroup == null) {
        break missingId;
      }

      id = R.id.control_device_group;
      LinearLayout controlDeviceGroup = ViewBindings.findChildViewById(rootView, id);
      if (controlDeviceGroup == null) {
        break missingId;
      }

      id = R.id.control_params_group;
      LinearLayout controlParamsGroup = ViewBindings.findChildViewById(rootView, id);
      if (controlParamsGroup == null) {
        break missingId;
      }

      id = R.id.control_tab_commands;
      MaterialButton controlTabCommands = ViewBindings.findChildViewById(rootView, id);
      if (controlTabCommands == null) {
        break missingId;
      }

      id = R.id.control_tab_device;
      MaterialButton controlTabDevice = ViewBindings.findChildViewById(rootView, id);
      if (controlTabDevice == null) {
        break missingId;
      }

      id = R.id.control_tab_params;
      MaterialButton controlTabParams = ViewBindings.findChildViewById(rootView, id);
      if (controlTabParams == null) {
        break missingId;
      }

      id = R.id.data_bits_spinner;
      Spinner dataBitsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (dataBitsSpinner == null) {
        break missingId;
      }

      id = R.id.disconnect_button;
      MaterialButton disconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectButton == null) {
        break missingId;
      }

      id = R.id.effective_config;
      TextView effectiveConfig = ViewBindings.findChildViewById(rootView, id);
      if (effectiveConfig == null) {
        break missingId;
      }

      id = R.id.endpoint_spinner;
      Spinner endpointSpinner = ViewBindings.findChildViewById(rootView, id);
      if (endpointSpinner == null) {
        break missingId;
      }

      id = R.id.flow_spinner;
      Spinner flowSpinner = ViewBindings.findChildViewById(rootView, id);
      if (flowSpinner == null) {
        break missingId;
      }

      id = R.id.hex_command_input;
      EditText hexCommandInput = ViewBindings.findChildViewById(rootView, id);
      if (hexCommandInput == null) {
        break missingId;
      }

      id = R.id.hex_mode;
      RadioButton hexMode = ViewBindings.findChildViewById(rootView, id);
      if (hexMode == null) {
        break missingId;
      }

      id = R.id.log_mode;
      RadioGroup logMode = ViewBindings.findChildViewById(rootView, id);
      if (logMode == null) {
        break missingId;
      }

      id = R.id.log_text;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.parity_spinner;
      Spinner paritySpinner = ViewBindings.findChildViewById(rootView, id);
      if (paritySpinner == null) {
        break missingId;
      }

      id = R.id.pause_button;
      MaterialButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.protocol_spinner;
      Spinner protocolSpinner = ViewBindings.findChildViewById(rootView, id);
      if (protocolSpinner == null) {
        break missingId;
      }

      id = R.id.reconnect_button;
      MaterialButton reconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (reconnectButton == null) {
        break missingId;
      }

      id = R.id.refresh_button;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.send_hex_button;
      MaterialButton sendHexButton = ViewBindings.findChildViewById(rootView, id);
      if (sendHexButton == null) {
        break missingId;
      }

      id = R.id.stop_bits_spinner;
      Spinner stopBitsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (stopBitsSpinner == null) {
        break missingId;
      }

      id = R.id.tare_button;
      MaterialButton tareButton = ViewBindings.findChildViewById(rootView, id);
      if (tareButton == null) {
        break missingId;
      }

      id = R.id.weight_mode;
      RadioButton weightMode = ViewBindings.findChildViewById(rootView, id);
      if (weightMode == null) {
        break missingId;
      }

      id = R.id.weight_status;
      TextView weightStatus = ViewBindings.findChildViewById(rootView, id);
      if (weightStatus == null) {
        break missingId;
      }

      id = R.id.weight_text;
      TextView weightText = ViewBindings.findChildViewById(rootView, id);
      if (weightText == null) {
        break missingId;
      }

      id = R.id.zero_button;
      MaterialButton zeroButton = ViewBindings.findChildViewById(rootView, id);
      if (zeroButton == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The cast of rootView to LinearLayout is
      // the last step here that can fail.
      return new FragmentScaleBinding((LinearLayout) rootView, baudSpinner, clearButton,
          connectButton, connectionBadge, connectionStatus, controlBadge, controlCommandsGroup,
          controlDeviceGroup, controlParamsGroup, controlTabCommands, controlTabDevice,
          controlTabParams, dataBitsSpinner, disconnectButton, effectiveConfig, endpointSpinner,
          flowSpinner, hexCommandInput, hexMode, logMode, logText, paritySpinner, pauseButton,
          protocolSpinner, reconnectButton, refreshButton, sendHexButton, stopBitsSpinner,
          tareButton, weightMode, weightStatus, weightText, zeroButton);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form, so the message
    // names the view. For example, a missing zero_button gives a message ending in id/zero_button
    // instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing at once with the name appended means a missing view stops binding here and never
    // leaves a null in a field that callers treat as non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
