/*
 * Binds a layout whose root is a single TextView and exposes that view both as the root and as
 * text1, so the two fields always hold the same object.
 */
package com.elvano.smartscale.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elvano.smartscale.demo.R;

public final class ItemTerminalRowBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private ItemTerminalRowBinding(@NonNull TextView rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTerminalRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTerminalRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root by hand, so bind receives the TextView root,
    // not the parent.
    View root = inflater.inflate(R.layout.item_terminal_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * There are no child lookups, so the only checks are the explicit null test and the cast. The
   * cast throws ClassCastException if the root is not a TextView.
   */
  @NonNull
  public static ItemTerminalRowBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text1 is the root itself, not a child found by id.
    TextView text1 = (TextView) rootView;

    return new ItemTerminalRowBinding((TextView) rootView, text1);
  }
}
