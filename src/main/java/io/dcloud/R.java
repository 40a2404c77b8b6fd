package io.dcloud;

public final class R {
    public static final class attr {

        public static final int authPlay = 2130903087;
        public static final int gifSrc = 2130903172;
        public static final int playCount = 2130903266;
        public static final int actionSheetStyle = 2130903074;
        public static final int actionSheetBackground = 2130903072;
        public static final int actionSheetPadding = 2130903073;
        public static final int actionSheetTextSize = 2130903075;
        public static final int cancelButtonBackground = 2130903112;
        public static final int cancelButtonMarginTop = 2130903113;
        public static final int cancelButtonTextColor = 2130903114;
        public static final int destructiveButtonTextColor = 2130903144;
        public static final int otherButtonSpacing = 2130903254;
        public static final int otherButtonBottomBackground = 2130903251;
        public static final int otherButtonMiddleBackground = 2130903252;
        public static final int otherButtonSingleBackground = 2130903253;
        public static final int otherButtonTextColor = 2130903255;
        public static final int otherButtonTitleBackground = 2130903256;
        public static final int otherButtonTopBackground = 2130903257;
        public static final int titleButtonTextColor = 2130903329;
    }

    public static final class dimen {

        public static final int dcloud_wel_base_content_space = 2131099729;
        public static final int dcloud_wel_base_content_space_2 = 2131099730;
        public static final int dcloud_wel_base_content_text_min_size = 2131099731;
    }

    public static final class color {

        public static final int dadada = 2131034160;
        public static final int dcloud_slt_about_text_color = 2131034162;
        public static final int e4e4e4 = 2131034167;
        public static final int ffffff = 2131034169;
        public static final int image_pick_title_btn_normal = 2131034180;
        public static final int image_pick_title_btn_pressed = 2131034181;
        public static final int ime_background = 2131034182;
    }

    public static final class drawable {

        public static final int ad_dcloud_main_skip_bg = 2131165268;
        public static final int ad_dcloud_main_skip_shape = 2131165269;

        public static final int dcloud_as_bg_ios6 = 2131165295;
        public static final int dcloud_about_buttons_bg = 2131165285;
        public static final int dcloud_about_buttons_button_bg = 2131165286;

        public static final int dcloud_actionsheet_bottom_normal = 2131165287;
        public static final int dcloud_actionsheet_bottom_pressed = 2131165288;
        public static final int dcloud_actionsheet_middle_normal = 2131165289;
        public static final int dcloud_actionsheet_middle_pressed = 2131165290;
        public static final int dcloud_actionsheet_single_normal = 2131165291;
        public static final int dcloud_actionsheet_single_pressed = 2131165292;
        public static final int dcloud_actionsheet_top_normal = 2131165293;
        public static final int dcloud_actionsheet_top_pressed = 2131165294;

        public static final int dcloud_as_cancel_bt_bg = 2131165296;

        public static final int dcloud_as_other_bt_bg = 2131165297;
        public static final int dcloud_assistan_loc = 2131165298;
        public static final int dcloud_dialog_shape = 2131165299;
        public static final int dcloud_dialog_shape_bg = 2131165300;
        public static final int dcloud_image_pick_mask = 2131165301;
        public static final int dcloud_image_pick_no_media = 2131165302;

        public static final int dcloud_image_pick_title_sel = 2131165303;
        public static final int dcloud_left_arrow = 2131165304;

        public static final int dcloud_longding_bg = 2131165305;
        public static final int dcloud_point_dd524d = 2131165306;
        public static final int dcloud_point_f32720 = 2131165307;
        public static final int dcloud_recent = 2131165308;
        public static final int dcloud_record_border = 2131165309;
        public static final int dcloud_record_view_line = 2131165310;
        public static final int dcloud_right_arrow = 2131165311;
        public static final int dcloud_shadow_left = 2131165312;
        public static final int dcloud_shortcut_guide_huawei = 2131165313;
        public static final int dcloud_shortcut_guide_meizu = 2131165314;
        public static final int dcloud_shortcut_guide_xiaomi = 2131165315;

