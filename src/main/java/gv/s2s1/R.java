package gv.s2s1;

public final class R {
    private R() {}

    public static final class anim {
        public static int card_fling_left = 2130771992;
        public static int card_fling_right = 2130771993;
        public static int clicked_correct = 2130771994;
        public static int clicked_wrong = 2130771995;
        public static int game_selection_effect = 2130772001;
        public static int grow_fade_in = 2130772002;
        public static int pexeso_fadeout = 2130772018;
        public static int show_correct = 2130772019;
        public static int swap_in = 2130772020;
        public static int swap_out = 2130772021;

        private anim() {}
    }

    public static final class color {
        public static int error_border = 2131034216;
        public static int error_color = 2131034217;
        public static int error_color_simple = 2131034220;

        private color() {}
    }

    public static final class dimen {
        public static int button_offset = 2131099732;
        public static int default_gap = 2131099745;
        public static int font_identify_1 = 2131099799;
        public static int font_identify_2 = 2131099800;
        public static int font_lesson_name = 2131099801;
        public static int font_listing = 2131099802;
        public static int font_score = 2131099803;
        public static int font_score_land = 2131099804;
        public static int fontsize_buttons = 2131099805;
        public static int fontsize_grid = 2131099806;
        public static int fontsize_list = 2131099807;
        public static int fontsize_verbs = 2131099808;
        public static int padding_arrows = 2131100449;
        public static int padding_big = 2131100450;
        public static int padding_medium = 2131100451;
        public static int padding_small = 2131100452;
        public static int rec_button_padding = 2131100453;

        private dimen() {}
    }

    public static final class drawable {
        public static int axis_participle = 2131165309;
        public static int axis_past = 2131165310;
        public static int axis_simple = 2131165311;
        public static int bar1 = 2131165312;
        public static int bar1_filtered = 2131165313;
        public static int bar2 = 2131165314;
        public static int bar2_filtered = 2131165315;
        public static int bg_answer_bar = 2131165316;
        public static int bg_base = 2131165317;
        public static int bg_base_repeated = 2131165318;
        public static int bg_darken = 2131165319;
        public static int bg_final = 2131165320;
        public static int bg_list = 2131165321;
        public static int bg_list_repeated = 2131165322;
        public static int bg_loading_progress = 2131165323;
        public static int bigarrow_left = 2131165324;
        public static int bigarrow_right = 2131165325;
        public static int blinking_record_button = 2131165326;
        public static int btn_fixing = 2131165331;
        public static int btn_fixing_base = 2131165332;
        public static int btn_fixing_oval = 2131165333;
        public static int btn_fixing_oval_base = 2131165334;
        public static int btn_fixing_oval_pressed = 2131165335;
        public static int btn_fixing_pressed = 2131165336;
        public static int btn_fixing_small = 2131165337;
        public static int btn_game_identify = 2131165338;
        public static int btn_game_identify2 = 2131165339;
        public static int btn_game_listing = 2131165340;
        public static int btn_game_pexeso = 2131165341;
        public static int btn_game_pexeso2 = 2131165342;
        public static int btn_game_pronounce = 2131165343;
        public static int btn_game_remember = 2131165344;
        public static int btn_mainmenu = 2131165345;
        public static int btn_next = 2131165346;
        public static int btn_next_base = 2131165347;
        public static int btn_next_pressed = 2131165348;
        public static int btn_replay = 2131165353;
        public static int btn_replay_base = 2131165354;
        public static int btn_replay_pressed = 2131165355;
        public static int btn_stat = 2131165356;
        public static int btn_stat_base = 2131165357;
        public static int btn_stat_oval = 2131165358;
        public static int btn_stat_oval_base = 2131165359;
        public static int btn_stat_oval_pressed = 2131165360;
        public static int btn_stat_pressed = 2131165361;
        public static int card_border = 2131165362;
        public static int cat = 2131165363;
        public static int cat_1 = 2131165364;
        public static int cat_2 = 2131165365;
        public static int cat_3 = 2131165366;
        public static int centre = 2131165367;
        public static int circle = 2131165368;
        public static int fg_answer_bar_green = 2131165393;
        public static int fg_answer_bar_red = 2131165394;
        public static int fg_answer_correct = 2131165395;
        public static int fg_answer_wrong = 2131165396;
        public static int flag_cs = 2131165397;
        public static int flag_en = 2131165398;
        public static int footer = 2131165399;
        public static int header1 = 2131165402;
        public static int header1_filtered = 2131165403;
        public static int header2 = 2131165404;
        public static int header2_filtered = 2131165405;
        public static int header3 = 2131165406;
        public static int header3_filtered = 2131165407;
        public static int home_left = 2131165408;
        public static int ic_launcher = 2131165419;
        public static int ic_launcher_background = 2131165420;
        public static int ic_launcher_foreground = 2131165421;
        public static int loading_progress = 2131165430;
        public static int microphone_play_orig = 2131165453;
        public static int microphone_play_recorded = 2131165454;
        public static int microphone_record_red = 2131165455;
        public static int microphone_record_white = 2131165456;
        public static int missing_square = 2131165457;
        public static int mouse = 2131165458;
        public static int mouse_1 = 2131165459;
        public static int mouse_2 = 2131165460;
        public static int mouse_3 = 2131165461;
        public static int pexeso_back = 2131165515;
        public static int pocet_pokusu = 2131165516;
        public static int progress = 2131165517;
        public static int progress_bg = 2131165518;
        public static int speak_cs = 2131165519;
        public static int speak_en = 2131165520;
        public static int speaker = 2131165521;
        public static int speaker_base = 2131165522;
        public static int speaker_focus = 2131165523;
        public static int status_0star = 2131165524;
        public static int status_1star = 2131165525;
        public static int status_2star = 2131165526;
        public static int status_3star = 2131165527;
        public static int status_locked = 2131165528;
        public static int test = 2131165529;
        public static int verb_participle = 2131165533;
        public static int verb_past = 2131165534;
        public static int verb_simple = 2131165535;
        public static int word_bg = 2131165536;
        public static int word_bg_land = 2131165537;

