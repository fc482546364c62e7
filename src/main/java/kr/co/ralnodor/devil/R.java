package kr.co.ralnodor.devil;

public final class R {
    private R() {}
    public static final class anim {
        /**
         * activity push use animation
         */
        public static int devil_activity_transition_bototm_up_enter=0x7f01001c;
        public static int devil_activity_transition_bototm_up_exit=0x7f01001d;
        public static int devil_activity_transition_none=0x7f01001e;
        public static int devil_block_dialog_bottom_close=0x7f01001f;
        public static int devil_block_dialog_bottom_open=0x7f010020;
        public static int devil_block_dialog_top_close=0x7f010021;
        public static int devil_block_dialog_top_open=0x7f010022;
        private anim() {}
    }
    public static final class array {
        public static int health_permissions=0x7f030000;
        private array() {}
    }
    public static final class drawable {
        public static int devil_camera_cancel=0x7f080095;
        public static int devil_camera_close=0x7f080096;
        public static int devil_camera_complete=0x7f080097;
        public static int devil_camera_flash=0x7f080098;
        public static int devil_camera_front_back=0x7f080099;
        public static int devil_camera_gallery=0x7f08009a;
        public static int devil_camera_icon=0x7f08009b;
        public static int devil_camera_picture=0x7f08009c;
        public static int devil_camera_play=0x7f08009d;
        public static int devil_camera_record_start=0x7f08009e;
        public static int devil_camera_recording=0x7f08009f;
        public static int devil_camera_shutter=0x7f0800a0;
        public static int devil_camera_video=0x7f0800a1;
        public static int devil_checkbox=0x7f0800a2;
        public static int devil_checkbox_on=0x7f0800a3;
        public static int devil_icon=0x7f0800a4;
        public static int devil_imagemap_cancel=0x7f0800a5;
        public static int devil_imagemap_ok=0x7f0800a6;
        public static int devil_imagemap_pointer=0x7f0800a7;
        public static int devil_learning_icon=0x7f0800a8;
        public static int devil_player_close=0x7f0800a9;
        public static int devil_player_ff=0x7f0800aa;
        public static int devil_player_next=0x7f0800ab;
        public static int devil_player_pause=0x7f0800ac;
        public static int devil_player_play=0x7f0800ad;
        public static int devil_player_prev=0x7f0800ae;
        public static int devil_player_rr=0x7f0800af;
        public static int devil_round_gray=0x7f0800b0;
        public static int devil_round_white=0x7f0800b1;
        public static int devil_round_white_bottom_round=0x7f0800b2;
        public static int devil_round_white_top_round=0x7f0800b3;
        public static int devil_shadow_top=0x7f0800b4;
        public static int devil_video_full_screen=0x7f0800b5;
        public static int devil_video_full_screen_exit=0x7f0800b6;
        public static int devil_video_short_screen=0x7f0800b7;
        public static int devil_video_sound=0x7f0800b8;
        public static int devil_video_sound_mute=0x7f0800b9;
        private drawable() {}
    }
    public static final class id {
        public static int accept=0x7f090016;
        public static int back=0x7f090065;
        public static int btn_line=0x7f090078;
        public static int camera=0x7f09007c;
        public static int cancel=0x7f09007d;
        public static int cancel2=0x7f09007e;
        public static int capBottom=0x7f090081;
        public static int capTop=0x7f090082;
        public static int caption=0x7f090083;
        public static int center=0x7f090086;
        public static int check=0x7f09008d;
        public static int check_group=0x7f09008e;
        public static int check_on=0x7f09008f;
        public static int clear_log=0x7f090099;
        public static int close=0x7f09009e;
        public static int complete=0x7f0900ac;
        public static int complete2=0x7f0900ad;
        public static int content=0x7f0900b7;
        public static int contentView=0x7f0900ba;
        public static int cropImageView=0x7f0900c2;
        public static int defaultUi=0x7f0900cf;
        public static int desc=0x7f0900d3;
        public static int devil_container=0x7f0900d9;
        public static int devil_controller=0x7f0900da;
        public static int devil_current_time=0x7f0900db;
        public static int devil_duration=0x7f0900dc;
        public static int devil_fix_layer=0x7f0900dd;
        public static int devil_icon=0x7f0900de;
        public static int devil_learning_icon=0x7f0900df;
        public static int devil_progress_bar=0x7f0900e0;
        public static int devil_progress_bar_area=0x7f0900e1;
        public static int devil_progress_bg=0x7f0900e2;
        public static int devil_toast_push=0x7f0900e3;
        public static int devil_video_full=0x7f0900e4;
        public static int devil_video_sound=0x7f0900e5;
        public static int et=0x7f090109;
        public static int extend=0x7f09010d;
        public static int flash=0x7f09011f;
        public static int footer=0x7f090122;
        public static int footer_shadow=0x7f090123;
        public static int front=0x7f090131;
        public static int gallery=0x7f090135;
        public static int header=0x7f090142;
        public static int header_bg=0x7f090143;
        public static int image=0x7f090157;
        public static int img=0x7f090158;
        public static int inside_footer=0x7f09015d;
        public static int item1=0x7f090162;
        public static int item2=0x7f090163;
        public static int item3=0x7f090164;
        public static int jsonViewer=0x7f090166;
        public static int left=0x7f09016c;
        public static int leftIcon=0x7f09016d;
        public static int line=0x7f090172;
        public static int link=0x7f090176;
        public static int list=0x7f090177;
        public static int lottie_loading=0x7f09017c;
        public static int no=0x7f0901cb;
        public static int off_icon=0x7f0901d5;
        public static int ok=0x7f0901d9;
        public static int openClose=0x7f0901dc;
        public static int people1=0x7f0901f4;
        public static int people2=0x7f0901f5;
        public static int people3=0x7f0901f6;
        public static int people4=0x7f0901f7;
        public static int people5=0x7f0901f8;
        public static int picture=0x7f0901fb;
        public static int play=0x7f0901fd;
        public static int previewView=0x7f090203;
        public static int record_start=0x7f09020a;
        public static int recorded_layer=0x7f09020b;
        public static int recording=0x7f09020c;
        public static int recoredView=0x7f09020d;
        public static int right=0x7f09021e;
        public static int rightIcon=0x7f09021f;
        public static int root=0x7f090223;

