package kr.co.ralnodor.devil.bill;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int devil_bill_close = 2131230867;
        public static int devil_bill_round_white = 2131230868;
    }

    public static final class id {
        private id() {
        }

        public static int agreement_widget = 2131296338;
        public static int close = 2131296414;
        public static int content = 2131296439;
        public static int header_bg = 2131296579;
        public static int leftIcon = 2131296621;
        public static int line = 2131296626;
        public static int no = 2131296715;
        public static int payment = 2131296751;
        public static int payment_widget = 2131296754;
        public static int rightIcon = 2131296799;
        public static int title = 2131296935;
        public static int titleText = 2131296937;
        public static int yes = 2131296992;
    }

    public static final class layout {
        private layout() {
        }

        public static int devil_toass_payments_activity = 2131492961;
        public static int devil_toass_payments_dialog = 2131492962;
    }
}
