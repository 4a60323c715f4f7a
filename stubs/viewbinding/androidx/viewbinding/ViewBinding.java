// Stand-in for androidx.viewbinding (not served by the registries): only what databinding/ calls.
package androidx.viewbinding;

import android.view.View;

/** A class that binds a layout's views; its root is the layout's top view. */
public interface ViewBinding {
    View getRoot();
}
