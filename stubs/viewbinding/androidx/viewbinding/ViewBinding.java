/*
 * Stand-in for the Android Gradle plugin's viewbinding runtime (androidx.viewbinding), which no
 * registry here serves: the one member the committed *Binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