        public static final int dcloud_slt_as_ios7_cancel_bt = 2131165316;
        public static final int dcloud_slt_as_ios7_other_bt_bottom = 2131165317;
        public static final int dcloud_slt_as_ios7_other_bt_middle = 2131165318;
        public static final int dcloud_slt_as_ios7_other_bt_single = 2131165319;
        public static final int dcloud_slt_as_ios7_other_bt_title = 2131165320;
        public static final int dcloud_slt_as_ios7_other_bt_top = 2131165321;
        public static final int dcloud_snow_black = 2131165322;
        public static final int dcloud_snow_black_progress = 2131165323;
        public static final int dcloud_snow_white = 2131165324;
        public static final int dcloud_snow_white_progress = 2131165325;
        public static final int dcloud_streamapp_about_feedback = 2131165326;
        public static final int dcloud_streamapp_about_first_start_short_cut_cheked = 2131165328;
        public static final int dcloud_streamapp_about_first_start_short_cut_normal = 2131165329;
        public static final int dcloud_streamapp_about_first_start_short_cut_checkbox = 2131165327;
        public static final int dcloud_streamapp_about_right_arrow = 2131165330;
        public static final int dcloud_streamapp_about_share = 2131165331;
        public static final int dcloud_streamapp_about_update = 2131165332;
        public static final int dcloud_streamapp_icon = 2131165333;
        public static final int dcloud_streamapp_icon_appdefault = 2131165334;

        public static final int dcloud_webview_activity_title_bg = 2131165335;

        public static final int offline_pin = 2131165482;
        public static final int offline_pin_round = 2131165483;


        public static final int shortcut_permission_guide_bg = 2131165490;
        public static final int shortcut_permission_guide_close = 2131165491;
        public static final int shortcut_permission_guide_play = 2131165492;

        public static final int side_bar_bg = 2131165493;
        public static final int side_bar_close = 2131165494;
        public static final int side_bar_closebar = 2131165495;
        public static final int side_bar_custom_menu_item_bg = 2131165496;
        public static final int side_bar_custom_menu_item_line = 2131165497;
        public static final int side_bar_custom_menu_item_selected = 2131165498;
        public static final int side_bar_favorite = 2131165499;
        public static final int side_bar_home = 2131165500;
        public static final int side_bar_openbar = 2131165501;
        public static final int side_bar_refresh = 2131165502;
        public static final int side_bar_share = 2131165503;
        public static final int sidebar_shortcut = 2131165504;
    }

    public static final class string {

        public static final int app_name = 2131492903;
        public static final int dcloud_gallery_app_name = 2131492927;

        public static final int stream_my = 2131492998;
    }

    public static final class id {

        public static final int ad_dcloud_icon = 2131230746;
        public static final int ad_dcloud_icon_single = 2131230747;

        public static final int ad_dcloud_main_img = 2131230748;
        public static final int ad_dcloud_main_skip = 2131230749;
        public static final int ad_dcloud_name = 2131230750;

        public static final int ad_dcloud_root = 2131230751;
        public static final int ad_dcloud_splash_container = 2131230753;
        public static final int ad_dcloud_splash_bottom_bar = 2131230752;
        public static final int bottom_content_layout = 2131230764;

        public static final int close = 2131230771;
        public static final int favoriteIcon = 2131230816;
        public static final int gridGallery = 2131230818;
        public static final int image = 2131230825;
        public static final int imgNoMedia = 2131230826;
        public static final int imgQueue = 2131230827;
        public static final int imgQueueMask = 2131230828;
        public static final int query_page = 2131230912;
        public static final int start_manage = 2131230956;
        public static final int set_priority = 2131230935;
        public static final int dcloud_pb_loading = 2131230790;
        public static final int dcloud_pd_root = 2131230791;
        public static final int dcloud_tv_loading = 2131230805;
        public static final int text_bar = 2131230970;
        public static final int time = 2131230971;
        public static final int logs = 2131230893;
        public static final int webview = 2131230982;
        public static final int content = 2131230773;
        public static final int refresh = 2131230914;
        public static final int customLayout = 2131230776;
        public static final int delete = 2131230809;
        public static final int title = 2131230972;
        public static final int titleBtn = 2131230973;
        public static final int sure = 2131230960;
        public static final int tab0 = 2131230961;
        public static final int tab1 = 2131230962;
        public static final int tab2 = 2131230963;
        public static final int tab3 = 2131230964;

