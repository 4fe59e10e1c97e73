package kr.co.lorvivex.counter;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int error = 2131034212;
        public static int gold = 2131034217;
        public static int gold_deep = 2131034218;
        public static int gold_wash = 2131034219;
        public static int ink = 2131034222;
        public static int ink_line = 2131034223;
        public static int ink_soft = 2131034224;
        public static int ink_text_mute = 2131034225;
        public static int ink_text_soft = 2131034226;
        public static int offline = 2131034880;
        public static int ok = 2131034881;
        public static int paper = 2131034882;
        public static int paper_dim = 2131034883;
        public static int paper_line = 2131034884;
        public static int paper_mute = 2131034885;
        public static int setup_bg = 2131034900;
        public static int setup_footer = 2131034901;
    }

    public static final class dimen {
        private dimen() {}

        public static int setup_card_width = 2131100436;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_logout = 2131165305;
        public static int bg_message = 2131165306;
        public static int bg_message_button = 2131165307;
        public static int bg_panel = 2131165308;
        public static int bg_setup_button = 2131165309;
        public static int bg_setup_card = 2131165310;
        public static int bg_setup_error = 2131165311;
        public static int bg_setup_footer = 2131165312;
        public static int bg_setup_header = 2131165313;
        public static int bg_setup_input = 2131165314;
        public static int ic_brand_mark = 2131165350;
        public static int ic_launcher_foreground = 2131165360;
    }

    public static final class id {
        private id() {}

        public static int connect = 2131230830;
        public static int error = 2131230880;
        public static int logo = 2131230939;
        public static int logout = 2131230940;
        public static int messageBanner = 2131230967;
        public static int messageOk = 2131230968;
        public static int messageText = 2131230969;
        public static int password = 2131231041;
        public static int progress = 2131231051;
        public static int recentList = 2131231056;
        public static int resultIcon = 2131231059;
        public static int resultPanel = 2131231060;
        public static int resultSub = 2131231061;
        public static int resultTitle = 2131231062;
        public static int server = 2131231093;
        public static int serverGroup = 2131231094;
        public static int statusPending = 2131231123;
        public static int statusPermission = 2131231124;
        public static int statusScanner = 2131231125;
        public static int statusServer = 2131231126;
        public static int statusVersion = 2131231127;
        public static int todayCount = 2131231166;
        public static int toggleServer = 2131231168;
        public static int username = 2131231185;
        public static int vendorName = 2131231186;
        public static int version = 2131231187;
    }

    public static final class layout {
        private layout() {}

        public static int activity_counter = 2131427356;
        public static int activity_setup = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}

        public static int scan_error = 2131689473;
        public static int scan_ok = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;
    }

    public static final class style {
        private style() {}

        public static int SetupInput = 2131820885;
        public static int SetupLabel = 2131820886;
        public static int Theme_LorvivexCounter = 2131821091;
        public static int Theme_LorvivexCounter_Setup = 2131821092;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths = 2131951616;
    }
}
