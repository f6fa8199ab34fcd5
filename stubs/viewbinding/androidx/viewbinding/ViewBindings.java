/*
 * Stand-in for the Android Gradle plugin's viewbinding runtime (androidx.viewbinding): finds a
 * descendant of a root view by id, as the committed *Binding classes call it.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public final class ViewBindings {
  private ViewBindings() {}

  /** Searches the children of rootView (not rootView itself), depth first. */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
    if (!(rootView instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) return (T) found;
    }
    return null;
  }
}