        public static final int progressBar = 2131230909;
        public static final int pager = 2131230906;
        public static final int menu = 2131230895;
        public static final int back = 2131230759;

        public static final int text = 2131230966;
        public static final int cancel = 2131230766;

        public static final int tvTitleText = 2131230978;
        public static final int ll_title_bar = 2131230892;

        public static final int checkbox = 2131230769;
        public static final int root = 2131230919;
        public static final int rl_notification = 2131230918;
        public static final int dcloud_record_address_view_1 = 2131230792;
        public static final int dcloud_record_address_view_2 = 2131230793;
        public static final int dcloud_record_address_view_3 = 2131230794;
        public static final int dcloud_record_view_1 = 2131230803;
        public static final int dcloud_record_view_2 = 2131230804;
        public static final int dcloud_record_scroll_view = 2131230802;
        public static final int dcloud_record_arrow_left_layout = 2131230796;
        public static final int dcloud_record_arrow_left = 2131230795;
        public static final int dcloud_record_arrow_right_layout = 2131230798;
        public static final int dcloud_record_arrow_right = 2131230797;

        public static final int dcloud_record_line_1 = 2131230800;
        public static final int dcloud_record_line_2 = 2131230801;
        public static final int dcloud_record_arrows = 2131230799;
        public static final int sideBarHomeLayout = 2131230943;
        public static final int sideBarCloseLayout = 2131230941;
        public static final int sideBarOpenOrCloseLayout = 2131230945;
        public static final int sideBarShareLayout = 2131230948;
        public static final int sideBarReFreshLayout = 2131230947;
        public static final int sideBarButtonsLayout = 2131230940;
        public static final int sideBarFavoriteLayout = 2131230942;
        public static final int leftLayout = 2131230887;
        public static final int rightLayout = 2131230915;
        public static final int sideBarOpenOrCloseTipIV = 2131230946;
        public static final int sideBarOpenOrCloseIV = 2131230944;
        public static final int dcloud_guide_gifview = 2131230785;
        public static final int dcloud_guide_tip = 2131230788;
        public static final int dcloud_guide_play_layout = 2131230787;
        public static final int dcloud_guide_play = 2131230786;
        public static final int guide_title = 2131230819;

        public static final int dcloud_guide_close = 2131230784;
        public static final int dcloud_iv_loading = 2131230789;
        public static final int dcloud_view_seaparator = 2131230806;
        public static final int dcloud_dialog_title = 2131230783;
        public static final int dcloud_dialog_rootview = 2131230782;
        public static final int dcloud_dialog_icon = 2131230780;
        public static final int dcloud_dialog_msg = 2131230781;
        public static final int dcloud_dialog_btn2 = 2131230779;
        public static final int dcloud_dialog_btn1 = 2131230778;

    }

    public static final class layout {

