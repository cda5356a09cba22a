package org.tordanor.app.obmevik;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int webview_inspectable = 0x7f050003;

        private bool() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060081;
        public static int launch_background = 0x7f060082;
        public static int notification_color = 0x7f0603bd;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 0x7f0800e5;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001f;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f110021;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f11003a;
        public static int custom_url_scheme = 0x7f110067;
        public static int gcm_defaultSenderId = 0x7f11007e;
        public static int google_api_key = 0x7f110082;
        public static int google_app_id = 0x7f110083;
        public static int google_crash_reporting_api_key = 0x7f110084;
        public static int google_storage_bucket = 0x7f110085;
        public static int package_name = 0x7f11013b;
        public static int project_id = 0x7f110143;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000d;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f140002;
        public static int file_paths = 0x7f140003;

        private xml() {
        }
    }
}
