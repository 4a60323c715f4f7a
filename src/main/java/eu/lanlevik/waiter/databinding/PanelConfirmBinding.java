/*
 * Binds the confirmation panel, a question text with yes and no buttons, to typed fields. Both
 * inflate overloads inflate panel_confirm and hand the view to bind. bind checks btnNo, btnYes and
 * confirmText in that order and builds the binding only when all three exist.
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

public final class PanelConfirmBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button btnNo;
    public final Button btnYes;
    public final TextView confirmText;

    private PanelConfirmBinding(LinearLayout root, Button btnNo, Button btnYes,
                                TextView confirmText) {
        this.rootView = root;
        this.btnNo = btnNo;
        this.btnYes = btnYes;
        this.confirmText = confirmText;
    }

    /**
     * With no parent the root's layout_ attributes have no container to apply to, and nothing is
     * attached, so the caller must add getRoot to a view group itself.
     */
    public static PanelConfirmBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PanelConfirmBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                            boolean attachToParent) {
        // The inflater never attaches the view itself; attaching is done below, so a true
        // attachToParent with a null parent throws NullPointerException at addView.
        View view = inflater.inflate(R.layout.panel_confirm, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static PanelConfirmBinding bind(View view) {
        // id tracks the view being looked up so the error names the first missing one
        int id = R.id.btnNo;
        Button btnNo = ViewBindings.findChildViewById(view, id);
        if (btnNo != null) {
            id = R.id.btnYes;
            Button btnYes = ViewBindings.findChildViewById(view, id);
            if (btnYes != null) {
                id = R.id.confirmText;
                TextView confirmText = ViewBindings.findChildViewById(view, id);
                if (confirmText != null) {
                    // All three lookups succeeded; a layout whose root is not a LinearLayout
                    // throws ClassCastException on this cast.
                    return new PanelConfirmBinding((LinearLayout) view, btnNo, btnYes, confirmText);
                }
            }
        }
        // If btnNo and btnYes are both absent, id still holds btnNo because the later lookups
        // never ran, so only btnNo is named.
        String missing = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }

    @Override public LinearLayout getRoot() {
        return rootView;
    }
}