        public static final int ad_dcloud_main = 2131361823;
        public static final int ad_dcloud_splash = 2131361824;
        public static final int dcloud_activity_main_market = 2131361825;
        public static final int dcloud_custom_alert_dialog_layout = 2131361826;
        public static final int dcloud_custom_notification = 2131361827;
        public static final int dcloud_custom_notification_dark = 2131361828;
        public static final int dcloud_custom_notification_mi = 2131361829;
        public static final int dcloud_custom_notification_transparent = 2131361830;
        public static final int dcloud_custom_notification_white = 2131361831;
        public static final int dcloud_dialog = 2131361832;
        public static final int dcloud_image_pick_gallery = 2131361833;
        public static final int dcloud_image_pick_gallery_item = 2131361834;
        public static final int dcloud_loadingview = 2131361835;
        public static final int dcloud_main_test_activity = 2131361836;
        public static final int dcloud_market_fragment_base = 2131361837;
        public static final int dcloud_record_address = 2131361838;
        public static final int dcloud_record_default = 2131361839;
        public static final int dcloud_shortcut_permission_guide_layout = 2131361840;
        public static final int dcloud_snow_black_progress = 2131361841;
        public static final int dcloud_snow_white_progress = 2131361842;
        public static final int dcloud_streamapp_custom_dialog_layout = 2131361843;
        public static final int side_bar_layout = 2131361869;
        public static final int webview_layout = 2131361872;

    }

    public static final class style {

        public static final int TranslucentTheme = 2131558712;

        public static final int featureLossDialog = 2131558790;
        public static final int streamDelete19Dialog = 2131558791;

        public static final int ActionSheetStyleIOS6 = 2131558400;
        public static final int ActionSheetStyleIOS7 = 2131558401;

        public static final int NotificationTitle_Dark = 2131558581;
        public static final int NotificationText = 2131558578;
        public static final int NotificationText_Dark = 2131558579;
        public static final int NotificationTitle = 2131558580;
        public static final int OpenStreamAppTransferActivityTheme = 2131558582;
        public static final int ThemeNoTitleBar = 2131558704;

        public static final int dcloud_defalut_dialog = 2131558789;
        public static final int DeviceDefault = 2131558573;
        public static final int DeviceDefault_Light = 2131558574;
        public static final int DCloudTheme = 2131558572;
        public static final int dcloud_anim_dialog_window_in_out = 2131558788;

    }

    public static final class anim {

        public static final int dcloud_slide_right_in = 2130771982;
        public static final int dcloud_slide_right_out = 2130771983;
        public static final int dcloud_slide_in_from_right = 2130771978;
        public static final int dcloud_slide_out_to_right = 2130771980;
        public static final int dcloud_slide_in_from_top = 2130771979;
        public static final int dcloud_slide_out_to_top = 2130771981;
        public static final int dcloud_slide_static = 2130771984;

    }

    public static final class styleable {

        public static final int[] GIFVIEW = {2130903087, 2130903172, 2130903266};
        public static final int[] ActionSheet = {2130903072, 2130903073, 2130903075, 2130903112, 2130903113, 2130903114, 2130903144, 2130903251, 2130903252, 2130903253, 2130903254, 2130903255, 2130903256, 2130903257, 2130903329};
        public static final int[] ActionSheets = {2130903074};
        public static final int GIFVIEW_authPlay = 0;
        public static final int GIFVIEW_gifSrc = 1;
        public static final int GIFVIEW_playCount = 2;

        public static final int ActionSheet_actionSheetBackground = 0;
        public static final int ActionSheet_actionSheetPadding = 1;
        public static final int ActionSheet_actionSheetTextSize = 2;
        public static final int ActionSheet_cancelButtonBackground = 3;
        public static final int ActionSheet_cancelButtonMarginTop = 4;
        public static final int ActionSheet_cancelButtonTextColor = 5;
        public static final int ActionSheet_destructiveButtonTextColor = 6;

        public static final int ActionSheet_otherButtonBottomBackground = 7;
        public static final int ActionSheet_otherButtonMiddleBackground = 8;
        public static final int ActionSheet_otherButtonSpacing = 10;
        public static final int ActionSheet_otherButtonSingleBackground = 9;
        public static final int ActionSheet_otherButtonTextColor = 11;
        public static final int ActionSheet_otherButtonTitleBackground = 12;
        public static final int ActionSheet_otherButtonTopBackground = 13;
        public static final int ActionSheet_titleButtonTextColor = 14;
        public static final int ActionSheets_actionSheetStyle = 0;
    }
}
