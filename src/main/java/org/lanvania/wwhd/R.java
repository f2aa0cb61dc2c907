package org.lanvania.wwhd;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2130837508;
        public static int colorPrimary = 2130837509;
        public static int colorPrimaryDark = 2130837510;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_game_art = 2130968582;
    }

    public static final class font {
        private font() {
        }

        public static int atkinson_bold = 2131034112;
        public static int atkinson_regular = 2131034113;
        public static int baloo2 = 2131034114;
    }

    public static final class id {
        private id() {
        }

        public static int game_widget_icon = 2131099700;
        public static int game_widget_root = 2131099701;
    }

    public static final class layout {
        private layout() {
        }

        public static int game_widget = 2131230721;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_game = 2131296256;
        public static int ic_launcher = 2131296257;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
        public static int busy_driver = 2131361794;
        public static int cap_download = 2131361802;
        public static int catalog_asking = 2131361803;
        public static int catalog_downloading = 2131361804;
        public static int catalog_empty = 2131361805;
        public static int catalog_err_checksum = 2131361806;
        public static int catalog_err_format = 2131361807;
        public static int catalog_err_http = 2131361808;
        public static int catalog_err_limit = 2131361809;
        public static int catalog_err_offline = 2131361810;
        public static int catalog_failed = 2131361811;
        public static int catalog_installed = 2131361812;
        public static int catalog_note_kimchi = 2131361813;
        public static int catalog_note_purple = 2131361814;
        public static int catalog_note_weab = 2131361815;
        public static int catalog_note_white = 2131361816;
        public static int catalog_pick = 2131361817;
        public static int catalog_title = 2131361818;
        public static int catalog_where = 2131361819;
        public static int confirm_driver_delete = 2131361820;
        public static int controller_settings_hint = 2131361821;
        public static int controller_settings_hint_home = 2131361822;
        public static int custom = 2131361823;
        public static int diag_building = 2131361824;
        public static int diag_failed = 2131361825;
        public static int diag_message = 2131361826;
        public static int diag_save = 2131361827;
        public static int diag_saved = 2131361828;
        public static int diag_share = 2131361829;
        public static int diag_title = 2131361830;
        public static int drc_auto = 2131361831;
        public static int drc_off = 2131361832;
        public static int drc_pip = 2131361833;
        public static int driver_delete_running = 2131361834;
        public static int driver_err_arch = 2131361835;
        public static int driver_err_big = 2131361836;
        public static int driver_err_format = 2131361837;
        public static int driver_err_meta = 2131361838;
        public static int driver_err_nolib = 2131361839;
        public static int driver_err_nometa = 2131361840;
        public static int driver_err_open = 2131361841;
        public static int driver_system = 2131361842;
        public static int ds_autostart_failed = 2131361843;
        public static int ds_back = 2131361844;
        public static int ds_badge_experimental = 2131361845;
        public static int ds_badge_restart = 2131361846;
        public static int ds_cap_choose = 2131361847;
        public static int ds_cap_clear = 2131361848;
        public static int ds_cap_delete = 2131361849;
        public static int ds_cap_edit = 2131361850;
        public static int ds_cap_import = 2131361851;
        public static int ds_cap_open = 2131361852;
        public static int ds_cap_restore = 2131361853;
        public static int ds_cap_save = 2131361854;
        public static int ds_cap_share = 2131361855;
        public static int ds_cap_view = 2131361856;
        public static int ds_choose = 2131361857;
        public static int ds_close = 2131361858;
        public static int ds_copy = 2131361859;
        public static int ds_details = 2131361860;
        public static int ds_dev_android = 2131361861;
        public static int ds_dev_battery = 2131361862;
        public static int ds_dev_driver = 2131361863;
        public static int ds_dev_gpu = 2131361864;
        public static int ds_dev_gpu_unknown = 2131361865;
        public static int ds_dev_model = 2131361866;
        public static int ds_dev_ram = 2131361867;
        public static int ds_dev_soc = 2131361868;
        public static int ds_hint_back = 2131361869;
        public static int ds_hint_select = 2131361870;
        public static int ds_off = 2131361871;
        public static int ds_on = 2131361872;
        public static int ds_reset_message = 2131361873;
        public static int ds_reset_title = 2131361874;
        public static int ds_restart_banner = 2131361875;
        public static int ds_say_reset = 2131361876;
        public static int ds_stats_avg = 2131361877;
        public static int ds_stats_copy = 2131361878;
        public static int ds_stats_device = 2131361879;
        public static int ds_stats_empty = 2131361880;
        public static int ds_stats_gpu = 2131361881;
        public static int ds_stats_graph_note = 2131361882;
        public static int ds_stats_history = 2131361883;
        public static int ds_stats_low = 2131361884;
        public static int ds_stats_none = 2131361885;
        public static int ds_stats_note = 2131361886;
        public static int ds_stats_playtime = 2131361887;
        public static int ds_stats_report = 2131361888;
        public static int ds_stats_save = 2131361889;
        public static int ds_stats_scale = 2131361890;
        public static int ds_stats_session = 2131361891;
        public static int ds_stats_sessions = 2131361892;
        public static int ds_stats_share = 2131361893;
        public static int ds_stats_title = 2131361894;
        public static int ds_stats_total = 2131361895;
        public static int ds_stats_worst = 2131361896;
        public static int f_integer = 2131361897;
        public static int f_sharp = 2131361898;
        public static int f_smooth = 2131361899;
        public static int first_busy = 2131361900;
        public static int first_help = 2131361901;
        public static int first_help_text = 2131361902;
        public static int first_help_title = 2131361903;
        public static int first_import = 2131361904;
        public static int first_keys_button = 2131361905;
        public static int first_keys_text = 2131361906;
        public static int first_keys_title = 2131361907;
        public static int first_kicker = 2131361908;
        public static int first_locked = 2131361909;
        public static int first_missing_text = 2131361910;
        public static int first_missing_title = 2131361911;
        public static int first_no_picker = 2131361912;
        public static int first_paused_text = 2131361913;
        public static int first_paused_title = 2131361914;
        public static int first_pick_button = 2131361915;
        public static int first_pick_text = 2131361916;
        public static int first_pick_text_again = 2131361917;
        public static int first_pick_title = 2131361918;
        public static int first_play = 2131361919;
        public static int first_ready = 2131361920;
        public static int first_resume = 2131361921;
        public static int first_subtitle = 2131361922;
        public static int first_wait = 2131361923;
        public static int fs_auto = 2131361924;
        public static int fs_off = 2131361925;
        public static int fs_on = 2131361926;
        public static int game_icon_add = 2131361927;
        public static int game_icon_none = 2131361928;
        public static int game_icon_present = 2131361929;
        public static int game_icon_present_shortcut = 2131361930;
        public static int game_rpx_sha256 = 2131361931;
        public static int game_setup = 2131361932;
        public static int game_widget = 2131361933;
        public static int hint_continue = 2131361934;
        public static int home_saves = 2131361935;
        public static int home_saves_none = 2131361936;
        public static int home_saves_text = 2131361937;
        public static int import_cancel = 2131361938;
        public static int import_cancel_text = 2131361939;
        public static int import_cancel_title = 2131361940;
        public static int import_cancelled = 2131361941;
        public static int import_channel = 2131361942;
        public static int import_done = 2131361943;
        public static int import_err_build = 2131361944;
        public static int import_err_build_known = 2131361945;
        public static int import_err_commonkey = 2131361946;
        public static int import_err_damaged = 2131361947;
        public static int import_err_disckey = 2131361948;
        public static int import_err_format = 2131361949;
        public static int import_err_keyfile = 2131361950;
        public static int import_err_keyopen = 2131361951;
        public static int import_err_needkeys = 2131361952;
        public static int import_err_norpx = 2131361953;
        public static int import_err_notitle = 2131361954;
        public static int import_err_open = 2131361955;
        public static int import_err_packed = 2131361956;
        public static int import_err_read = 2131361957;
        public static int import_err_space = 2131361958;
        public static int import_err_title = 2131361959;
        public static int import_err_write = 2131361960;
        public static int import_failed_title = 2131361961;
        public static int import_notify_done = 2131361962;
        public static int import_notify_done_text = 2131361963;
        public static int import_notify_failed = 2131361964;
        public static int import_notify_title = 2131361965;
        public static int import_step_check = 2131361966;
        public static int import_step_code = 2131361967;
        public static int import_step_extract = 2131361968;
        public static int import_step_finish = 2131361969;
        public static int import_step_prepare = 2131361970;
        public static int import_step_verify = 2131361971;
        public static int menu_brand = 2131361972;
        public static int menu_continue = 2131361973;
        public static int menu_editor = 2131361974;
        public static int menu_exit = 2131361975;
        public static int menu_options = 2131361976;
        public static int menu_paused = 2131361977;
        public static int menu_restart = 2131361978;
        public static int menu_touch_hide = 2131361979;
        public static int menu_touch_show = 2131361980;
        public static int opt_aniso = 2131361981;
        public static int opt_aniso_sub = 2131361982;
        public static int opt_diag = 2131361983;
        public static int opt_diag_sub = 2131361984;
        public static int opt_drc = 2131361985;
        public static int opt_drc_sub = 2131361986;
        public static int opt_driver = 2131361987;
        public static int opt_driver_delete = 2131361988;
        public static int opt_driver_delete_sub = 2131361989;
        public static int opt_driver_download = 2131361990;
        public static int opt_driver_download_sub = 2131361991;
        public static int opt_driver_import = 2131361992;
        public static int opt_driver_import_sub = 2131361993;
        public static int opt_driver_sub = 2131361994;
        public static int opt_editor = 2131361995;
        public static int opt_editor_sub = 2131361996;
        public static int opt_filter = 2131361997;
        public static int opt_filter_sub = 2131361998;
        public static int opt_fps = 2131361999;
        public static int opt_fps_sub = 2131362000;
        public static int opt_frameskip = 2131362001;
        public static int opt_frameskip_sub = 2131362002;
        public static int opt_fxaa = 2131362003;
        public static int opt_fxaa_sub = 2131362004;
        public static int opt_gpu = 2131362005;
        public static int opt_gpu_sub = 2131362006;
        public static int opt_lang = 2131362007;
        public static int opt_lang_sub = 2131362008;
        public static int opt_present = 2131362009;
        public static int opt_present_sub = 2131362010;
        public static int opt_quality = 2131362011;
        public static int opt_quality_sub = 2131362012;
        public static int opt_reimport = 2131362013;
        public static int opt_reimport_sub = 2131362014;
        public static int opt_res = 2131362015;
        public static int opt_res_sub = 2131362016;
        public static int opt_reset = 2131362017;
        public static int opt_reset_sub = 2131362018;
        public static int opt_rt_mips = 2131362019;
        public static int opt_rt_mips_sub = 2131362020;
        public static int opt_shadows = 2131362021;
        public static int opt_shadows_sub = 2131362022;
        public static int opt_touch = 2131362023;
        public static int opt_touch_opacity = 2131362024;
        public static int opt_touch_opacity_sub = 2131362025;
        public static int opt_touch_size = 2131362026;
        public static int opt_touch_size_sub = 2131362027;
        public static int opt_touch_sub = 2131362028;
        public static int opt_version = 2131362029;
        public static int opt_version_sub = 2131362030;
        public static int opt_volume = 2131362031;
        public static int opt_volume_sub = 2131362032;
        public static int p_mailbox = 2131362033;
        public static int p_vsync = 2131362034;
        public static int pause_res = 2131362035;
        public static int pause_shadows = 2131362036;
        public static int q_balanced = 2131362037;
        public static int q_balanced_sub = 2131362038;
        public static int q_potato = 2131362039;
        public static int q_potato_sub = 2131362040;
        public static int q_quality = 2131362041;
        public static int q_quality_sub = 2131362042;
        public static int reimport_text = 2131362043;
        public static int reimport_title = 2131362044;
        public static int save_export = 2131362045;
        public static int save_export_failed = 2131362046;
        public static int save_exported = 2131362047;
        public static int save_import = 2131362048;
        public static int save_import_failed = 2131362049;
        public static int save_imported = 2131362050;
        public static int save_none = 2131362051;
        public static int save_not_a_save = 2131362052;
        public static int save_share = 2131362053;
        public static int say_driver_imported = 2131362054;
        public static int setup_choose = 2131362055;
        public static int setup_choose_other = 2131362056;
        public static int setup_common_key = 2131362057;
        public static int setup_common_key_again = 2131362058;
        public static int setup_common_key_ready = 2131362059;
        public static int setup_compiling = 2131362060;
        public static int setup_compiling_detail = 2131362061;
        public static int setup_continue = 2131362062;
        public static int setup_continue_anyway = 2131362063;
        public static int setup_copying = 2131362064;
        public static int setup_copying_detail = 2131362065;
        public static int setup_details_hide = 2131362066;
        public static int setup_details_show = 2131362067;
        public static int setup_disc_key = 2131362068;
        public static int setup_disc_key_again = 2131362069;
        public static int setup_disc_key_ready = 2131362070;
        public static int setup_extracting = 2131362071;
        public static int setup_failed = 2131362072;
        public static int setup_failed_detail = 2131362073;
        public static int setup_finishing = 2131362074;
        public static int setup_keys = 2131362075;
        public static int setup_keys_detail = 2131362076;
        public static int setup_keys_ready = 2131362077;
        public static int setup_kind_folder = 2131362078;
        public static int setup_kind_image = 2131362079;
        public static int setup_kind_wua = 2131362080;
        public static int setup_leave_detail = 2131362081;
        public static int setup_minute_left = 2131362082;
        public static int setup_minutes_left = 2131362083;
        public static int setup_pause = 2131362084;
        public static int setup_paused = 2131362085;
        public static int setup_paused_auto_detail = 2131362086;
        public static int setup_paused_battery = 2131362087;
        public static int setup_paused_detail = 2131362088;
        public static int setup_paused_heat = 2131362089;
        public static int setup_pc_route = 2131362090;
        public static int setup_play = 2131362091;
        public static int setup_preparing = 2131362092;
        public static int setup_ready = 2131362093;
        public static int setup_ready_detail = 2131362094;
        public static int setup_restore = 2131362095;
        public static int setup_selected = 2131362096;
        public static int setup_selected_detail = 2131362097;
        public static int setup_shaders = 2131362098;
        public static int setup_shaders_detail = 2131362099;
        public static int setup_start = 2131362100;
        public static int setup_translating = 2131362101;
        public static int setup_welcome = 2131362102;
        public static int setup_welcome_detail = 2131362103;
        public static int setup_working = 2131362104;
        public static int tab_about = 2131362106;
        public static int tab_about_sub = 2131362107;
        public static int tab_audio = 2131362108;
        public static int tab_audio_sub = 2131362109;
        public static int tab_controls = 2131362110;
        public static int tab_controls_sub = 2131362111;
        public static int tab_driver = 2131362112;
        public static int tab_driver_sub = 2131362113;
        public static int tab_screen = 2131362114;
        public static int tab_screen_sub = 2131362115;
        public static int tab_video = 2131362116;
        public static int tab_video_sub = 2131362117;
        public static int touch_done = 2131362118;
        public static int touch_drag_hint = 2131362119;
        public static int touch_reset = 2131362120;
        public static int version_line = 2131362121;
        public static int why_no_driver_imported = 2131362122;
        public static int why_no_driver_support = 2131362123;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131427328;
        public static int ds_DialogTheme = 2131427336;
    }

    public static final class xml {
        private xml() {
        }

        public static int crash_share_paths = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int full_backup_content = 2131558402;
        public static int game_mode_config = 2131558403;
        public static int game_widget_info = 2131558404;
        public static int shortcuts = 2131558405;
    }
}
