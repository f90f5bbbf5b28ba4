package cn.elrozo.coach;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {}
    }

    public static final class drawable {
        public static int about_logo = 2130968577;
        public static int cashout_service_qr = 2130968578;
        public static int coach_logo = 2130968579;
        public static int home_km2 = 2130968580;
        public static int home_km3 = 2130968581;
        public static int home_menu_book = 2130968582;
        public static int home_menu_diploma = 2130968583;
        public static int home_menu_integral = 2130968584;
        public static int home_menu_more = 2130968585;
        public static int home_menu_reward = 2130968586;
        public static int home_menu_signup = 2130968587;
        public static int home_menu_student = 2130968588;
        public static int home_menu_visitor = 2130968589;
        public static int ic_launcher_foreground = 2130968596;
        public static int integral_help = 2130968597;
        public static int integral_icon_level1 = 2130968598;
        public static int integral_icon_level1_frame = 2130968599;
        public static int integral_icon_level2 = 2130968600;
        public static int integral_icon_level2_frame = 2130968601;
        public static int integral_icon_level3 = 2130968602;
        public static int integral_icon_level3_frame = 2130968603;
        public static int integral_icon_level4 = 2130968604;
        public static int integral_rank_arrow = 2130968605;
        public static int integral_rank_banner = 2130968606;
        public static int integral_rank_bg = 2130968607;
        public static int integral_rank_points = 2130968608;
        public static int integral_records_bg = 2130968609;
        public static int integral_share_moments = 2130968610;
        public static int integral_share_wechat = 2130968611;
        public static int integral_task_bg = 2130968612;
        public static int integral_task_icon = 2130968613;
        public static int integral_top_bg = 2130968614;
        public static int invite_coach_bg = 2130968615;
        public static int invite_share = 2130968616;
        public static int invite_student_banner = 2130968617;
        public static int invite_student_bg = 2130968618;
        public static int message_recruit_banner = 2130968619;
        public static int more_academy = 2130968620;
        public static int more_collect = 2130968621;
        public static int more_help = 2130968622;
        public static int more_location_rtk = 2130968623;
        public static int more_poster_materials = 2130968624;
        public static int more_recruit_home = 2130968625;
        public static int phone_gps_project_01 = 2130968639;
        public static int phone_gps_project_02 = 2130968640;
        public static int phone_gps_project_03 = 2130968641;
        public static int phone_gps_project_04 = 2130968642;
        public static int phone_gps_project_05 = 2130968643;
        public static int phone_gps_project_06 = 2130968644;
        public static int phone_gps_project_07 = 2130968645;
        public static int phone_gps_project_08 = 2130968646;
        public static int phone_gps_project_09 = 2130968647;
        public static int phone_gps_project_10 = 2130968648;
        public static int phone_gps_project_11 = 2130968649;
        public static int phone_gps_project_12 = 2130968650;
        public static int phone_gps_project_13 = 2130968651;
        public static int phone_gps_project_14 = 2130968652;
        public static int phone_gps_project_15 = 2130968653;
        public static int poster_award_01 = 2130968654;
        public static int poster_award_02 = 2130968655;
        public static int poster_award_03 = 2130968656;
        public static int poster_award_04 = 2130968657;
        public static int poster_award_05 = 2130968658;
        public static int poster_award_06 = 2130968659;
        public static int poster_diploma_01 = 2130968660;
        public static int poster_diploma_02 = 2130968661;
        public static int poster_preview_award_01 = 2130968662;
        public static int poster_preview_award_02 = 2130968663;
        public static int poster_preview_award_03 = 2130968664;
        public static int poster_preview_award_04 = 2130968665;
        public static int poster_preview_award_05 = 2130968666;
        public static int poster_preview_award_06 = 2130968667;
        public static int poster_preview_diploma_01 = 2130968668;
        public static int poster_preview_diploma_02 = 2130968669;
        public static int poster_seal = 2130968670;
        public static int recruit_call = 2130968671;
        public static int road_exam_avatar = 2130968672;
        public static int road_exam_dropdown = 2130968673;
        public static int road_exam_metric_accuracy = 2130968674;
        public static int road_exam_metric_direction = 2130968675;
        public static int road_exam_metric_distance = 2130968676;
        public static int road_exam_metric_speed = 2130968677;
        public static int road_exam_metric_time = 2130968678;
        public static int road_fun_bg = 2130968679;
        public static int road_fun_bus = 2130968680;
        public static int road_fun_cf = 2130968681;
        public static int road_fun_chao = 2130968682;
        public static int road_fun_dang = 2130968683;
        public static int road_fun_dk = 2130968684;
        public static int road_fun_dt = 2130968685;
        public static int road_fun_end = 2130968686;
        public static int road_fun_hd = 2130968687;
        public static int road_fun_hui = 2130968688;
        public static int road_fun_l = 2130968689;
        public static int road_fun_line = 2130968690;
        public static int road_fun_pd = 2130968691;
        public static int road_fun_qb = 2130968692;
        public static int road_fun_r = 2130968693;
        public static int road_fun_ren = 2130968694;
        public static int road_fun_s = 2130968695;
        public static int road_fun_sch = 2130968696;
        public static int road_fun_sidang = 2130968697;
        public static int road_fun_stop = 2130968698;
        public static int road_fun_z = 2130968699;
        public static int road_fun_zj = 2130968700;
        public static int tab_home = 2130968701;
        public static int tab_home_selected = 2130968702;
        public static int tab_message = 2130968703;
        public static int tab_message_selected = 2130968704;
        public static int tab_teach = 2130968705;
        public static int tab_teach_selected = 2130968706;
        public static int tab_user = 2130968707;
        public static int tab_user_selected = 2130968708;
        public static int tab_welfare = 2130968709;
        public static int teach_auto_exam = 2130968710;
        public static int teach_basic_settings = 2130968711;
        public static int teach_manager = 2130968712;
        public static int teach_random_lighting = 2130968713;
        public static int user_clear_cache = 2130968714;
        public static int user_coach_qr = 2130968715;
        public static int user_edit = 2130968716;
        public static int user_income = 2130968717;
        public static int user_integral = 2130968718;
        public static int user_notice = 2130968719;
        public static int user_ranking = 2130968720;
        public static int user_right = 2130968721;
        public static int user_school = 2130968722;
        public static int user_setup = 2130968723;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class raw {
        public static int d01 = 2131296256;
        public static int d02 = 2131296257;
        public static int d03 = 2131296258;
        public static int dd01 = 2131296259;
        public static int dd02 = 2131296260;
        public static int dd03 = 2131296261;
        public static int xunlei = 2131296262;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {}
    }

    public static final class style {
        public static int Theme_Coach = 2131427338;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {}
    }
}
