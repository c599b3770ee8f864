package cn.mellevex.mobile;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
        public static int accent_dim = 0x7f05001b;
        public static int bg = 0x7f050024;
        public static int bg_deep = 0x7f050025;
        public static int bubble_in = 0x7f05002c;
        public static int bubble_out = 0x7f05002d;
        public static int bubble_out_edge = 0x7f05002e;
        public static int danger = 0x7f050031;
        public static int ic_launcher_background = 0x7f05003c;
        public static int line = 0x7f05003d;
        public static int line_soft = 0x7f05003e;
        public static int offline = 0x7f05004d;
        public static int online = 0x7f05004e;
        public static int scrim = 0x7f050059;
        public static int surface = 0x7f05005e;
        public static int surface_2 = 0x7f05005f;
        public static int text = 0x7f050066;
        public static int text_2 = 0x7f050067;
        public static int text_3 = 0x7f050068;
        public static int text_4 = 0x7f050069;
        public static int warn = 0x7f05006c;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_badge = 0x7f07004f;
        public static int bg_bubble_in = 0x7f070050;
        public static int bg_bubble_out = 0x7f070051;
        public static int bg_card = 0x7f070052;
        public static int bg_chat_input = 0x7f070053;
        public static int bg_chip = 0x7f070054;
        public static int bg_dialog = 0x7f070055;
        public static int bg_field = 0x7f070056;
        public static int bg_icon_btn = 0x7f070057;
        public static int bg_primary_btn = 0x7f070058;
        public static int bg_scan_bottom = 0x7f070059;
        public static int bg_scan_frame = 0x7f07005a;
        public static int bg_scan_top = 0x7f07005b;
        public static int bg_send = 0x7f07005c;
        public static int dot_offline = 0x7f070065;
        public static int dot_online = 0x7f070066;
        public static int ic_back = 0x7f070067;
        public static int ic_launcher_foreground = 0x7f070068;
        public static int ic_logo_face = 0x7f070069;
        public static int ic_search = 0x7f07006a;
        public static int ic_send = 0x7f07006b;
    }

    public static final class id {
        private id() {}
        public static int bottomBar = 0x7f080041;
        public static int btnAccept = 0x7f080042;
        public static int btnAction = 0x7f080043;
        public static int btnBack = 0x7f080044;
        public static int btnDecline = 0x7f080045;
        public static int btnDoSearch = 0x7f080046;
        public static int btnLogin = 0x7f080047;
        public static int btnManual = 0x7f080048;
        public static int btnMenu = 0x7f080049;
        public static int btnRetry = 0x7f08004a;
        public static int btnSearch = 0x7f08004b;
        public static int btnSend = 0x7f08004c;
        public static int bubbleLine = 0x7f08004d;
        public static int edMsg = 0x7f08005d;
        public static int edPass = 0x7f08005e;
        public static int edQuery = 0x7f08005f;
        public static int edUser = 0x7f080060;
        public static int ovIcon = 0x7f080087;
        public static int ovState = 0x7f080088;
        public static int ovSub = 0x7f080089;
        public static int ovTitle = 0x7f08008a;
        public static int pvScan = 0x7f080090;
        public static int rootScan = 0x7f080094;
        public static int rvFriends = 0x7f080095;
        public static int rvMessages = 0x7f080096;
        public static int rvResults = 0x7f080097;
        public static int swipe = 0x7f0800b3;
        public static int topBar = 0x7f0800cb;
        public static int tvAvatar = 0x7f0800cd;
        public static int tvBadge = 0x7f0800ce;
        public static int tvEmpty = 0x7f0800cf;
        public static int tvErr = 0x7f0800d0;
        public static int tvFoot = 0x7f0800d1;
        public static int tvMsg = 0x7f0800d2;
        public static int tvName = 0x7f0800d3;
        public static int tvSearchEmpty = 0x7f0800d4;
        public static int tvSection = 0x7f0800d5;
        public static int tvStatus = 0x7f0800d6;
        public static int tvSub = 0x7f0800d7;
        public static int tvTime = 0x7f0800d8;
        public static int tvTip = 0x7f0800d9;
        public static int vDot = 0x7f0800de;
    }

    public static final class layout {
        private layout() {}
        public static int activity_chat = 0x7f0b001c;
        public static int activity_friends = 0x7f0b001d;
        public static int activity_login = 0x7f0b001e;
        public static int activity_scan = 0x7f0b001f;
        public static int dialog_search = 0x7f0b0021;
        public static int item_friend = 0x7f0b0022;
        public static int item_message = 0x7f0b0023;
        public static int item_request = 0x7f0b0024;
        public static int item_search_result = 0x7f0b0025;
        public static int item_section = 0x7f0b0026;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int action_accept = 0x7f0d001b;
        public static int action_decline = 0x7f0d001c;
        public static int action_logout = 0x7f0d001d;
        public static int action_refresh = 0x7f0d001e;
        public static int action_remove = 0x7f0d001f;
        public static int action_scan_pc = 0x7f0d0020;
        public static int action_search = 0x7f0d0021;
        public static int app_name = 0x7f0d0023;
        public static int app_sub = 0x7f0d0024;
        public static int btn_back = 0x7f0d0025;
        public static int cancel = 0x7f0d0026;
        public static int chat_call = 0x7f0d0027;
        public static int chat_call_missed = 0x7f0d0028;
        public static int chat_empty = 0x7f0d0029;
        public static int chat_hint = 0x7f0d002a;
        public static int chat_loading = 0x7f0d002b;
        public static int chat_offline = 0x7f0d002c;
        public static int chat_send = 0x7f0d002d;
        public static int chat_voice = 0x7f0d002e;
        public static int confirm = 0x7f0d002f;
        public static int friends_empty = 0x7f0d0030;
        public static int friends_loading = 0x7f0d0031;
        public static int friends_title = 0x7f0d0032;
        public static int group_offline = 0x7f0d0033;
        public static int group_online = 0x7f0d0034;
        public static int group_playing = 0x7f0d0035;
        public static int login_empty = 0x7f0d0036;
        public static int login_expired = 0x7f0d0037;
        public static int login_footing = 0x7f0d0038;
        public static int login_hint_pass = 0x7f0d0039;
        public static int login_hint_user = 0x7f0d003a;
        public static int login_submit = 0x7f0d003b;
        public static int login_tip = 0x7f0d003c;
        public static int logout_confirm = 0x7f0d003d;
        public static int net_error = 0x7f0d003e;
        public static int relation_friend = 0x7f0d003f;
        public static int relation_incoming = 0x7f0d0040;
        public static int relation_none = 0x7f0d0041;
        public static int relation_outgoing = 0x7f0d0042;
        public static int remove_confirm = 0x7f0d0043;
        public static int requests_title = 0x7f0d0044;
        public static int scan_busy_check = 0x7f0d0045;
        public static int scan_busy_deny = 0x7f0d0046;
        public static int scan_busy_login = 0x7f0d0047;
        public static int scan_camera_denied = 0x7f0d0048;
        public static int scan_camera_error = 0x7f0d0049;
        public static int scan_confirm_body = 0x7f0d004a;
        public static int scan_confirm_ok = 0x7f0d004b;
        public static int scan_confirm_title = 0x7f0d004c;
        public static int scan_denied = 0x7f0d004d;
        public static int scan_denied_sub = 0x7f0d004e;
        public static int scan_fail = 0x7f0d004f;
        public static int scan_manual = 0x7f0d0050;
        public static int scan_manual_hint = 0x7f0d0051;
        public static int scan_not_mine = 0x7f0d0052;
        public static int scan_ok = 0x7f0d0053;
        public static int scan_retry = 0x7f0d0054;
        public static int scan_tip = 0x7f0d0055;
        public static int scan_title = 0x7f0d0056;
        public static int search_empty = 0x7f0d0057;
        public static int search_go = 0x7f0d0058;
        public static int search_hint = 0x7f0d0059;
    }

    public static final class style {
        private style() {}
        public static int Dialog_MelleVex = 0x7f0e00a1;
        public static int Field = 0x7f0e00a2;
        public static int PrimaryButton = 0x7f0e00ad;
        public static int Theme_MelleVex = 0x7f0e010d;
        public static int Theme_MelleVex_Scan = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100000;
    }
}
