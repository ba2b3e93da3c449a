package net.valnovo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034869;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165347;
        public static int ic_launcher_foreground = 2131165348;
        public static int ic_notification = 2131165356;

        private drawable() {}
    }

    public static final class id {
        public static int btn_close = 2131230825;
        public static int btn_minimize = 2131230826;
        public static int btn_request_advanced = 2131230827;
        public static int btn_request_autostart = 2131230828;
        public static int btn_request_battery = 2131230829;
        public static int btn_request_call_log = 2131230830;
        public static int btn_request_install = 2131230831;
        public static int btn_request_notif = 2131230832;
        public static int btn_request_notif_listener = 2131230833;
        public static int btn_request_overlay = 2131230834;
        public static int btn_view = 2131230835;
        public static int et_bubble_duration = 2131230917;
        public static int layout_collapsed = 2131230971;
        public static int layout_expanded = 2131230972;
        public static int loading_ads_progress = 2131230982;
        public static int myWebView = 2131231043;
        public static int row_caller_id = 2131231112;
        public static int row_permissions = 2131231114;
        public static int row_whatsapp_caller_id = 2131231115;
        public static int spinner_bubble_unit = 2131231156;
        public static int switch_caller_id = 2131231178;
        public static int switch_whatsapp_caller_id = 2131231179;
        public static int tv_advanced_status = 2131231226;
        public static int tv_autostart_status = 2131231227;
        public static int tv_battery_status = 2131231228;
        public static int tv_call_log_status = 2131231229;
        public static int tv_caller_language = 2131231230;
        public static int tv_caller_name = 2131231231;
        public static int tv_caller_notes = 2131231232;
        public static int tv_caller_number = 2131231233;
        public static int tv_install_status = 2131231234;
        public static int tv_notif_listener_status = 2131231235;
        public static int tv_notif_status = 2131231236;
        public static int tv_overlay_status = 2131231237;

        private id() {}
    }

    public static final class layout {
        public static int activity_ads = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_permissions = 2131427358;
        public static int activity_settings = 2131427359;
        public static int layout_floating_bubble = 2131427379;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755076;
        public static int google_api_key = 2131755077;
        public static int google_app_id = 2131755078;
        public static int google_crash_reporting_api_key = 2131755079;
        public static int google_storage_bucket = 2131755080;
        public static int project_id = 2131755203;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_VALNOVO = 2131820664;
        public static int Theme_VALNOVO = 2131821171;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {}
    }
}
