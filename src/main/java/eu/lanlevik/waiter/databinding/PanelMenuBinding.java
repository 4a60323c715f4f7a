/*
 * Binds the menu panel, a ScrollView with four status texts, a warning text and nine action
 * buttons, to typed public fields. The inflate overloads inflate panel_menu, optionally add it to
 * a parent, and pass it to bind. bind looks up the fourteen child views one after another, nesting
 * each lookup inside the previous success, so the constructor runs only once all of them are
 * found. Callers then read the fields directly and show getRoot.
 */
package eu.lanlevik.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.waiter.R;

public final class PanelMenuBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot; the public fields below are final and set once by
     * the constructor.
     */
    private final ScrollView rootView;
    public final TextView appStatus;
    public final Button btnCharge;
    public final Button btnClose;
    public final Button btnMaps;
    public final Button btnPeek;
    public final Button btnQuit;
    public final Button btnSettings;
    public final Button btnStopTrip;
    public final Button btnSync;
    public final Button btnUpdate;
    public final TextView labWarning;
    public final TextView robotStatus;
    public final TextView screenStatus;
    public final TextView syncStatus;

    /**
     * Parameters follow the alphabetical order of the lookups in bind, so adding a view means
     * changing this list, the fields and the nested chain in bind together.
     */
    private PanelMenuBinding(ScrollView root, TextView appStatus, Button btnCharge,
                             Button btnClose, Button btnMaps, Button btnPeek, Button btnQuit,
                             Button btnSettings, Button btnStopTrip, Button btnSync,
                             Button btnUpdate, TextView labWarning, TextView robotStatus,
                             TextView screenStatus, TextView syncStatus) {
        this.rootView = root;
        this.appStatus = appStatus;
        this.btnCharge = btnCharge;
        this.btnClose = btnClose;
        this.btnMaps = btnMaps;
        this.btnPeek = btnPeek;
        this.btnQuit = btnQuit;
        this.btnSettings = btnSettings;
        this.btnStopTrip = btnStopTrip;
        this.btnSync = btnSync;
        this.btnUpdate = btnUpdate;
        this.labWarning = labWarning;
        this.robotStatus = robotStatus;
        this.screenStatus = screenStatus;
        this.syncStatus = syncStatus;
    }

    /**
     * Inflates with no parent and no attach, so the ScrollView root's layout_ attributes stay
     * unapplied until the caller adds it to a container.
     */
    public static PanelMenuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Giving parent to the inflater yields layout parameters for the root without attaching it;
     * attaching happens only below.
     */
    public static PanelMenuBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                           boolean attachToParent) {
        View view = inflater.inflate(R.layout.panel_menu, parent, false);
        // Only when attachToParent is true is parent touched, so a null parent is allowed only
        // with false; otherwise addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Lookups go alphabetically from appStatus to syncStatus; each null check guards the next
     * lookup, so the first missing view ends the chain and no later lookup runs.
     */
    public static PanelMenuBinding bind(View view) {
        // id tracks the view being looked up so the error names the first missing one
        int id = R.id.appStatus;
        // findChildViewById returns null when no view carries this id, which skips every later
        // lookup and drops control to the throw at the end.
        TextView appStatus = ViewBindings.findChildViewById(view, id);
        if (appStatus != null) {
            id = R.id.btnCharge;
            Button btnCharge = ViewBindings.findChildViewById(view, id);
            if (btnCharge != null) {
                id = R.id.btnClose;
                Button btnClose = ViewBindings.findChildViewById(view, id);
                if (btnClose != null) {
                    id = R.id.btnMaps;
                    Button btnMaps = ViewBindings.findChildViewById(view, id);
                    if (btnMaps != null) {
                        id = R.id.btnPeek;
                        Button btnPeek = ViewBindings.findChildViewById(view, id);
                        if (btnPeek != null) {
                            id = R.id.btnQuit;
                            Button btnQuit = ViewBindings.findChildViewById(view, id);
                            if (btnQuit != null) {
                                id = R.id.btnSettings;
                                Button btnSettings = ViewBindings.findChildViewById(view, id);
                                if (btnSettings != null) {
                                    id = R.id.btnStopTrip;
                                    Button btnStopTrip = ViewBindings.findChildViewById(view, id);
                                    if (btnStopTrip != null) {
                                        id = R.id.btnSync;
                                        Button btnSync = ViewBindings.findChildViewById(view, id);
                                        if (btnSync != null) {
                                            id = R.id.btnUpdate;
                                            Button btnUpdate = ViewBindings.findChildViewById(view,
                                                    id);
                                            if (btnUpdate != null) {
                                                id = R.id.labWarning;
                                                TextView labWarning =
                                                        ViewBindings.findChildViewById(view, id);
                                                if (labWarning != null) {
                                                    id = R.id.robotStatus;
                                                    TextView robotStatus =
                                                            ViewBindings.findChildViewById(view, id);
                                                    if (robotStatus != null) {
                                                        id = R.id.screenStatus;
                                                        TextView screenStatus =
                                                                ViewBindings.findChildViewById(view,
                                                                        id);
                                                        if (screenStatus != null) {
                                                            id = R.id.syncStatus;
                                                            TextView syncStatus =
                                                                    ViewBindings.findChildViewById(
                                                                            view, id);
                                                            if (syncStatus != null) {
                                                                // Reached only after all fourteen checks pass; the
                                                                // cast requires the panel_menu root to be a
                                                                // ScrollView, otherwise ClassCastException.
                                                                return new PanelMenuBinding(
                                                                        (ScrollView) view,
                                                                        appStatus, btnCharge,
                                                                        btnClose, btnMaps, btnPeek,
                                                                        btnQuit, btnSettings,
                                                                        btnStopTrip, btnSync,
                                                                        btnUpdate, labWarning,
                                                                        robotStatus, screenStatus,
                                                                        syncStatus);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any failed check lands here with id set to the view that failed. For example, if btnMaps
        // is absent, id was last set to R.id.btnMaps, and even if labWarning and syncStatus are
        // missing too, only btnMaps is named, because their lookups never ran.
        String missing = view.getResources().getResourceName(id);
        // Throwing rather than returning null means a caller never receives a binding with a null
        // field.
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }

    /**
     * Covariant return: ViewBinding declares a View, but this returns the ScrollView so callers
     * need no cast.
     */
    @Override public ScrollView getRoot() {
        return rootView;
    }
}