        private drawable() {}
    }

    public static final class id {
        public static int LinearLayout1 = 2131230725;
        public static int LinearLayout2 = 2131230726;
        public static int RelativeLayout1 = 2131230729;
        public static int ad = 2131230793;
        public static int arrows = 2131230809;
        public static int bigarrow_next = 2131230821;
        public static int bigarrow_prev = 2131230822;
        public static int bottombuttons = 2131230825;
        public static int bottompanel = 2131230826;
        public static int btn_composite = 2131230836;
        public static int btn_fixing = 2131230837;
        public static int btn_game_identify = 2131230838;
        public static int btn_game_identify2 = 2131230839;
        public static int btn_game_listing = 2131230840;
        public static int btn_game_pexeso = 2131230841;
        public static int btn_game_pexeso2 = 2131230842;
        public static int btn_game_pronounce = 2131230843;
        public static int btn_next_level = 2131230844;
        public static int btn_replay = 2131230845;
        public static int btn_stat_detail = 2131230846;
        public static int btn_stat_list = 2131230847;
        public static int button_continue = 2131230849;
        public static int button_login = 2131230850;
        public static int button_record = 2131230851;
        public static int button_swapper = 2131230852;
        public static int buttonset = 2131230853;
        public static int card = 2131230857;
        public static int edit_email = 2131230928;
        public static int edit_password = 2131230929;
        public static int example_participle = 2131230938;
        public static int example_past = 2131230939;
        public static int example_simple = 2131230940;
        public static int examples = 2131230941;
        public static int form = 2131230959;
        public static int frameLayout = 2131230961;
        public static int full_screen = 2131230963;
        public static int grid_lessons = 2131230970;
        public static int header = 2131230974;
        public static int header_image = 2131230975;
        public static int how_to_use = 2131230984;
        public static int imageView1 = 2131230992;
        public static int imageView2 = 2131230993;
        public static int imageView3 = 2131230994;
        public static int imageView4 = 2131230995;
        public static int img_bar = 2131230996;
        public static int lbl_board = 2131231009;
        public static int lbl_date = 2131231010;
        public static int lbl_datetime = 2131231011;
        public static int lbl_duration = 2131231012;
        public static int lbl_lesson_name = 2131231013;
        public static int lbl_millis = 2131231014;
        public static int lbl_nr_failures = 2131231015;
        public static int lbl_question = 2131231016;
        public static int lbl_steps = 2131231017;
        public static int lbl_test_length = 2131231018;
        public static int lbl_transcript = 2131231019;
        public static int lbl_word = 2131231020;
        public static int left_bar = 2131231023;
        public static int lesson_image = 2131231025;
        public static int lesson_item = 2131231026;
        public static int lesson_name = 2131231027;
        public static int lesson_speak = 2131231028;
        public static int lesson_status = 2131231029;
        public static int linearLayout1 = 2131231034;
        public static int list = 2131231035;
        public static int list_lessons = 2131231038;
        public static int loading_progress = 2131231039;
        public static int mouse_score = 2131231076;
        public static int nr_tries = 2131231119;
        public static int progress_bar = 2131231158;
        public static int progress_meter = 2131231161;
        public static int result_text_stat = 2131231166;
        public static int result_text_time = 2131231167;
        public static int speak_questionmark = 2131231214;
        public static int speak_speaker = 2131231215;
        public static int splash_switcher = 2131231217;
        public static int switcher_words_examples = 2131231239;
        public static int tableRow1 = 2131231241;
        public static int tag_lesson_id = 2131231246;
        public static int tag_past_tense = 2131231250;
        public static int tag_test_id = 2131231253;
        public static int tbl_cards = 2131231258;
        public static int tense_indicator = 2131231259;
        public static int text1 = 2131231261;
        public static int text2 = 2131231262;
        public static int textView1 = 2131231268;
        public static int textView2 = 2131231269;
        public static int textView3 = 2131231270;
        public static int textView4 = 2131231271;
        public static int textView44 = 2131231272;
        public static int textViewXXX = 2131231273;
        public static int text_cs_participle = 2131231274;
        public static int text_cs_past = 2131231275;
        public static int text_cs_simple = 2131231276;
        public static int text_en_participle = 2131231277;
        public static int text_en_past = 2131231278;
        public static int text_en_simple = 2131231279;
        public static int text_labels = 2131231283;
        public static int textview_log = 2131231290;
        public static int unlock = 2131231310;

