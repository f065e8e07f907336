package app.fendavel.phone;

public final class R {

    private R() {
    }

    public static final class array {

        private array() {
        }

        public static int services = 2130903040;

    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_areas = 2131230828;

        public static int ic_camera = 2131230829;

        public static int ic_check = 2131230830;

        public static int ic_chevron = 2131230831;

        public static int ic_close = 2131230832;

        public static int ic_eye_off = 2131230833;

        public static int ic_fullscreen = 2131230834;

        public static int ic_globe = 2131230835;

        public static int ic_help = 2131230836;

        public static int ic_home = 2131230837;

        public static int ic_info = 2131230838;

        public static int ic_lock = 2131230839;

        public static int ic_message = 2131230840;

        public static int ic_moon = 2131230841;

        public static int ic_notify = 2131230842;

        public static int ic_pages = 2131230843;

        public static int ic_phone = 2131230844;

        public static int ic_play = 2131230845;

        public static int ic_plus = 2131230846;

        public static int ic_profile = 2131230847;

        public static int ic_refresh = 2131230848;

        public static int ic_setup = 2131230849;

        public static int ic_show = 2131230850;

        public static int ic_snapshot = 2131230851;

        public static int ic_source = 2131230852;

        public static int ic_sun = 2131230853;

        public static int ic_translator = 2131230854;

        public static int ic_trash = 2131230855;

        public static int ic_tv = 2131230856;

        public static int ic_user = 2131230857;

        public static int ic_copy = 2131230858;

        public static int ic_eye = 2131230859;

        public static int ic_menu = 2131230860;

        public static int ic_subtitle = 2131230861;

        public static int ic_wifi = 2131230862;

    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

    }

    public static final class string {

        private string() {
        }

        public static int about = 2131623963;

        public static int app_name = 2131623965;

        public static int choose_console = 2131623966;

        public static int keep_open_hint = 2131623986;

        public static int lines_none = 2131623987;

        public static int notify_channel = 2131623988;

        public static int notify_text = 2131623989;

        public static int phone_language = 2131623990;

        public static int playstation = 2131623991;

        public static int ps_address = 2131623992;

        public static int ps_find = 2131623993;

        public static int ps_login_pin = 2131623994;

        public static int ps_login_pin_wrong = 2131623995;

        public static int ps_not_in_build = 2131623996;

        public static int ps_not_registered = 2131623997;

        public static int ps_pin = 2131623998;

        public static int ps_ready = 2131623999;

        public static int ps_register = 2131624000;

        public static int ps_register_failed = 2131624001;

        public static int ps_register_missing = 2131624002;

        public static int ps_registered = 2131624003;

        public static int ps_registering = 2131624004;

        public static int ps_setup_hint = 2131624005;

        public static int ps_standby = 2131624006;

        public static int ps_wake = 2131624007;

        public static int psn_account_id = 2131624008;

        public static int psn_failed = 2131624009;

        public static int psn_secondary_hint = 2131624010;

        public static int psn_sign_in = 2131624011;

        public static int searching = 2131624013;

        public static int service = 2131624014;

        public static int service_hint = 2131624015;

        public static int service_key = 2131624016;

        public static int service_save = 2131624017;

        public static int service_saved = 2131624018;

        public static int start = 2131624019;

        public static int state_connecting = 2131624020;

        public static int state_ended = 2131624021;

        public static int state_failed = 2131624022;

        public static int state_reading = 2131624023;

        public static int state_starting = 2131624024;

        public static int stats = 2131624025;

        public static int step_console = 2131624027;

        public static int step_game = 2131624028;

        public static int step_lines = 2131624029;

        public static int step_start = 2131624030;

        public static int step_tv = 2131624031;

        public static int stop = 2131624032;

        public static int translate_into = 2131624033;

        public static int tv_address = 2131624034;

        public static int tv_code = 2131624035;

        public static int tv_connect = 2131624036;

        public static int tv_connected = 2131624037;

        public static int tv_connecting = 2131624038;

        public static int tv_find = 2131624039;

        public static int tv_forget = 2131624040;

        public static int tv_found_none = 2131624041;

        public static int tv_hint = 2131624042;

        public static int tv_missing = 2131624043;

        public static int tv_new_code = 2131624044;

        public static int tv_none = 2131624045;

        public static int tv_not_sharing = 2131624046;

        public static int tv_unreachable = 2131624047;

        public static int tv_wrong_code = 2131624048;

        public static int ui_language = 2131624049;

        public static int update_available = 2131624050;

        public static int update_downloading = 2131624051;

        public static int update_failed = 2131624052;

        public static int update_installing = 2131624053;

        public static int update_to = 2131624054;

        public static int xbox = 2131624055;

        public static int xbox_capture_screen = 2131624056;

        public static int xbox_hint = 2131624057;

        public static int xbox_setup_status = 2131624058;

        public static int xbox_status = 2131624059;

    }
}
