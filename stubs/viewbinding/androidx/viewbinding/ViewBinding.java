// Stand-in for androidx.viewbinding.ViewBinding (the view binding runtime of the Android build
// tools), which no registry reachable here serves. Compiled with the main code.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: typed views of one layout, reached from its root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