        private id() {}
    }

    public static final class integer {
        public static int lessons_cols = 2131296266;

        private integer() {}
    }

    public static final class layout {
        public static int activity_error_log = 2131427356;
        public static int activity_game = 2131427357;
        public static int activity_game_selection = 2131427358;
        public static int activity_listing = 2131427359;
        public static int activity_mainmenu = 2131427360;
        public static int activity_pexeso = 2131427361;
        public static int activity_score = 2131427362;
        public static int activity_stat_detail = 2131427363;
        public static int activity_stat_list = 2131427364;
        public static int activity_unlock = 2131427365;
        public static int activity_web_results = 2131427366;
        public static int dialog_password = 2131427386;
        public static int grid_list = 2131427387;
        public static int inner_game_selection = 2131427390;
        public static int inner_stat_detail = 2131427391;
        public static int inner_verbs = 2131427392;
        public static int lesson_item = 2131427393;
        public static int li_answer = 2131427394;
        public static int li_game = 2131427395;
        public static int li_test = 2131427396;
        public static int textview_title = 2131427459;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int end_1 = 2131689474;
        public static int end_2 = 2131689475;
        public static int end_3 = 2131689476;
        public static int game_definition = 2131689477;
        public static int invitation_identify = 2131689478;
        public static int invitation_identify2 = 2131689479;
        public static int invitation_listing = 2131689480;
        public static int invitation_pexeso = 2131689481;
        public static int invitation_pexeso2 = 2131689482;
        public static int invitation_pronounce = 2131689483;
        public static int snd_correct = 2131689484;
        public static int snd_failed = 2131689485;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int btn_cancel = 2131755044;
        public static int btn_confirm = 2131755045;
        public static int btn_continue = 2131755046;
        public static int btn_exit = 2131755047;
        public static int btn_get_activation_id = 2131755048;
        public static int btn_menu = 2131755049;
        public static int btn_ok = 2131755050;
        public static int btn_practice = 2131755051;
        public static int btn_replay = 2131755052;
        public static int btn_results = 2131755053;
        public static int button_fixing_list = 2131755054;
        public static int buy_lessons = 2131755055;
        public static int buy_lessons_title = 2131755056;
        public static int cant_buy = 2131755064;
        public static int cant_buy_ok = 2131755065;
        public static int device_not_supported = 2131755089;
        public static int dialog_title_unlock = 2131755090;
        public static int dialog_unlock_msg = 2131755091;
        public static int email = 2131755092;
        public static int error = 2131755093;
        public static int exit_app = 2131755096;
        public static int exit_app_title = 2131755097;
        public static int forbidden = 2131755104;
        public static int hint_enter_activation = 2131755106;
        public static int how_to_use = 2131755107;
        public static int input_password = 2131755109;
        public static int invalid_tag = 2131755110;
        public static int lesson_not_exist = 2131755112;
        public static int lessons_unlocked = 2131755113;
        public static int loading = 2131755114;
        public static int network_error = 2131755218;
        public static int no = 2131755219;
        public static int password = 2131755231;
        public static int past_tense = 2131755233;
        public static int pw = 2131755238;
        public static int result_sentence = 2131755239;
        public static int result_total_time = 2131755240;
        public static int stat_detail_date = 2131755254;
        public static int stat_detail_lesson = 2131755255;
        public static int stat_detail_num_failures = 2131755256;
        public static int stat_detail_test_length = 2131755257;
        public static int stat_detail_total_time = 2131755258;
        public static int title_activation_id = 2131755260;
        public static int title_stat_detail = 2131755261;
        public static int title_stat_list = 2131755262;
        public static int unknown_lesson_name = 2131755263;
        public static int wrong_password = 2131755265;
        public static int yes = 2131755266;

        private string() {}
    }

    public static final class style {
        public static int listing_text = 2131821660;
        public static int result_grid_text = 2131821661;
        public static int score_button = 2131821662;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951618;
        public static int network = 2131951621;

        private xml() {}
    }
}
