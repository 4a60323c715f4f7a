/*
 * Holds typed references to the views of the panel_pin layout: a LinearLayout root with twelve
 * buttons and three text views. A caller either inflates the layout through inflate, which then
 * calls bind, or hands an already inflated view to bind directly, as WindowMainBinding does for
 * its nested pin panel. bind looks up each child by ID in a fixed order and builds the instance
 * only once all fifteen are found; otherwise it throws, naming the first missing ID. All
 * references are final, so an instance stays tied to one inflated view tree.
 */
package eu.lanlevik.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.waiter.R;

public final class PanelPinBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout; getRoot returns it so callers can place the
   * panel in a hierarchy.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button k0;

  @NonNull
  public final Button k1;

  @NonNull
  public final Button k2;

  @NonNull
  public final Button k3;

  @NonNull
  public final Button k4;

  @NonNull
  public final Button k5;

  @NonNull
  public final Button k6;

  @NonNull
  public final Button k7;

  @NonNull
  public final Button k8;

  @NonNull
  public final Button k9;

  @NonNull
  public final Button kBack;

  @NonNull
  public final Button kCancel;

  @NonNull
  public final TextView pinDots;

  @NonNull
  public final TextView pinMessage;

  @NonNull
  public final TextView pinStatus;

  /**
   * Private, so instances come only from bind, which passes no argument until its lookup has
   * returned a non-null view.
   */
  private PanelPinBinding(@NonNull LinearLayout rootView, @NonNull Button k0, @NonNull Button k1,
      @NonNull Button k2, @NonNull Button k3, @NonNull Button k4, @NonNull Button k5,
      @NonNull Button k6, @NonNull Button k7, @NonNull Button k8, @NonNull Button k9,
      @NonNull Button kBack, @NonNull Button kCancel, @NonNull TextView pinDots,
      @NonNull TextView pinMessage, @NonNull TextView pinStatus) {
    this.rootView = rootView;
    this.k0 = k0;
    this.k1 = k1;
    this.k2 = k2;
    this.k3 = k3;
    this.k4 = k4;
    this.k5 = k5;
    this.k6 = k6;
    this.k7 = k7;
    this.k8 = k8;
    this.k9 = k9;
    this.kBack = kBack;
    this.kCancel = kCancel;
    this.pinDots = pinDots;
    this.pinMessage = pinMessage;
    this.pinStatus = pinStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters are not resolved against any
   * container and the caller must attach getRoot itself.
   */
  @NonNull
  public static PanelPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so layout parameters are built from it, with attachToRoot always false;
    // with true, inflate would return the parent, and bind would then get the wrong view.
    View root = inflater.inflate(R.layout.panel_pin, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the LinearLayout root of panel_pin; another root type fails with ClassCastException at
   * the constructor call, after all lookups have passed.
   */
  @NonNull
  public static PanelPinBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported below.
    int id;
    // id is reassigned before each lookup so that, after a break, it holds the ID that failed; if
    // both k3 and pinStatus are absent, k3 is reported because it is looked up first.
    missingId: {
      id = R.id.k0;
      // ViewBindings.findChildViewById searches the views below rootView, not rootView itself, so
      // these views may sit at any depth inside nested layouts.
      Button k0 = ViewBindings.findChildViewById(rootView, id);
      if (k0 == null) {
        break missingId;
      }

      id = R.id.k1;
      Button k1 = ViewBindings.findChildViewById(rootView, id);
      if (k1 == null) {
        break missingId;
      }

      id = R.id.k2;
      Button k2 = ViewBindings.findChildViewById(rootView, id);
      if (k2 == null) {
        break missingId;
      }

      id = R.id.k3;
      Button k3 = ViewBindings.findChildViewById(rootView, id);
      if (k3 == null) {
        break missingId;
      }

      id = R.id.k4;
      Button k4 = ViewBindings.findChildViewById(rootView, id);
      if (k4 == null) {
        break missingId;
      }

      id = R.id.k5;
      Button k5 = ViewBindings.findChildViewById(rootView, id);
      if (k5 == null) {
        break missingId;
      }

      id = R.id.k6;
      Button k6 = ViewBindings.findChildViewById(rootView, id);
      if (k6 == null) {
        break missingId;
      }

      id = R.id.k7;
      Button k7 = ViewBindings.findChildViewById(rootView, id);
      if (k7 == null) {
        break missingId;
      }

      id = R.id.k8;
      Button k8 = ViewBindings.findChildViewById(rootView, id);
      if (k8 == null) {
        break missingId;
      }

      id = R.id.k9;
      Button k9 = ViewBindings.findChildViewById(rootView, id);
      if (k9 == null) {
        break missingId;
      }

      id = R.id.kBack;
      Button kBack = ViewBindings.findChildViewById(rootView, id);
      if (kBack == null) {
        break missingId;
      }

      id = R.id.kCancel;
      Button kCancel = ViewBindings.findChildViewById(rootView, id);
      if (kCancel == null) {
        break missingId;
      }

      id = R.id.pinDots;
      TextView pinDots = ViewBindings.findChildViewById(rootView, id);
      if (pinDots == null) {
        break missingId;
      }

      id = R.id.pinMessage;
      TextView pinMessage = ViewBindings.findChildViewById(rootView, id);
      if (pinMessage == null) {
        break missingId;
      }

      id = R.id.pinStatus;
      TextView pinStatus = ViewBindings.findChildViewById(rootView, id);
      if (pinStatus == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null views.
      return new PanelPinBinding((LinearLayout) rootView, k0, k1, k2, k3, k4, k5, k6, k7, k8, k9,
          kBack, kCancel, pinDots, pinMessage, pinStatus);
    }
    // getResourceName turns the numeric ID into its resource name, so a missing pinStatus is
    // reported by that name rather than by a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout without a required view fail during bind or inflate rather than
    // on first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
