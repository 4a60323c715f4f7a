/*
 * Holds typed references to the views of the panel_settings layout, whose root is a ScrollView
 * containing buttons, text fields and text views. inflate creates the layout and hands it to bind;
 * bind can also be given an existing view, as WindowMainBinding does for its settings panel. bind
 * looks up twenty children by ID in declared order and throws, naming the first one that is
 * missing. The settingsScroll field comes from no lookup: it is the root itself, so it and getRoot
 * return the same ScrollView.
 */
package eu.lanlevik.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.waiter.R;

public final class PanelSettingsBinding implements ViewBinding {
  /**
   * The view given to bind, cast to ScrollView; the same object is stored again in settingsScroll.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button announceDown;

  @NonNull
  public final Button announceUp;

  @NonNull
  public final TextView announceValue;

  @NonNull
  public final Button autoOff;

  @NonNull
  public final Button autoOn;

  @NonNull
  public final Button btnCloud;

  @NonNull
  public final Button btnLan;

  @NonNull
  public final Button btnMicTest;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSettingsBack;

  @NonNull
  public final Button btnSoundTest;

  @NonNull
  public final EditText editCode;

  @NonNull
  public final EditText editPin;

  @NonNull
  public final EditText editServer;

  @NonNull
  public final TextView logText;

  @NonNull
  public final Button micAuto;

  @NonNull
  public final Button micBuiltin;

  @NonNull
  public final TextView micStatus;

  @NonNull
  public final Button micUsb;

  @NonNull
  public final TextView settingsMessage;

  /**
   * Same object as rootView; bind assigns the root here instead of looking it up, because a lookup
   * below the root could never return the root itself.
   */
  @NonNull
  public final ScrollView settingsScroll;

  /**
   * Private; instances come only from bind, after every lookup has succeeded.
   */
  private PanelSettingsBinding(@NonNull ScrollView rootView, @NonNull Button announceDown,
      @NonNull Button announceUp, @NonNull TextView announceValue, @NonNull Button autoOff,
      @NonNull Button autoOn, @NonNull Button btnCloud, @NonNull Button btnLan,
      @NonNull Button btnMicTest, @NonNull Button btnSave, @NonNull Button btnSettingsBack,
      @NonNull Button btnSoundTest, @NonNull EditText editCode, @NonNull EditText editPin,
      @NonNull EditText editServer, @NonNull TextView logText, @NonNull Button micAuto,
      @NonNull Button micBuiltin, @NonNull TextView micStatus, @NonNull Button micUsb,
      @NonNull TextView settingsMessage, @NonNull ScrollView settingsScroll) {
    this.rootView = rootView;
    this.announceDown = announceDown;
    this.announceUp = announceUp;
    this.announceValue = announceValue;
    this.autoOff = autoOff;
    this.autoOn = autoOn;
    this.btnCloud = btnCloud;
    this.btnLan = btnLan;
    this.btnMicTest = btnMicTest;
    this.btnSave = btnSave;
    this.btnSettingsBack = btnSettingsBack;
    this.btnSoundTest = btnSoundTest;
    this.editCode = editCode;
    this.editPin = editPin;
    this.editServer = editServer;
    this.logText = logText;
    this.micAuto = micAuto;
    this.micBuiltin = micBuiltin;
    this.micStatus = micStatus;
    this.micUsb = micUsb;
    this.settingsMessage = settingsMessage;
    this.settingsScroll = settingsScroll;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and without a parent; the caller attaches getRoot where needed.
   */
  @NonNull
  public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root and not the parent;
    // attaching, if requested, happens on the next lines.
    View root = inflater.inflate(R.layout.panel_settings, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a ScrollView; otherwise the cast at the settingsScroll step throws
   * ClassCastException, but only after all twenty lookups have passed.
   */
  @NonNull
  public static PanelSettingsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported below.
    int id;
    // id tracks the lookup in progress so that the message after the block can name it; a layout
    // lacking btnSave breaks there, and the lookups after it are not attempted.
    missingId: {
      id = R.id.announceDown;
      // Each lookup searches only the views beneath rootView, in the order of the fields below.
      Button announceDown = ViewBindings.findChildViewById(rootView, id);
      if (announceDown == null) {
        break missingId;
      }

      id = R.id.announceUp;
      Button announceUp = ViewBindings.findChildViewById(rootView, id);
      if (announceUp == null) {
        break missingId;
      }

      id = R.id.announceValue;
      TextView announceValue = ViewBindings.findChildViewById(rootView, id);
      if (announceValue == null) {
        break missingId;
      }

      id = R.id.autoOff;
      Button autoOff = ViewBindings.findChildViewById(rootView, id);
      if (autoOff == null) {
        break missingId;
      }

      id = R.id.autoOn;
      Button autoOn = ViewBindings.findChildViewById(rootView, id);
      if (autoOn == null) {
        break missingId;
      }

      id = R.id.btnCloud;
      Button btnCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnCloud == null) {
        break missingId;
      }

      id = R.id.btnLan;
      Button btnLan = ViewBindings.findChildViewById(rootView, id);
      if (btnLan == null) {
        break missingId;
      }

      id = R.id.btnMicTest;
      Button btnMicTest = ViewBindings.findChildViewById(rootView, id);
      if (btnMicTest == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSettingsBack;
      Button btnSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBack == null) {
        break missingId;
      }

      id = R.id.btnSoundTest;
      Button btnSoundTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSoundTest == null) {
        break missingId;
      }

      id = R.id.editCode;
      // The lookup result is cast to the declared type without a check, so a view of another class
      // under this ID fails with ClassCastException at the assignment rather than being reported
      // as missing.
      EditText editCode = ViewBindings.findChildViewById(rootView, id);
      if (editCode == null) {
        break missingId;
      }

      id = R.id.editPin;
      EditText editPin = ViewBindings.findChildViewById(rootView, id);
      if (editPin == null) {
        break missingId;
      }

      id = R.id.editServer;
      EditText editServer = ViewBindings.findChildViewById(rootView, id);
      if (editServer == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.micAuto;
      Button micAuto = ViewBindings.findChildViewById(rootView, id);
      if (micAuto == null) {
        break missingId;
      }

      id = R.id.micBuiltin;
      Button micBuiltin = ViewBindings.findChildViewById(rootView, id);
      if (micBuiltin == null) {
        break missingId;
      }

      id = R.id.micStatus;
      TextView micStatus = ViewBindings.findChildViewById(rootView, id);
      if (micStatus == null) {
        break missingId;
      }

      id = R.id.micUsb;
      Button micUsb = ViewBindings.findChildViewById(rootView, id);
      if (micUsb == null) {
        break missingId;
      }

      id = R.id.settingsMessage;
      TextView settingsMessage = ViewBindings.findChildViewById(rootView, id);
      if (settingsMessage == null) {
        break missingId;
      }

      // No lookup or null check: the root is reused, so id still holds settingsMessage here, but
      // nothing after this point can break to the report.
      ScrollView settingsScroll = (ScrollView) rootView;

      // The root is cast a second time for the rootView argument; both casts target the same
      // object.
      return new PanelSettingsBinding((ScrollView) rootView, announceDown, announceUp,
          announceValue, autoOff, autoOn, btnCloud, btnLan, btnMicTest, btnSave, btnSettingsBack,
          btnSoundTest, editCode, editPin, editServer, logText, micAuto, micBuiltin, micStatus,
          micUsb, settingsMessage, settingsScroll);
    }
    // Runs only after a break; id holds the resource ID of the first missing view, which
    // getResourceName turns into its name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown during bind, so a layout missing a required view fails before any field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
