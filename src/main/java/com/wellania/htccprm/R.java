package com.wellania.htccprm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int color242424 = 2131034151;
        public static int colorAccent = 2131034152;
        public static int colorPrimary = 2131034153;
        public static int colorPrimaryDark = 2131034154;
        public static int customdark = 2131034155;
        public static int customorange = 2131034156;
    }

    public static final class drawable {
        private drawable() {}

        public static int loading_animation = 2131165282;
    }

    public static final class id {
        private id() {}

        public static int base_layout = 2131230745;
        public static int drawer_layout = 2131230773;
        public static int icon = 2131230794;
        public static int iv_img_splash = 2131230805;
        public static int iv_progress = 2131230806;
        public static int iv_progress_bar_back = 2131230807;
        public static int iv_progress_bar_front = 2131230808;
        public static int layout_progress = 2131230812;
        public static int layout_progress_down = 2131230813;
        public static int main_layout = 2131230822;
        public static int title = 2131230908;
        public static int tv_progress_count = 2131230918;
        public static int tv_progress_msg = 2131230919;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131361819;
        public static int chooser_dialog = 2131361820;
        public static int custom_dialog_progress = 2131361821;
        public static int view_splash = 2131361868;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int icon = 2131492864;
        public static int loading01 = 2131492865;
        public static int loading02 = 2131492866;
        public static int loading03 = 2131492867;
        public static int loading04 = 2131492868;
        public static int loading05 = 2131492869;
        public static int loading06 = 2131492870;
        public static int loading07 = 2131492871;
        public static int loading08 = 2131492872;
        public static int loading09 = 2131492873;
        public static int loading10 = 2131492874;
        public static int loading11 = 2131492875;
        public static int loading12 = 2131492876;
        public static int loading13 = 2131492877;
        public static int loading14 = 2131492878;
        public static int loading15 = 2131492879;
        public static int loading16 = 2131492880;
        public static int rectangle_back = 2131492881;
        public static int rectangle_front = 2131492882;
        public static int screen = 2131492883;
    }

    public static final class raw {
        private raw() {}

        public static int bizcommon = 2131558400;
        public static int common = 2131558401;
        public static int main_launcher = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623974;
        public static int msg_alert_error_auth = 2131624042;
        public static int msg_alert_error_auth_fail = 2131624043;
        public static int msg_alert_error_auth_nouserid = 2131624044;
        public static int msg_alert_error_back = 2131624045;
        public static int msg_alert_error_finish = 2131624046;
        public static int msg_alert_error_network = 2131624047;
        public static int msg_alert_error_network_response = 2131624048;
        public static int msg_alert_install = 2131624049;
        public static int msg_alert_permission = 2131624050;
        public static int msg_dialog_check_exit = 2131624051;
        public static int msg_dialog_check_install = 2131624052;
        public static int msg_dialog_check_logout = 2131624053;
        public static int msg_progress_auth = 2131624054;
        public static int msg_progress_page = 2131624055;
        public static int msg_title_auth = 2131624056;
        public static int msg_title_install = 2131624057;
        public static int msg_title_network = 2131624058;
        public static int msg_wait = 2131624059;
        public static int notification = 2131624082;
        public static int text_cancel = 2131624121;
        public static int text_confirm = 2131624122;
        public static int text_exit = 2131624123;
        public static int text_no = 2131624124;
        public static int text_permission = 2131624125;
        public static int text_yes = 2131624126;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int Dialog_Transparent_Calendar = 2131689632;
    }
}
