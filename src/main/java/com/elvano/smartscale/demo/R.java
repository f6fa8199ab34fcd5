package com.elvano.smartscale.demo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131034137;

    public static int background = 2131034142;

    public static int control_tab_background = 2131034161;

    public static int control_tab_text = 2131034162;

    public static int danger = 2131034163;

    public static int danger_line = 2131034164;

    public static int danger_soft = 2131034165;

    public static int divider = 2131034208;

    public static int hardware_tab_background = 2131034213;

    public static int hardware_tab_tint = 2131034214;

    public static int info_soft = 2131034217;

    public static int primary = 2131034871;

    public static int primary_dark = 2131034872;

    public static int signal = 2131034887;

    public static int signal_border = 2131034888;

    public static int signal_button_border = 2131034889;

    public static int signal_muted = 2131034890;

    public static int signal_segment_text = 2131034891;

    public static int signal_soft = 2131034892;

    public static int signal_text = 2131034893;

    public static int strong_divider = 2131034894;

    public static int success_line = 2131034895;

    public static int success_soft = 2131034896;

    public static int surface = 2131034897;

    public static int surface_soft = 2131034898;

    public static int text_primary = 2131034905;

    public static int text_secondary = 2131034906;

    public static int transparent = 2131034909;

    public static int warning = 2131034910;

    public static int warning_soft = 2131034911;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_control_panel = 2131165305;

    public static int bg_error_notice = 2131165306;

    public static int bg_field = 2131165307;

    public static int bg_panel = 2131165308;

    public static int bg_section_divider = 2131165309;

    public static int bg_signal = 2131165310;

    public static int bg_signal_segment = 2131165311;

    public static int bg_status_ok = 2131165312;

    public static int bg_terminal = 2131165313;

    public static int button_row_divider = 2131165322;

    public static int ic_brand = 2131165329;

    public static int ic_camera = 2131165336;

    public static int ic_chevron_down = 2131165337;

    public static int ic_printer = 2131165348;

    public static int ic_scale = 2131165349;

    public static int ic_scanner = 2131165350;
  }

  public static final class id {
    private id() {}

    public static int baud_spinner = 2131230809;

    public static int camera_badge = 2131230822;

    public static int camera_control_badge = 2131230823;

    public static int camera_empty_state = 2131230824;

    public static int camera_refresh = 2131230825;

    public static int camera_signal_title = 2131230826;

    public static int camera_spinner = 2131230827;

    public static int camera_status = 2131230828;

    public static int clear_button = 2131230843;

    public static int connect_button = 2131230853;

    public static int connection_badge = 2131230854;

    public static int connection_status = 2131230855;

    public static int control_badge = 2131230862;

    public static int control_commands_group = 2131230863;

    public static int control_device_group = 2131230864;

    public static int control_params_group = 2131230865;

    public static int control_tab_commands = 2131230866;

    public static int control_tab_device = 2131230867;

    public static int control_tab_params = 2131230868;

    public static int data_bits_spinner = 2131230877;

    public static int disconnect_button = 2131230897;

    public static int effective_config = 2131230915;

    public static int endpoint_spinner = 2131230920;

    public static int flow_spinner = 2131230942;

    public static int fragment_container = 2131230944;

    public static int hex_command_input = 2131230957;

    public static int hex_mode = 2131230958;

    public static int latest_meta = 2131230982;

    public static int latest_value = 2131230983;

    public static int log_mode = 2131230993;

    public static int log_text = 2131230994;

    public static int parity_spinner = 2131231099;

    public static int pause_button = 2131231103;

    public static int preview_start = 2131231111;

    public static int preview_stop = 2131231112;

    public static int preview_view = 2131231113;

    public static int print_result = 2131231114;

    public static int print_test = 2131231115;

    public static int printer_badge = 2131231116;

    public static int printer_connect = 2131231117;

    public static int printer_control_badge = 2131231118;

    public static int printer_disconnect = 2131231119;

    public static int printer_refresh = 2131231120;

    public static int printer_signal_title = 2131231121;

    public static int printer_spinner = 2131231122;

    public static int printer_status = 2131231123;

    public static int protocol_spinner = 2131231126;

    public static int reconnect_button = 2131231129;

    public static int refresh_button = 2131231131;

    public static int scanner_badge = 2131231144;

    public static int scanner_clear = 2131231145;

    public static int scanner_control_badge = 2131231146;

    public static int scanner_device_spinner = 2131231147;

    public static int scanner_empty_state = 2131231148;

    public static int scanner_list = 2131231149;

    public static int scanner_refresh = 2131231150;

    public static int scanner_status = 2131231151;

    public static int send_hex_button = 2131231171;

    public static int stop_bits_spinner = 2131231206;

    public static int tabs = 2131231212;

    public static int tare_button = 2131231226;

    public static int weight_mode = 2131231273;

    public static int weight_status = 2131231274;

    public static int weight_text = 2131231275;

    public static int zero_button = 2131231285;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int fragment_camera = 2131427373;

    public static int fragment_printer = 2131427374;

    public static int fragment_scale = 2131427375;

    public static int fragment_scanner = 2131427376;

    public static int item_terminal_row = 2131427379;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;

    public static int clear = 2131623982;

    public static int connect = 2131623984;

    public static int disconnect = 2131623985;

    public static int mode_hex = 2131624032;

    public static int mode_weight = 2131624033;

    public static int not_available = 2131624096;

    public static int pause_display = 2131624102;

    public static int print_test_page = 2131624103;

    public static int reconnect = 2131624104;

    public static int refresh = 2131624105;

    public static int resume_display = 2131624106;

    public static int scanner_waiting = 2131624107;

    public static int start_preview = 2131624114;

    public static int status_waiting = 2131624116;

    public static int stop_preview = 2131624117;

    public static int tab_camera = 2131624118;

    public static int tab_printer = 2131624119;

    public static int tab_scale = 2131624120;

    public static int tab_scanner = 2131624121;

    public static int tare = 2131624122;

    public static int zero = 2131624123;
  }

  public static final class style {
    private style() {}

    public static int ButtonRow = 2131689759;

    public static int CompactField = 2131689763;

    public static int CompactFieldRow = 2131689765;

    public static int CompactField_End = 2131689764;

    public static int ControlPanel = 2131689766;

    public static int ControlTabButton = 2131689767;

    public static int DangerButton = 2131689768;

    public static int FieldInput = 2131689769;

    public static int FieldLabel = 2131689770;

    public static int FieldSpinner = 2131689771;

    public static int PageSubtitle = 2131689792;

    public static int PageTitle = 2131689793;

    public static int PanelTitle = 2131689794;

    public static int PanelTitle_First = 2131689795;

    public static int PrimaryButton = 2131689810;

    public static int ShapeAppearance_SmartScale_Small = 2131689871;

    public static int SignalButton = 2131689891;

    public static int SignalLabel = 2131689892;

    public static int SignalStatus = 2131689893;

    public static int SignalTitle = 2131689894;

    public static int StatusBadge = 2131689895;

    public static int StatusText = 2131689896;

    public static int Theme_SmartScaleDemo = 2131690119;

    public static int Widget_SmartScale_Button = 2131690610;

    public static int WorkspaceTitle = 2131690612;
  }

  public static final class xml {
    private xml() {}

    public static int usb_serial_device_filter = 2131820544;
  }
}
