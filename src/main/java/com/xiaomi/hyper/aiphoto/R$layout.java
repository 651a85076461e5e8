package com.xiaomi.hyper.aiphoto;

/**
 * Layout IDs for setContentView or LayoutInflater.inflate. For list items, pass the parent with
 * attachToRoot false. That keeps the root's layout params without adding the view twice. Field
 * names equal the layout file names, spelling included, so refer to them exactly as written.
 */
public abstract class R$layout {
    public static int activity_ai_about = 2131558428;
    public static int activity_ai_illegal_photo = 2131558429;
    public static int activity_ai_select_photo = 2131558430;
    public static int ai_action_bar_person = 2131558432;
    public static int ai_create_image_progress_img_item = 2131558435;
    public static int ai_creation_page = 2131558436;
    public static int ai_creation_record_empty = 2131558439;
    public static int ai_creation_record_footer = 2131558440;
    public static int ai_creation_record_item = 2131558441;
    public static int ai_creation_record_page = 2131558443;
    public static int ai_defalut_theme_item = 2131558444;
    public static int ai_dialog_edittext_layout = 2131558445;
    public static int ai_free_creation_page = 2131558447;
    public static int ai_free_theme_item = 2131558448;
    public static int ai_home_layout = 2131558451;
    public static int ai_image_manager_empty = 2131558454;
    public static int ai_image_manager_empty_old_version = 2131558455;
    public static int ai_image_pick_view = 2131558457;
    public static int ai_layout_multi_window_tip = 2131558458;
    public static int ai_normal_theme_item = 2131558459;
    public static int ai_person_album_item = 2131558460;
    public static int ai_persopn_album_layout = 2131558461;
    public static int ai_photo_image_view = 2131558462;
    public static int ai_photo_page = 2131558463;
    public static int ai_photo_page_activity = 2131558464;
    public static int ai_select_photo_guide_item = 2131558465;
    public static int ai_theme_choose_page = 2131558466;
    public static int ai_theme_square_footer = 2131558468;
    public static int ai_theme_square_page = 2131558469;
    public static int ai_theme_view = 2131558470;
    public static int ai_toast_layout = 2131558471;
    public static int fragment_ai_access = 2131558477;
    public static int fragment_ai_image_manager = 2131558478;
    public static int fragment_ai_select_photo = 2131558479;
    public static int fragment_pay_order_list = 2131558480;
    public static int fragment_select_photo_guide = 2131558481;
    public static int layout_ai_image_manager_header = 2131558485;
    public static int layout_ai_image_progress = 2131558486;
    public static int layout_ai_manager_photo_item = 2131558487;
    public static int layout_ai_select_photo_footer_tip = 2131558488;
    public static int layout_ai_select_photo_header = 2131558489;
    public static int layout_ai_select_photo_item = 2131558490;
    public static int layout_confirm_pay_dialog = 2131558491;
    public static int layout_order_item = 2131558494;
    public static int layout_pay_tip_dialog = 2131558495;
    public static int slide_indicator = 2131558661;
}
