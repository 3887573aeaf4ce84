package com.evdedex;

public final class R {

    private R() {}

    public static final class anim {
        public static int fade_in = 0x7f01001c;
        public static int fade_out = 0x7f01001d;

        private anim() {}
    }

    public static final class color {
        public static int glass_dark = 0x7f05006a;
        public static int glass_light = 0x7f05006b;
        public static int white = 0x7f0502f5;

        private color() {}
    }

    public static final class drawable {
        public static int app_logo = 0x7f070077;
        public static int bg_chat = 0x7f07007a;
        public static int bg_chat_bubble_white = 0x7f07007b;
        public static int bg_flat_blue_button = 0x7f07007c;
        public static int bg_flat_panel = 0x7f07007d;
        public static int bg_help_floating_button = 0x7f07007e;
        public static int bg_link_preview = 0x7f07007f;
        public static int bg_pill_button = 0x7f070080;
        public static int bg_pin_box = 0x7f070081;
        public static int bg_search_bubble_white = 0x7f070082;
        public static int bg_search_tray = 0x7f070083;
        public static int bg_sidebar_tray = 0x7f070084;
        public static int glass_button = 0x7f0700a5;
        public static int glass_sidebar_circle = 0x7f0700a6;
        public static int ic_backup_vec = 0x7f0700aa;
        public static int ic_chat_info_vec = 0x7f0700ab;
        public static int ic_chat_vec = 0x7f0700ac;
        public static int ic_contacts_vec = 0x7f0700af;
        public static int ic_cred_vec = 0x7f0700b0;
        public static int ic_delete = 0x7f0700b1;
        public static int ic_delete_vec = 0x7f0700b2;
        public static int ic_doc_vec = 0x7f0700b3;
        public static int ic_edit_vec = 0x7f0700b4;
        public static int ic_emoji_vec = 0x7f0700b5;
        public static int ic_forward_vec = 0x7f0700b6;
        public static int ic_group_add_vec = 0x7f0700b7;
        public static int ic_group_chat_vec = 0x7f0700b8;
        public static int ic_group_default_avatar = 0x7f0700b9;
        public static int ic_group_invite_vec = 0x7f0700ba;
        public static int ic_group_vec = 0x7f0700bb;
        public static int ic_help_button_vec = 0x7f0700bc;
        public static int ic_help_vec = 0x7f0700bd;
        public static int ic_image_vec = 0x7f0700be;
        public static int ic_lock_solid_vec = 0x7f0700c0;
        public static int ic_miscellaneous_vec = 0x7f0700c4;
        public static int ic_muse_audio_vec = 0x7f0700c9;
        public static int ic_muse_video_vec = 0x7f0700ca;
        public static int ic_muses_vec = 0x7f0700cb;
        public static int ic_mute_vec = 0x7f0700cc;
        public static int ic_my_position_bubble_vec = 0x7f0700cd;
        public static int ic_my_position_vec = 0x7f0700ce;
        public static int ic_notif_vec = 0x7f0700cf;
        public static int ic_pass_vec = 0x7f0700d0;
        public static int ic_poke_vec = 0x7f0700d1;
        public static int ic_profile_vec = 0x7f0700d2;
        public static int ic_reply_vec = 0x7f0700d3;
        public static int ic_reset_vec = 0x7f0700d4;
        public static int ic_restore_vec = 0x7f0700d5;
        public static int ic_sandwich = 0x7f0700d6;
        public static int ic_search_msg_blue_vec = 0x7f0700d8;
        public static int ic_search_msg_vec = 0x7f0700d9;
        public static int ic_settings_vec = 0x7f0700da;
        public static int ic_share_peer_vec = 0x7f0700db;
        public static int ic_shield_check_solid_vec = 0x7f0700dc;
        public static int ic_shield_vec = 0x7f0700dd;
        public static int ic_small_logo = 0x7f0700de;
        public static int ic_star_red = 0x7f0700df;
        public static int ic_sticky_chat_vec = 0x7f0700e0;
        public static int ic_sticky_pin_vec = 0x7f0700e1;
        public static int ic_unmute_vec = 0x7f0700e2;
        public static int ic_version_vec = 0x7f0700e3;
        public static int ic_video_call_vec = 0x7f0700e4;
        public static int ic_voice_call_vec = 0x7f0700e5;
        public static int ic_wifi_vec = 0x7f0700e6;
        public static int logo_comp = 0x7f0700e7;
        public static int pin_icon = 0x7f07012f;
        public static int poke_cm = 0x7f070130;
        public static int swipe_left_right_cm = 0x7f070131;

        private drawable() {}
    }

