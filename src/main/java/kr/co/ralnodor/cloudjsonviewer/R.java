package kr.co.ralnodor.cloudjsonviewer;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent=0x7f060035;
        public static int colorPrimary=0x7f060036;
        public static int colorPrimaryDark=0x7f060037;
        public static int notification=0x7f06025d;
        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin=0x7f070052;
        public static int activity_vertical_margin=0x7f070053;
        public static int fab_margin=0x7f0700a6;
        public static int nav_header_height=0x7f07023d;
        public static int nav_header_vertical_spacing=0x7f07023e;
        private dimen() {}
    }

    public static final class drawable {
        public static int back_black=0x7f08005d;
        public static int editor_case_sencitive=0x7f0800ba;
        public static int editor_close_rounded=0x7f0800bb;
        public static int editor_done_all_rounded=0x7f0800bc;
        public static int editor_keyboard_tab_rounded=0x7f0800bd;
        public static int editor_match_case_off_rounded=0x7f0800be;
        public static int editor_match_case_rounded=0x7f0800bf;
        public static int editor_redo_rounded=0x7f0800c0;
        public static int editor_refresh_rounded=0x7f0800c1;
        public static int editor_save_rounded=0x7f0800c2;
        public static int editor_search_rounded=0x7f0800c3;
        public static int editor_skip_next_rounded=0x7f0800c4;
        public static int editor_skip_previous_rounded=0x7f0800c5;
        public static int editor_undo_rounded=0x7f0800c6;
        public static int ic_launcher_notification=0x7f0800d8;
        public static int ic_menu_camera=0x7f0800dc;
        public static int ic_menu_gallery=0x7f0800dd;
        public static int ic_menu_manage=0x7f0800de;
        public static int ic_menu_send=0x7f0800df;
        public static int ic_menu_share=0x7f0800e0;
        public static int ic_menu_slideshow=0x7f0800e1;
        public static int refresh=0x7f080116;
        public static int side_nav_bar=0x7f080117;
        public static int thum_default=0x7f08011a;
        private drawable() {}
    }

    public static final class id {
        public static int back=0x7f090065;
        public static int bottomText=0x7f09006d;
        public static int case_sensitive=0x7f090085;
        public static int check=0x7f09008d;
        public static int close=0x7f09009e;
        public static int container=0x7f0900b6;
        public static int content=0x7f0900b7;
        public static int contentBottom=0x7f0900b8;
        public static int contentView=0x7f0900ba;
        public static int control_layout=0x7f0900bd;
        public static int ctrl=0x7f0900c4;
        public static int editor=0x7f090100;
        public static int find=0x7f090116;
        public static int find_layout=0x7f090117;
        public static int find_text=0x7f090118;
        public static int go=0x7f090139;
        public static int header=0x7f090142;
        public static int intro=0x7f09015e;
        public static int leftMenu=0x7f09016e;
        public static int next=0x7f0901c9;
        public static int prev=0x7f090201;
        public static int redo=0x7f090212;
        public static int replace=0x7f090214;
        public static int replace_all=0x7f090215;
        public static int replace_layout=0x7f090216;
        public static int replace_text=0x7f090217;
        public static int result=0x7f090219;
        public static int result_container=0x7f09021a;
        public static int right=0x7f09021e;
        public static int root=0x7f090223;
        public static int save=0x7f090229;
        public static int scrollView=0x7f090232;
        public static int shift=0x7f090247;
        public static int start_find=0x7f09026f;
        public static int subtitle=0x7f090278;
        public static int tab=0x7f09027c;
        public static int text=0x7f090293;
        public static int undo=0x7f0902bb;
        public static int view=0x7f0902c5;
        private id() {}
    }

    public static final class layout {
        public static int activity_first=0x7f0c001c;
        public static int activity_script=0x7f0c0020;
        public static int activity_sub=0x7f0c0023;
        public static int activity_sub_header=0x7f0c0024;
        public static int activity_template=0x7f0c0026;
        public static int activity_text_adjust=0x7f0c0027;
        public static int item_project=0x7f0c0069;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_round=0x7f0e0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int order=0x7f100006;
        private raw() {}
    }

    public static final class string {
        public static int KakaoAppKey=0x7f110000;
        public static int KakaoAuthRedirect=0x7f110001;
        public static int KakaoRestKey=0x7f110002;
        public static int NaverLoginClientId=0x7f110003;
        public static int NaverLoginClientSecret=0x7f110004;
        public static int TossPaymentsAppScheme=0x7f110005;
        public static int TossPaymentsClientKey=0x7f110006;
        public static int app_name=0x7f110024;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f11003a;
        public static int default_web_client_id=0x7f110069;
        public static int facebook_app_id=0x7f11006f;
        public static int fb_login_protocol_scheme=0x7f110073;
        public static int gcm_defaultSenderId=0x7f11007c;
        public static int google_api_key=0x7f11007e;
        public static int google_app_id=0x7f11007f;
        public static int google_crash_reporting_api_key=0x7f110080;
        public static int google_place_api_key=0x7f110081;
        public static int google_storage_bucket=0x7f110082;
        public static int project_id=0x7f1100ff;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f120008;
        private style() {}
    }

    public static final class xml {
        public static int nfc_tech_filter=0x7f140004;
        private xml() {}
    }

}
