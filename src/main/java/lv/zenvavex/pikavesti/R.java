package lv.zenvavex.pikavesti;

/** Resource ID klases stūrītis. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int app_title = 2131689504;
        public static int app_subtitle = 2131689503;
        public static int label_your_name = 2131689604;
        public static int label_new_chat = 2131689603;
        public static int label_group_name = 2131689602;
        public static int label_add_member = 2131689601;
        public static int err_name_taken = 2131689565;
        public static int err_name_lost = 2131689564;
        public static int group_label = 2131689594;
        public static int group_members_title = 2131689595;
        public static int err_group_needs_member = 2131689562;
        public static int btn_login = 2131689517;
        public static int btn_logging_in = 2131689516;
        public static int btn_create = 2131689513;
        public static int btn_cancel = 2131689509;
        public static int btn_copy = 2131689512;
        public static int btn_share = 2131689521;
        public static int btn_close = 2131689511;
        public static int btn_new_group = 2131689518;
        public static int btn_leave_group = 2131689515;
        public static int btn_delete = 2131689514;
        public static int btn_unlock = 2131689523;
        public static int btn_block = 2131689508;
        public static int btn_unblock = 2131689522;
        public static int btn_remove = 2131689520;
        public static int btn_change = 2131689510;
        public static int btn_quit = 2131689519;
        public static int dlg_leave_group_body = 2131689559;
        public static int dlg_delete_chat_title = 2131689558;
        public static int dlg_delete_chat_body = 2131689557;
        public static int lock_locked = 2131689605;
        public static int biometric_subtitle = 2131689507;
        public static int hint_message = 2131689596;
        public static int err_send_failed = 2131689566;
        public static int err_login_failed = 2131689563;
        public static int empty_conversations = 2131689561;
        public static int status_ready = 2131689694;
        public static int notif_title = 2131689675;
        public static int notif_body = 2131689674;
        public static int channel_messages = 2131689531;
        public static int preview_image = 2131689677;
        public static int preview_file = 2131689676;
        public static int preview_you = 2131689678;
        public static int err_send_image_failed = 2131689568;
        public static int err_send_file_failed = 2131689567;
        public static int file_unavailable = 2131689574;
        public static int file_default = 2131689572;
        public static int img_missing = 2131689598;
        public static int file_open_hint = 2131689573;
        public static int safety_title = 2131689685;
        public static int safety_calculating = 2131689682;
        public static int safety_compare = 2131689683;
        public static int safety_no_key = 2131689684;
        public static int identity_warning = 2131689597;
        public static int project_id = 2131689679;
        public static int gcm_defaultSenderId = 2131689586;
        public static int google_app_id = 2131689591;
        public static int google_storage_bucket = 2131689593;
        public static int google_api_key = 2131689590;
        public static int google_crash_reporting_api_key = 2131689592;
        public static int mailbox_base_url = 2131689695;
    }

    public static final class color {
        private color() {}
        public static int white = 2131099757;
        public static int black = 2131099682;
        public static int purple_200 = 2131099736;
        public static int purple_500 = 2131099737;
        public static int purple_700 = 2131099738;
        public static int teal_200 = 2131099751;
        public static int teal_700 = 2131099752;
    }

    public static final class drawable {
        private drawable() {}
        public static int latvian_bg = 2131230846;
        public static int latvian_ico_background = 2131230847;
        public static int ic_launcher_background = 2131230844;
        public static int ic_launcher_foreground = 2131230845;
    }

    public static final class style {
        private style() {}
        public static int Theme_Pikaviesti = 2131755278;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886082;
        public static int data_extraction_rules = 2131886081;
        public static int backup_rules = 2131886080;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int latvian_ico = 2131558403;
        public static int latvian_ico_round = 2131558405;
        public static int latvian_ico_foreground = 2131558404;
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }
}