    public static final class id {
        public static int activity_panel_container = 0x7f080046;
        public static int activity_panel_wrapper = 0x7f080047;
        public static int bg_view = 0x7f080060;
        public static int bottom_controls_area = 0x7f080063;
        public static int btn_backup = 0x7f08006d;
        public static int btn_cancel_selection = 0x7f08006e;
        public static int btn_change_avatar = 0x7f08006f;
        public static int btn_change_bg = 0x7f080070;
        public static int btn_change_notif = 0x7f080071;
        public static int btn_change_password = 0x7f080072;
        public static int btn_chat_add = 0x7f080073;
        public static int btn_clear_chat_input = 0x7f080074;
        public static int btn_clear_search_chats = 0x7f080075;
        public static int btn_clear_search_contacts = 0x7f080076;
        public static int btn_clear_search_groups = 0x7f080077;
        public static int btn_clear_search_muses = 0x7f080078;
        public static int btn_close_reply_preview = 0x7f080079;
        public static int btn_connect = 0x7f08007a;
        public static int btn_delete_selected_contacts = 0x7f08007b;
        public static int btn_floating_go_bottom = 0x7f08007c;
        public static int btn_floating_go_top = 0x7f08007d;
        public static int btn_forget_pin = 0x7f08007e;
        public static int btn_forward_selection_cancel = 0x7f08007f;
        public static int btn_forward_selection_next = 0x7f080080;
        public static int btn_header_video_call = 0x7f080081;
        public static int btn_header_voice_call = 0x7f080082;
        public static int btn_reset_device = 0x7f080083;
        public static int btn_restore = 0x7f080084;
        public static int btn_save_crop = 0x7f080085;
        public static int btn_search_peer = 0x7f080086;
        public static int btn_send_text = 0x7f080087;
        public static int btn_show_credential = 0x7f080088;
        public static int btn_sidebar_add_action = 0x7f080089;
        public static int btn_version_info_misc = 0x7f08008a;
        public static int cb_forward_select = 0x7f080090;
        public static int cb_select_contact = 0x7f080091;
        public static int chat_bg_view = 0x7f08009a;
        public static int chat_bubble_container = 0x7f08009b;
        public static int chat_header = 0x7f08009c;
        public static int chat_overlay_view = 0x7f08009d;
        public static int dark_overlay = 0x7f0800b9;
        public static int et_chat_input = 0x7f0800e3;
        public static int et_search_chats = 0x7f0800e4;
        public static int et_search_contacts = 0x7f0800e5;
        public static int et_search_groups = 0x7f0800e6;
        public static int et_search_muses = 0x7f0800e7;
        public static int et_search_peer = 0x7f0800e8;
        public static int hsv_sidebar_menu = 0x7f08010b;
        public static int ic_appearance = 0x7f08010c;
        public static int input_area = 0x7f080118;
        public static int iv_app_logo = 0x7f08011d;
        public static int iv_avatar = 0x7f08011e;
        public static int iv_bubble_progress_circle = 0x7f08011f;
        public static int iv_bubble_sticky_pin = 0x7f080120;
        public static int iv_chat_status_badge = 0x7f080121;
        public static int iv_chat_target_badge = 0x7f080122;
        public static int iv_chat_target_profile = 0x7f080123;
        public static int iv_crop_overlay = 0x7f080124;
        public static int iv_crop_preview = 0x7f080125;
        public static int iv_group_sender_avatar = 0x7f080126;
        public static int iv_header_encryption_indicator = 0x7f080127;
        public static int iv_header_mute_badge = 0x7f080128;
        public static int iv_header_sticky_chat = 0x7f080129;
        public static int iv_link_preview = 0x7f08012a;
        public static int iv_msg_media = 0x7f08012b;
        public static int iv_mute_badge = 0x7f08012c;
        public static int iv_my_profile_chat = 0x7f08012d;
        public static int iv_profile_placeholder = 0x7f08012e;
        public static int iv_sticky_pin_list = 0x7f08012f;
        public static int iv_unread_badge = 0x7f080130;
        public static int keypad_grid = 0x7f080133;
        public static int layout_avatar_header = 0x7f080136;
        public static int layout_bottom_wrapper = 0x7f080137;
        public static int layout_bubble_content = 0x7f080138;
        public static int layout_bubble_meta = 0x7f080139;
        public static int layout_bubble_progress = 0x7f08013a;
        public static int layout_bubble_row = 0x7f08013b;
        public static int layout_calls_header = 0x7f08013c;
        public static int layout_daily_header = 0x7f08013d;
        public static int layout_delete_controls = 0x7f08013e;
        public static int layout_forward_selection_bar = 0x7f08013f;
        public static int layout_group_sender_info = 0x7f080140;
        public static int layout_info_header = 0x7f080141;
        public static int layout_msg_content_wrap = 0x7f080142;
        public static int layout_pin_boxes = 0x7f080143;
        public static int layout_reply_preview_bar = 0x7f080144;
        public static int layout_reply_quote = 0x7f080145;
        public static int layout_search_tray_chats = 0x7f080146;
        public static int layout_search_tray_contacts = 0x7f080147;
        public static int layout_search_tray_groups = 0x7f080148;
        public static int layout_search_tray_muses = 0x7f080149;
        public static int layout_sidebar_buttons_container = 0x7f08014a;
        public static int link_preview_container = 0x7f080152;
        public static int lv_chat_history = 0x7f080155;
        public static int lv_chats = 0x7f080156;
        public static int lv_contacts = 0x7f080157;
        public static int lv_groups = 0x7f080158;
        public static int lv_muse_updates = 0x7f080159;
        public static int main_content_area = 0x7f08015b;
        public static int media_frame = 0x7f080175;
        public static int miscellaneous_container = 0x7f080179;
        public static int panel_auth = 0x7f0801b2;
        public static int panel_keypad_container = 0x7f0801b3;
        public static int pb_status_download = 0x7f0801bc;
        public static int pin_box_1 = 0x7f0801c0;
        public static int pin_box_2 = 0x7f0801c1;
        public static int pin_box_3 = 0x7f0801c2;
        public static int pin_box_4 = 0x7f0801c3;
        public static int pin_box_5 = 0x7f0801c4;
        public static int pin_box_6 = 0x7f0801c5;
        public static int reply_accent_bar = 0x7f0801ce;
        public static int reply_quote_bar = 0x7f0801cf;
        public static int settings_container = 0x7f0801fc;
        public static int side_call_history = 0x7f080203;
        public static int side_chat = 0x7f080204;
        public static int side_contacts = 0x7f080205;
        public static int side_group = 0x7f080206;
        public static int side_miscellaneous = 0x7f080207;
        public static int side_new = 0x7f080208;
        public static int side_selection_indicator = 0x7f080209;
        public static int side_setting = 0x7f08020a;
        public static int sidebar_tray = 0x7f08020b;
        public static int switch_appearance = 0x7f08022c;
        public static int tv_app_name_label = 0x7f08025b;
        public static int tv_badge_new = 0x7f08025c;
        public static int tv_bubble_progress_text = 0x7f08025d;
        public static int tv_chat_action_tag = 0x7f08025e;
        public static int tv_chat_group_desc = 0x7f08025f;
        public static int tv_chat_last_seen = 0x7f080260;
        public static int tv_chat_target_name = 0x7f080261;
        public static int tv_contact_name = 0x7f080262;
        public static int tv_contact_phone = 0x7f080263;
        public static int tv_daily_header_text = 0x7f080264;
        public static int tv_expired_status = 0x7f080265;
        public static int tv_floating_title = 0x7f080266;
        public static int tv_forward_selection_count = 0x7f080267;
        public static int tv_gif_tag = 0x7f080268;
        public static int tv_group_sender_name = 0x7f080269;
        public static int tv_link_preview_label = 0x7f08026a;
        public static int tv_msg_content = 0x7f08026b;
        public static int tv_msg_time = 0x7f08026c;
        public static int tv_reply_message_preview = 0x7f08026d;
        public static int tv_reply_quote_body = 0x7f08026e;
        public static int tv_reply_quote_title = 0x7f08026f;
        public static int tv_reply_sender_title = 0x7f080270;
        public static int tv_welcome_label = 0x7f080271;

