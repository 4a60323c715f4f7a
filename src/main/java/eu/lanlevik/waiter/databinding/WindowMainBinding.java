/*
 * Holds typed references to the main window layout: a FrameLayout root containing buttons, a
 * status view, a toast text view, a GuestScreenView and four nested panels. bind looks each child
 * up by ID. For the confirm, menu, pin and settings panels it passes the found view to that
 * panel's own bind, so the result holds panel binding objects rather than plain views. A view
 * missing at this level throws, naming its ID, while a nested bind reports failures inside its own
 * panel. The root field is the root view itself, not a lookup.
 */
package eu.lanlevik.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.waiter.GuestScreenView;
import eu.lanlevik.waiter.R;

public final class WindowMainBinding implements ViewBinding {
  /**
   * Cast from the view given to bind; the root field holds the same FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnGear;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final Button btnStopPin;

  /**
   * Built by PanelConfirmBinding.bind from the view with ID confirm, not kept as a plain view.
   */
  @NonNull
  public final PanelConfirmBinding confirm;

  @NonNull
  public final FrameLayout gearBox;

  @NonNull
  public final GuestScreenView guest;

  @NonNull
  public final PanelMenuBinding menu;

  @NonNull
  public final FrameLayout operator;

  /**
   * A PanelPinBinding over the view with ID pin, so pin.getRoot() returns that view, which
   * PanelPinBinding.bind requires to be a LinearLayout.
   */
  @NonNull
  public final PanelPinBinding pin;

  /**
   * Same object as rootView; assigned directly in bind rather than looked up.
   */
  @NonNull
  public final FrameLayout root;

  /**
   * Its root is the view with ID settings, which PanelSettingsBinding.bind requires to be a
   * ScrollView.
   */
  @NonNull
  public final PanelSettingsBinding settings;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView toast;

  /**
   * Private; instances come only from bind.
   */
  private WindowMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnGear,
      @NonNull Button btnStop, @NonNull Button btnStopPin, @NonNull PanelConfirmBinding confirm,
      @NonNull FrameLayout gearBox, @NonNull GuestScreenView guest, @NonNull PanelMenuBinding menu,
      @NonNull FrameLayout operator, @NonNull PanelPinBinding pin, @NonNull FrameLayout root,
      @NonNull PanelSettingsBinding settings, @NonNull View statusDot, @NonNull TextView toast) {
    this.rootView = rootView;
    this.btnGear = btnGear;
    this.btnStop = btnStop;
    this.btnStopPin = btnStopPin;
    this.confirm = confirm;
    this.gearBox = gearBox;
    this.guest = guest;
    this.menu = menu;
    this.operator = operator;
    this.pin = pin;
    this.root = root;
    this.settings = settings;
    this.statusDot = statusDot;
    this.toast = toast;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent; the caller must attach getRoot itself.
   */
  @NonNull
  public static WindowMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the window root, not the parent; attaching
    // happens below when requested.
    View root = inflater.inflate(R.layout.window_main, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, and each nested panel is bound right after its view is found. A
   * pin panel lacking pinStatus therefore fails inside PanelPinBinding.bind, and settings,
   * statusDot and toast are never looked up.
   */
  @NonNull
  public static WindowMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported below.
    int id;
    // id records only the current top-level lookup; nested bind calls track and report their own
    // missing views.
    missingId: {
      id = R.id.btnGear;
      Button btnGear = ViewBindings.findChildViewById(rootView, id);
      if (btnGear == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnStopPin;
      Button btnStopPin = ViewBindings.findChildViewById(rootView, id);
      if (btnStopPin == null) {
        break missingId;
      }

      id = R.id.confirm;
      // Looked up as a plain View because only the panel binding is kept; the panel's bind casts
      // it to its own root type.
      View confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }
      // Its result replaces the raw view, and any exception it raises is not caught here, so it
      // passes out of this bind instead of reaching the report below.
      PanelConfirmBinding binding_confirm = PanelConfirmBinding.bind(confirm);

      id = R.id.gearBox;
      FrameLayout gearBox = ViewBindings.findChildViewById(rootView, id);
      if (gearBox == null) {
        break missingId;
      }

      id = R.id.guest;
      // The unchecked cast requires the view under this ID to be a GuestScreenView, the app's own
      // view class.
      GuestScreenView guest = ViewBindings.findChildViewById(rootView, id);
      if (guest == null) {
        break missingId;
      }

      id = R.id.menu;
      View menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }
      PanelMenuBinding binding_menu = PanelMenuBinding.bind(menu);

      id = R.id.operator;
      FrameLayout operator = ViewBindings.findChildViewById(rootView, id);
      if (operator == null) {
        break missingId;
      }

      id = R.id.pin;
      View pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }
      // Runs PanelPinBinding.bind on the nested view, which must be a LinearLayout holding all
      // fifteen pin panel views.
      PanelPinBinding binding_pin = PanelPinBinding.bind(pin);

      // Needs no lookup, since findChildViewById searches only below the root.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.settings;
      View settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }
      // PanelSettingsBinding.bind requires this view to be a ScrollView containing its twenty
      // required children.
      PanelSettingsBinding binding_settings = PanelSettingsBinding.bind(settings);

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.toast;
      TextView toast = ViewBindings.findChildViewById(rootView, id);
      if (toast == null) {
        break missingId;
      }

      return new WindowMainBinding((FrameLayout) rootView, btnGear, btnStop, btnStopPin,
          binding_confirm, gearBox, guest, binding_menu, operator, binding_pin, root,
          binding_settings, statusDot, toast);
    }
    // Only top-level failures reach here, with id naming the first missing top-level view.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing during bind stops the window from being used with a required view absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