        public static int rotate=0x7f090224;
        public static int row=0x7f090226;
        public static int scrollView=0x7f090232;
        public static int search=0x7f090234;
        public static int setting_btn=0x7f090244;
        public static int source=0x7f09025d;
        public static int switch_flashlight=0x7f09027b;
        public static int take=0x7f09028b;
        public static int taken=0x7f09028c;
        public static int taken_layer=0x7f09028d;
        public static int text=0x7f090293;
        public static int text1=0x7f090294;
        public static int text2=0x7f090295;
        public static int title=0x7f0902a7;
        public static int titleText=0x7f0902a9;
        public static int title_line=0x7f0902aa;
        public static int totext=0x7f0902af;
        public static int type=0x7f0902b9;
        public static int video=0x7f0902c3;
        public static int wcCorrespondingData=0x7f0902ce;
        public static int wcLayer=0x7f0902cf;
        public static int wcMeta=0x7f0902d0;
        public static int wcName=0x7f0902d1;
        public static int wcTimer=0x7f0902d2;
        public static int wcVpPosition=0x7f0902d3;
        public static int yes=0x7f0902e0;
        public static int yourdevice=0x7f0902e1;
        public static int zxing_barcode_scanner=0x7f0902e4;
        public static int zxing_barcode_surface=0x7f0902e5;
        public static int zxing_status_view=0x7f0902ee;
        public static int zxing_viewfinder_view=0x7f0902ef;
        private id() {}
    }
    public static final class layout {
        public static int devil_alert_dialog=0x7f0c0047;
        public static int devil_block_dialog=0x7f0c0048;
        public static int devil_debug_activity=0x7f0c0049;
        public static int devil_debug_activity_item=0x7f0c004a;
        public static int devil_debug_button=0x7f0c004b;
        public static int devil_debug_learning_button=0x7f0c004c;
        public static int devil_gallery_activity=0x7f0c004d;
        public static int devil_gallery_item=0x7f0c004e;
        public static int devil_gallery_item_camera=0x7f0c004f;
        public static int devil_gallery_row=0x7f0c0050;
        public static int devil_imagemap_dialog=0x7f0c0051;
        public static int devil_input_dialog=0x7f0c0052;
        public static int devil_photo_activity=0x7f0c0053;
        public static int devil_player_activity=0x7f0c0054;
        public static int devil_progress_dialog=0x7f0c0055;
        public static int devil_qr_activity=0x7f0c0056;
        public static int devil_qr_scanner=0x7f0c0057;
        /**
         * sdk activity
         */
        public static int devil_sdk_activity=0x7f0c0058;
        public static int devil_sdk_camera_activity=0x7f0c0059;
        public static int devil_sdk_header=0x7f0c005a;
        public static int devil_sdk_image_edit_activity=0x7f0c005b;
        public static int devil_sdk_loading=0x7f0c005c;
        public static int devil_select_dialog=0x7f0c005d;
        public static int devil_select_view_item=0x7f0c005e;
        public static int devil_sound_notification=0x7f0c005f;
        public static int devil_sound_notification_big=0x7f0c0060;
        public static int devil_toast_push=0x7f0c0063;
        public static int devil_video_controller=0x7f0c0064;
        private layout() {}
    }
    public static final class raw {
        /**
         * sound
         */
        public static int devil_camera_record=0x7f100002;
        public static int devil_camera_shutter=0x7f100003;
        public static int devil_record_start=0x7f100004;
        public static int play_pause=0x7f100007;
        private raw() {}
    }
    public static final class string {
        public static int app_name=0x7f110024;
        private string() {}
    }
    public static final class style {
        public static int devil_block_dialog_show_bottom=0x7f120431;
        public static int devil_block_dialog_show_top=0x7f120432;
        private style() {}
    }
    public static final class xml {
        public static int filepaths=0x7f140001;
        private xml() {}
    }
}
