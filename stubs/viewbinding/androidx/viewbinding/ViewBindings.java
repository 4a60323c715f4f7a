// Stand-in for androidx.viewbinding (not served by the registries): only what databinding/ calls.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Looks up views for the generated bindings. */
public final class ViewBindings {
    private ViewBindings() {}

    /** The first child of [rootView] (depth first, the root itself excluded) with the id, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) return (T) found;
        }
        return null;
    }
}