        private id() {}
    }

    public static final class layout {
        public static int activity_chat = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int dialog_cropper = 0x7f0b0030;
        public static int include_link_preview = 0x7f0b0031;
        public static int item_chat_mine = 0x7f0b0032;
        public static int item_chat_peer = 0x7f0b0033;
        public static int item_contact = 0x7f0b0034;
        public static int layout_chats = 0x7f0b0035;
        public static int layout_contacts = 0x7f0b0036;
        public static int layout_groups = 0x7f0b0037;
        public static int layout_miscellaneous = 0x7f0b0038;
        public static int layout_muse = 0x7f0b0039;
        public static int layout_new_chat = 0x7f0b003a;
        public static int layout_settings = 0x7f0b003b;

        private layout() {}
    }

    public static final class raw {
        public static int default_chat = 0x7f0e0000;
        public static int default_group = 0x7f0e0001;
        public static int default_group_invitation = 0x7f0e0002;
        public static int default_peer_request = 0x7f0e0003;
        public static int default_sent = 0x7f0e0004;
        public static int default_video = 0x7f0e0005;
        public static int default_voice = 0x7f0e0006;
        public static int incoming_active_sound = 0x7f0e0008;
        public static int isrg_root_x1 = 0x7f0e0009;
        public static int poke_cm = 0x7f0e000a;

        private raw() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0f0044;
        public static int google_api_key = 0x7f0f0045;
        public static int google_app_id = 0x7f0f0046;
        public static int google_crash_reporting_api_key = 0x7f0f0047;
        public static int google_storage_bucket = 0x7f0f0048;
        public static int project_id = 0x7f0f00b4;

        private string() {}
    }

    public static final class style {
        public static int DialogFadeAnimation = 0x7f10011c;
        public static int Theme_EvdeDex_NoActionBar = 0x7f100219;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {}
    }
}
