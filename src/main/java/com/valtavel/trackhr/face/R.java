package com.valtavel.trackhr.face;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
        public static final int am_icon = 2131230841;
        public static final int app_user_icon = 2131230842;
        public static final int button = 2131230858;
        public static final int button_rippleeffect = 2131230859;
        public static final int customborderedripple = 2131230890;
        public static final int employee = 2131230899;
        public static final int faceid = 2131230900;
        public static final int facerec = 2131230901;
        public static final int facescan = 2131230902;
        public static final int facialverify = 2131230903;
        public static final int ic_launcher_background = 2131230926;
        public static final int ic_launcher_foreground = 2131230927;
        public static final int layout_color = 2131230941;
        public static final int logo = 2131230942;
        public static final int primary_btn_ripple = 2131231017;
        public static final int primary_btn_ripple_nocorner = 2131231018;
        public static final int register_face_icon = 2131231024;
        public static final int square = 2131231032;
        public static final int square_blue = 2131231033;
        public static final int user_img_empty_circle = 2131231038;
  }

  public static final class color {
    private color() {}
        public static final int ActivityBg = 2131099648;
        public static final int Black = 2131099649;
        public static final int Blue = 2131099650;
        public static final int DarkGray = 2131099651;
        public static final int DarkSeaGreen = 2131099652;
        public static final int Gray = 2131099653;
        public static final int Green = 2131099654;
        public static final int OffWhite = 2131099655;
        public static final int Red = 2131099656;
        public static final int ShiftClosed = 2131099657;
        public static final int ShiftOpen = 2131099658;
        public static final int TranslucentRed = 2131099659;
        public static final int White = 2131099662;
        public static final int Yellow = 2131099663;
        public static final int black = 2131099697;
        public static final int cardbg = 2131099706;
        public static final int colorPrimary = 2131099712;
        public static final int colorPrimaryDark = 2131099713;
        public static final int color_20_gray_blue = 2131099716;
        public static final int gray = 2131099774;
        public static final int hintcolor = 2131099777;
        public static final int ic_launcher_background = 2131099778;
        public static final int purple_200 = 2131100459;
        public static final int purple_500 = 2131100460;
        public static final int purple_700 = 2131100461;
        public static final int teal_200 = 2131100819;
        public static final int teal_700 = 2131100820;
        public static final int transparent = 2131100823;
        public static final int white = 2131100827;
        public static final int white_ripple_color = 2131100828;
  }

  public static final class id {
    private id() {}
        public static final int alert = 2131361905;
        public static final int alert_msg = 2131361907;
        public static final int backbtn = 2131361929;
        public static final int btn_no = 2131361944;
        public static final int btn_ok = 2131361945;
        public static final int btn_register = 2131361946;
        public static final int btn_verify = 2131361947;
        public static final int btn_yes = 2131361948;
        public static final int camera_view = 2131361958;
        public static final int constraintLayout4 = 2131361991;
        public static final int container = 2131361994;
        public static final int countdown_text = 2131362001;
        public static final int deleteMsg = 2131362024;
        public static final int empImg = 2131362068;
        public static final int empName = 2131362069;
        public static final int emp_id = 2131362071;
        public static final int emp_name = 2131362072;
        public static final int euler_angles = 2131362078;
        public static final int euler_angles1 = 2131362079;
        public static final int face_readings = 2131362084;
        public static final int face_readings1 = 2131362085;
        public static final int face_register = 2131362086;
        public static final int idPBLoading = 2131362156;
        public static final int imageView1 = 2131362162;
        public static final int imageView2 = 2131362163;
        public static final int imageView3 = 2131362165;
        public static final int imageView4 = 2131362166;
        public static final int linearLayout = 2131362197;
        public static final int linearLayout2 = 2131362198;
        public static final int linearLayout3 = 2131362199;
        public static final int linearLayout68 = 2131362200;
        public static final int ll = 2131362204;
        public static final int msg = 2131362248;
        public static final int noRecordsTxt = 2131362283;
        public static final int ovalFaceOverlay = 2131362314;
        public static final int ovalFaceOverlay1 = 2131362315;
        public static final int pulseCountDown = 2131362361;
        public static final int rectanglesView = 2131362366;
        public static final int rectanglesView1 = 2131362367;
        public static final int recycler_view = 2131362369;
        public static final int refresh = 2131362370;
        public static final int relativeLayout = 2131362371;
        public static final int relativeLayout3 = 2131362373;
        public static final int searchView = 2131362396;
        public static final int textView = 2131362487;
        public static final int textView2 = 2131362488;
        public static final int texture = 2131362500;
        public static final int title = 2131362504;
        public static final int tracking_overlay = 2131362515;
        public static final int userTypeIcon = 2131362530;
        public static final int username = 2131362531;
        public static final int verify_anim = 2131362533;
  }

  public static final class layout {
    private layout() {}
        public static final int activity_main2 = 2131558430;
        public static final int activity_registration = 2131558433;
        public static final int activity_splash = 2131558434;
        public static final int activity_users_list = 2131558435;
        public static final int activity_verification = 2131558436;
        public static final int tfe_od_camera_connection_fragment_tracking = 2131558551;
        public static final int user_list_tile = 2131558553;
        public static final int user_list_tile_v2 = 2131558554;
  }

  public static final class mipmap {
    private mipmap() {}
        public static final int ic_launcher = 2131755008;
        public static final int ic_launcher_foreground = 2131755009;
        public static final int ic_launcher_round = 2131755010;
  }

  public static final class raw {
    private raw() {}
        public static final int facevid = 2131886080;
        public static final int lowlight = 2131886081;
        public static final int moveface = 2131886082;
        public static final int multiplefaces = 2131886083;
        public static final int nofaces = 2131886084;
        public static final int registered = 2131886086;
        public static final int showface = 2131886087;
        public static final int showstraight = 2131886088;
        public static final int sound1 = 2131886089;
        public static final int sound2 = 2131886090;
        public static final int sound3 = 2131886091;
        public static final int sound4 = 2131886092;
        public static final int sound5 = 2131886093;
        public static final int tutorial_anim = 2131886094;
        public static final int verify_anim = 2131886095;
        public static final int visible = 2131886096;
  }

  public static final class string {
    private string() {}
        public static final int internet_error_msg = 2131951724;
        public static final int low_storage_error = 2131951735;
        public static final int no_camera_permission = 2131951836;
        public static final int ok = 2131951837;
        public static final int permission_camera_rationale = 2131951844;
        public static final int server_error_msg = 2131951868;
        public static final int tfe_od_app_name = 2131951872;
        public static final int tfe_od_camera_error = 2131951873;
        public static final int version = 2131951877;
  }

  public static final class style {
    private style() {}
        public static final int Theme_TrackHr = 2132017793;
        public static final int Theme_TrackHrDark = 2132017794;
        public static final int TrackHr_Dialog = 2132017909;
  }

  public static final class xml {
    private xml() {}
        public static final int backup_rules = 2132148224;
        public static final int data_extraction_rules = 2132148225;
  }
}
