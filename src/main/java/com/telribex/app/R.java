package com.telribex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int cp_bg = 2131034159;
        public static int cp_black = 2131034160;
        public static int cp_ink = 2131034161;
        public static int cp_ink_deep = 2131034162;
        public static int cp_line = 2131034163;
        public static int cp_muted = 2131034164;
        public static int cp_ok = 2131034165;
        public static int cp_ok_soft = 2131034166;
        public static int cp_panel = 2131034167;
        public static int cp_red = 2131034168;
        public static int cp_red_dark = 2131034169;
        public static int cp_red_soft = 2131034170;
        public static int cp_warn = 2131034171;
        public static int cp_warn_soft = 2131034172;
        public static int ic_launcher_background = 2131034221;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int connect_sub = 2131755056;
        public static int connect_title = 2131755057;
        public static int dev_added = 2131755059;
        public static int dev_ball = 2131755060;
        public static int dev_ball_off = 2131755061;
        public static int dev_ball_on = 2131755062;
        public static int dev_cache = 2131755063;
        public static int dev_cache_busy = 2131755064;
        public static int dev_cache_done = 2131755065;
        public static int dev_cache_done_mb = 2131755066;
        public static int dev_language = 2131755067;
        public static int dev_location = 2131755068;
        public static int dev_name = 2131755069;
        public static int dev_note = 2131755070;
        public static int dev_open = 2131755071;
        public static int dev_options = 2131755072;
        public static int dev_os = 2131755073;
        public static int dev_remove = 2131755074;
        public static int dev_rename = 2131755075;
        public static int dev_status = 2131755076;
        public static int dev_timezone = 2131755077;
        public static int dev_title = 2131755078;
        public static int login_body = 2131755096;
        public static int login_button = 2131755097;
        public static int login_hint = 2131755098;
        public static int login_pass = 2131755099;
        public static int login_title = 2131755100;
        public static int login_user = 2131755101;
        public static int picker_add = 2131755207;
        public static int picker_hint = 2131755208;
        public static int picker_sub = 2131755209;
        public static int picker_title = 2131755210;
        public static int qr_body = 2131755211;
        public static int qr_button = 2131755212;
        public static int qr_title = 2131755213;
        public static int saved_label = 2131755214;
        public static int tab_login = 2131755222;
        public static int tab_qr = 2131755223;
        public static int tab_token = 2131755224;
        public static int token_body = 2131755225;
        public static int token_button = 2131755226;
        public static int token_hint = 2131755227;
        public static int token_title = 2131755228;

        private string() {}
    }

    public static final class id {
        public static int add = 2131230787;
        public static int btn_login = 2131230808;
        public static int btn_scan = 2131230809;
        public static int btn_token = 2131230810;
        public static int dev_ball = 2131230853;
        public static int dev_ball_hint = 2131230854;
        public static int dev_cache = 2131230855;
        public static int dev_err = 2131230856;
        public static int dev_head = 2131230857;
        public static int dev_open = 2131230858;
        public static int dev_remove = 2131230859;
        public static int dev_rename = 2131230860;
        public static int dot = 2131230868;
        public static int icon = 2131230921;
        public static int in_pass = 2131230927;
        public static int in_token = 2131230928;
        public static int in_user = 2131230929;
        public static int info = 2131230931;
        public static int list = 2131230946;
        public static int name = 2131231008;
        public static int pane_login = 2131231042;
        public static int pane_qr = 2131231043;
        public static int pane_token = 2131231044;
        public static int root = 2131231070;
        public static int row = 2131231072;
        public static int rows = 2131231074;
        public static int saved_list = 2131231077;
        public static int saved_wrap = 2131231078;
        public static int status = 2131231128;
        public static int subtitle = 2131231133;
        public static int tabs = 2131231135;
        public static int title = 2131231166;
        public static int wrap_pass = 2131231201;
        public static int wrap_token = 2131231202;
        public static int wrap_user = 2131231203;

        private id() {}
    }

    public static final class layout {
        public static int activity_connect = 2131427356;
        public static int activity_picker = 2131427357;
        public static int item_phone = 2131427376;
        public static int sheet_device = 2131427437;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class drawable {
        public static int bg_dashed = 2131165305;
        public static int bg_grabber = 2131165306;
        public static int bg_icon_tile = 2131165307;
        public static int bg_logo = 2131165308;
        public static int bg_row = 2131165309;
        public static int bg_tab_item = 2131165310;
        public static int bg_tabbar = 2131165311;
        public static int ic_add = 2131165325;
        public static int ic_chevron = 2131165333;
        public static int ic_info = 2131165336;
        public static int ic_key = 2131165337;
        public static int ic_launcher_fg = 2131165339;
        public static int ic_more = 2131165343;
        public static int ic_phone = 2131165348;
        public static int ic_phone_white = 2131165349;
        public static int ic_qr = 2131165350;

        private drawable() {}
    }

    public static final class style {
        public static int CpCard = 2131820834;
        public static int CpCardBody = 2131820835;
        public static int CpCardTitle = 2131820836;
        public static int CpField = 2131820837;
        public static int CpGhost = 2131820838;
        public static int CpHint = 2131820839;
        public static int CpPrimary = 2131820840;
        public static int CpSectionLabel = 2131820841;
        public static int CpTabText = 2131820842;
        public static int Theme_TelriBex = 2131821098;
        public static int Theme_TelriBex_Player = 2131821099;

        private style() {}
    }
}
