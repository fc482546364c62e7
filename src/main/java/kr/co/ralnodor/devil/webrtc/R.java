package kr.co.ralnodor.devil.webrtc;

public final class R {
    private R() {
    }

    public static final class color {

        public static int black = 2131099681;

        public static int purple_200 = 2131100265;
        public static int purple_500 = 2131100266;
        public static int purple_700 = 2131100267;
        public static int teal_200 = 2131100281;
        public static int teal_700 = 2131100282;
        public static int white = 2131100289;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_background = 2131230934;
        public static int ic_launcher_foreground = 2131230935;

        private drawable() {
        }
    }

    public static final class id {
        public static int data_channel_text = 2131296458;
        public static int local_view = 2131296634;
        public static int remote_view = 2131296787;
        public static int send_data_channel_text = 2131296835;

        private id() {
        }
    }

    public static final class layout {
        public static int devil_activity_webrtc_main = 2131492934;
        public static int devil_webrtc_view = 2131492965;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131820580;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Devil_android = 2131886619;

        private style() {
        }
    }
}
