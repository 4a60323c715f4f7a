/*
 * Binds the kiosk screen layout, a LinearLayout root with two buttons and a message text, to typed
 * fields, so callers skip repeated view lookups. Both inflate overloads inflate activity_kiosk and
 * end in bind, and bind can also take a view that already exists; getRoot then gives the view to
 * show.
 */
package eu.lanlevik.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.waiter.R;

public final class ActivityKioskBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button btnPrimary;
    public final Button btnSecondary;
    public final TextView message;

    /**
     * Private, so instances come only from bind, which has already checked each view for null.
     */
    private ActivityKioskBinding(LinearLayout root, Button btnPrimary, Button btnSecondary,
                                 TextView message) {
        this.rootView = root;
        this.btnPrimary = btnPrimary;
        this.btnSecondary = btnSecondary;
        this.message = message;
    }

    public static ActivityKioskBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent to the inflater lets the root take its layout parameters, while false keeps
     * the inflater from attaching it; the view is added by hand only when attachToParent is true,
     * and then a null parent fails at addView with NullPointerException.
     */
    public static ActivityKioskBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                               boolean attachToParent) {
        View view = inflater.inflate(R.layout.activity_kiosk, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ActivityKioskBinding bind(View view) {
        // id tracks the view being looked up so the error names the first missing one
        int id = R.id.btnPrimary;
        Button btnPrimary = ViewBindings.findChildViewById(view, id);
        if (btnPrimary != null) {
            id = R.id.btnSecondary;
            Button btnSecondary = ViewBindings.findChildViewById(view, id);
            if (btnSecondary != null) {
                id = R.id.message;
                TextView message = ViewBindings.findChildViewById(view, id);
                if (message != null) {
                    // The cast requires the layout root to be a LinearLayout; any other root type
                    // throws ClassCastException here.
                    return new ActivityKioskBinding((LinearLayout) view, btnPrimary, btnSecondary,
                            message);
                }
            }
        }
        // Reached only after a lookup returned null; getResourceName turns id into a readable
        // resource name for the error text.
        String missing = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }

    @Override public LinearLayout getRoot() {
        return rootView;
    }
}
