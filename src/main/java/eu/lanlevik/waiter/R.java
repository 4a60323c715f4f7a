package eu.lanlevik.waiter;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int root = 0x7f060076;
        public static int statusDot = 0x7f06007b;
        public static int appStatus = 0x7f060029;
        public static int syncStatus = 0x7f06007c;
        public static int robotStatus = 0x7f060075;
        public static int screenStatus = 0x7f060077;
        public static int micStatus = 0x7f060068;
        public static int message = 0x7f060065;
        public static int confirm = 0x7f060045;
        public static int confirmText = 0x7f060046;
        public static int pin = 0x7f06006f;
        public static int pinDots = 0x7f060070;
        public static int pinStatus = 0x7f060072;
        public static int pinMessage = 0x7f060071;
        public static int k0 = 0x7f060054;
        public static int k1 = 0x7f060055;
        public static int k2 = 0x7f060056;
        public static int k3 = 0x7f060057;
        public static int k4 = 0x7f060058;
        public static int k5 = 0x7f060059;
        public static int k6 = 0x7f06005a;
        public static int k7 = 0x7f06005b;
        public static int k8 = 0x7f06005c;
        public static int k9 = 0x7f06005d;
        public static int kBack = 0x7f06005e;
        public static int kCancel = 0x7f06005f;
        public static int menu = 0x7f060064;
        public static int btnPeek = 0x7f060036;
        public static int btnSync = 0x7f060041;
        public static int btnCloud = 0x7f060030;
        public static int btnLan = 0x7f060032;
        public static int btnStopTrip = 0x7f060040;
        public static int btnMaps = 0x7f060033;
        public static int btnCharge = 0x7f06002e;
        public static int btnSettings = 0x7f06003b;
        public static int btnUpdate = 0x7f060042;
        public static int btnClose = 0x7f06002f;
        public static int btnQuit = 0x7f060038;
        public static int settings = 0x7f060078;
        public static int btnSecondary = 0x7f06003a;
        public static int btnPrimary = 0x7f060037;
        public static int logText = 0x7f060063;
        public static int micAuto = 0x7f060066;
        public static int micBuiltin = 0x7f060067;
        public static int micUsb = 0x7f060069;
        public static int autoOff = 0x7f06002b;
        public static int autoOn = 0x7f06002c;
        public static int editServer = 0x7f06004a;
        public static int settingsMessage = 0x7f060079;
        public static int btnMicTest = 0x7f060034;
        public static int btnSoundTest = 0x7f06003d;
        public static int operator = 0x7f06006e;
        public static int guest = 0x7f06004e;
        public static int editPin = 0x7f060049;
        public static int editCode = 0x7f060048;
        public static int labWarning = 0x7f060060;
        public static int gearBox = 0x7f06004d;
        public static int btnNo = 0x7f060035;
        public static int btnYes = 0x7f060043;
        public static int settingsScroll = 0x7f06007a;
        public static int btnSettingsBack = 0x7f06003c;
        public static int btnSave = 0x7f060039;
        public static int announceDown = 0x7f060026;
        public static int announceUp = 0x7f060027;
        public static int announceValue = 0x7f060028;
        public static int btnGear = 0x7f060031;
        public static int btnStop = 0x7f06003e;
        public static int btnStopPin = 0x7f06003f;
        public static int toast = 0x7f06008e;
    }

    public static final class layout {
        private layout() {}
        public static int activity_kiosk = 0x7f080000;
        public static int panel_pin = 0x7f08000c;
        public static int panel_menu = 0x7f08000b;
        public static int panel_confirm = 0x7f08000a;
        public static int panel_settings = 0x7f08000d;
        public static int window_main = 0x7f08000e;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0005;
        public static int app_line = 0x7f0b0003;
        public static int app_line_update = 0x7f0b0004;
        public static int section_robot = 0x7f0b0072;
        public static int section_screen = 0x7f0b0073;
        public static int section_restaurant = 0x7f0b0071;
        public static int section_app = 0x7f0b0070;
        public static int stop_button = 0x7f0b0080;
        public static int btn_peek = 0x7f0b0012;
        public static int btn_sync = 0x7f0b001a;
        public static int btn_cloud = 0x7f0b000a;
        public static int btn_lan = 0x7f0b000c;
        public static int btn_maps = 0x7f0b000d;
        public static int btn_charge = 0x7f0b0007;
        public static int btn_settings = 0x7f0b0016;
        public static int btn_update = 0x7f0b001b;
        public static int btn_quit = 0x7f0b0013;
        public static int announce_down = 0x7f0b0000;
        public static int announce_up = 0x7f0b0001;
        public static int announce_volume_hint = 0x7f0b0002;
        public static int btn_back = 0x7f0b0006;
        public static int btn_charge_done = 0x7f0b0008;
        public static int btn_charge_yes = 0x7f0b0009;
        public static int btn_grant = 0x7f0b000b;
        public static int btn_maps_yes = 0x7f0b000e;
        public static int btn_mic_test = 0x7f0b000f;
        public static int btn_open_lab = 0x7f0b0010;
        public static int btn_open_monolith = 0x7f0b0011;
        public static int btn_quit_yes = 0x7f0b0014;
        public static int btn_save = 0x7f0b0015;
        public static int btn_sound_test = 0x7f0b0017;
        public static int btn_start_anyway = 0x7f0b0018;
        public static int btn_stop_trip = 0x7f0b0019;
        public static int bubble = 0x7f0b001c;
        public static int cancel = 0x7f0b0024;
        public static int channel = 0x7f0b0025;
        public static int charge_confirm = 0x7f0b0026;
        public static int charge_hint = 0x7f0b0027;
        public static int close = 0x7f0b0028;
        public static int code_cleared = 0x7f0b0029;
        public static int code_dropped = 0x7f0b002a;
        public static int code_hint = 0x7f0b002b;
        public static int code_hint_stored = 0x7f0b002c;
        public static int dinerbot_covered = 0x7f0b002d;
        public static int dinerbot_loop = 0x7f0b002e;
        public static int dinerbot_missing = 0x7f0b002f;
        public static int gear = 0x7f0b0030;
        public static int key_backspace = 0x7f0b0031;
        public static int kiosk_mic_settings_missing = 0x7f0b0032;
        public static int kiosk_need_mic = 0x7f0b0033;
        public static int kiosk_need_mic_settings = 0x7f0b0034;
        public static int kiosk_need_overlay = 0x7f0b0035;
        public static int kiosk_settings_missing = 0x7f0b0036;
        public static int lab_installed = 0x7f0b0037;
        public static int lab_running = 0x7f0b0038;
        public static int label_announce_volume = 0x7f0b0039;
        public static int label_autostart = 0x7f0b003a;
        public static int label_code = 0x7f0b003b;
        public static int label_log = 0x7f0b003c;
        public static int label_mic = 0x7f0b003d;
        public static int label_pin = 0x7f0b003e;
        public static int label_server = 0x7f0b003f;
        public static int maps_confirm = 0x7f0b0040;
        public static int maps_failed = 0x7f0b0041;
        public static int maps_missing = 0x7f0b0042;
        public static int menu_title = 0x7f0b0043;
        public static int mic_auto = 0x7f0b0044;
        public static int mic_builtin = 0x7f0b0045;
        public static int mic_test_recording = 0x7f0b0046;
        public static int mic_usb = 0x7f0b0047;
        public static int minus = 0x7f0b0048;
        public static int monolith_installed = 0x7f0b0049;
        public static int monolith_running = 0x7f0b004a;
        public static int net_interrupted = 0x7f0b004b;
        public static int net_no_connect = 0x7f0b004c;
        public static int net_ssl = 0x7f0b004d;
        public static int net_timeout = 0x7f0b004e;
        public static int net_unknown_host = 0x7f0b004f;
        public static int notif_text = 0x7f0b0050;
        public static int notif_title = 0x7f0b0051;
        public static int off = 0x7f0b0052;
        public static int on = 0x7f0b0053;
        public static int operator = 0x7f0b0054;
        public static int overlay_failed = 0x7f0b0055;
        public static int overlay_revoked = 0x7f0b0056;
        public static int peek_failed = 0x7f0b0057;
        public static int percent = 0x7f0b0058;
        public static int pin_empty = 0x7f0b0059;
        public static int pin_hint = 0x7f0b005a;
        public static int pin_invalid = 0x7f0b005b;
        public static int pin_locked = 0x7f0b005c;
        public static int pin_title = 0x7f0b005d;
        public static int pin_wrong = 0x7f0b005e;
        public static int plus = 0x7f0b005f;
        public static int quit_confirm = 0x7f0b0060;
        public static int quit_confirm_no_autostart = 0x7f0b0061;
        public static int robot_at_table = 0x7f0b0062;
        public static int robot_battery = 0x7f0b0063;
        public static int robot_error = 0x7f0b0064;
        public static int robot_idle = 0x7f0b0065;
        public static int robot_mock = 0x7f0b0066;
        public static int robot_no_answer = 0x7f0b0067;
        public static int robot_offline = 0x7f0b0068;
        public static int robot_returning = 0x7f0b0069;
        public static int robot_table = 0x7f0b006a;
        public static int robot_to_table = 0x7f0b006b;
        public static int robot_unknown = 0x7f0b006c;
        public static int screen_big = 0x7f0b006d;
        public static int screen_none = 0x7f0b006e;
        public static int screen_waiting = 0x7f0b006f;
        public static int server_empty = 0x7f0b0074;
        public static int server_hint = 0x7f0b0075;
        public static int settings_saved = 0x7f0b0076;
        public static int settings_title = 0x7f0b0077;
        public static int sound_test_busy = 0x7f0b0078;
        public static int sound_test_failed = 0x7f0b0079;
        public static int sound_test_tone = 0x7f0b007a;
        public static int status_downloading = 0x7f0b007c;
        public static int status_error = 0x7f0b007d;
        public static int status_none = 0x7f0b007e;
        public static int status_offline = 0x7f0b007f;
        public static int stop_failed = 0x7f0b0081;
        public static int sync_code_wait = 0x7f0b0082;
        public static int sync_http = 0x7f0b0083;
        public static int sync_line_downloading = 0x7f0b0084;
        public static int sync_line_error = 0x7f0b0085;
        public static int sync_line_none = 0x7f0b0086;
        public static int sync_line_offline = 0x7f0b0087;
        public static int sync_line_ok = 0x7f0b0088;
        public static int sync_requested = 0x7f0b0089;
        public static int trip_deliver = 0x7f0b008a;
        public static int trip_take_order = 0x7f0b008b;
        public static int update_allow_unknown = 0x7f0b008c;
        public static int update_bad_file = 0x7f0b008d;
        public static int update_connecting = 0x7f0b008e;
        public static int update_failed = 0x7f0b008f;
        public static int update_installer = 0x7f0b0090;
        public static int update_latest = 0x7f0b0091;
        public static int update_no_installer = 0x7f0b0092;
        public static int update_no_space = 0x7f0b0093;
        public static int update_progress = 0x7f0b0094;
        public static int update_waiting = 0x7f0b0095;
        public static int update_wrong_package = 0x7f0b0096;
    }

    public static final class color {
        private color() {}
        public static int lanlevik_orange = 0x7f030011;
        public static int stop_red = 0x7f030014;
        public static int accent = 0x7f030000;
        public static int ivory = 0x7f03000c;
        public static int slate = 0x7f030012;
        public static int accent_dark = 0x7f030001;
        public static int stop_red_dark = 0x7f030015;
        public static int card = 0x7f030006;
        public static int charcoal = 0x7f030007;
        public static int dim = 0x7f030008;
        public static int error_red = 0x7f030009;
        public static int gear_bg = 0x7f03000a;
        public static int gear_line = 0x7f03000b;
        public static int line = 0x7f03000d;
        public static int ok_green = 0x7f030010;
        public static int slate_pressed = 0x7f030013;
        public static int text_muted = 0x7f030016;
        public static int toast_bg = 0x7f030017;
        public static int warn_amber = 0x7f030018;
        public static int white = 0x7f030019;
    }

    public static final class drawable {
        private drawable() {}
        public static int dot = 0x7f050008;
        public static int ic_stop_square = 0x7f050010;
        public static int bg_stop = 0x7f050006;
        public static int ic_stat_waiter = 0x7f05000f;
        public static int bg_toast = 0x7f050007;
        public static int bg_button_primary = 0x7f050000;
        public static int bg_button_secondary = 0x7f050001;
        public static int bg_card = 0x7f050002;
        public static int bg_choice = 0x7f050003;
        public static int bg_edit = 0x7f050004;
        public static int bg_gear = 0x7f050005;
    }

    public static final class anim {
        private anim() {}
        public static int window_hold = 0x7f010000;
    }

    public static final class dimen {
        private dimen() {}
        public static int button_height = 0x7f040000;
        public static int corner = 0x7f040008;
        public static int text_body = 0x7f040018;
        public static int text_button = 0x7f040019;
        public static int text_label = 0x7f04001a;
        public static int text_title = 0x7f04001b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class raw {
        private raw() {}
        public static int isrg_root_x1 = 0x7f0a0000;
    }

    public static final class style {
        private style() {}
        public static int Op_Body = 0x7f0c0000;
        public static int Op_Button = 0x7f0c0001;
        public static int Op_Button_Choice = 0x7f0c0002;
        public static int Op_Button_Primary = 0x7f0c0003;
        public static int Op_Edit = 0x7f0c0004;
        public static int Op_Key = 0x7f0c0005;
        public static int Op_Label = 0x7f0c0006;
        public static int Op_Title = 0x7f0c0007;
        public static int RaiseHoldAnimation = 0x7f0c0008;
        public static int Theme_Waiter = 0x7f0c000e;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0e0000;
        public static int update_paths = 0x7f0e0001;
    }
}
