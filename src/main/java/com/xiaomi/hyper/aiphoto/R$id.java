package com.xiaomi.hyper.aiphoto;

/**
 * View IDs for findViewById. The lookup returns null when the inflated layout does not declare the
 * ID, so an ID here is valid only against layouts that contain it. Because the fields are not
 * final, click handlers cannot switch on them and must use if-else chains. Any ID here can also be
 * a key for View.setTag(int, Object), which rejects keys that are not resource IDs.
 */
public abstract class R$id {
    public static int about_customer_service = 2131361802;
    public static int about_icp_number = 2131361804;
    public static int about_version = 2131361806;
    public static int action = 2131361841;
    public static int action_icon = 2131361868;
    public static int ai_creation_loading_text = 2131361882;
    public static int ai_creation_page_loading = 2131361883;
    public static int ai_failed_icon = 2131361887;
    public static int ai_photo_page_fragment = 2131361889;
    public static int ai_photo_page_icon = 2131361890;
    public static int ai_photo_save = 2131361891;
    public static int ai_photo_view = 2131361892;
    public static int ai_retry_icon = 2131361893;
    public static int album_cover = 2131361894;
    public static int album_name = 2131361895;
    public static int back = 2131361921;
    public static int back_image = 2131361922;
    public static int big_pic = 2131361928;
    public static int black_holder = 2131361929;
    public static int blur_bg = 2131361931;
    public static int border = 2131361933;
    public static int btn_bg = 2131361940;
    public static int btn_container = 2131361941;
    public static int container = 2131361977;
    public static int content_container = 2131361981;
    /**
     * The trailing digit is part of the name, not an index into a list.
     */
    public static int content_layout0 = 2131361985;
    public static int count_down_container = 2131361995;
    public static int create = 2131361996;
    public static int create_ai_image = 2131361997;
    /**
     * Loops over create_image_0 to create_image_3 should list the four fields explicitly.
     * Computing create_image_0 + i works only while the four values stay consecutive, as they are
     * now (2131361998 to 2131362001).
     */
    public static int create_image_0 = 2131361998;
    public static int create_image_1 = 2131361999;
    public static int create_image_2 = 2131362000;
    public static int create_image_3 = 2131362001;
    public static int default_icon = 2131362017;
    public static int default_image = 2131362018;
    public static int delete_image = 2131362019;
    public static int edit_text = 2131362054;
    public static int empty = 2131362057;
    public static int empty_content = 2131362058;
    public static int empty_view = 2131362059;
    public static int error_container = 2131362062;
    public static int error_guide_title = 2131362063;
    public static int fail_reason = 2131362069;
    public static int free_tip = 2131362078;
    public static int generate_bar = 2131362081;
    public static int generation_icon = 2131362082;
    public static int generation_loading = 2131362083;
    public static int generation_text = 2131362084;
    public static int go_try = 2131362088;
    public static int grid = 2131362092;
    public static int guide_description = 2131362097;
    public static int guide_image = 2131362098;
    public static int guide_sub_title = 2131362099;
    public static int guide_title = 2131362101;
    public static int has_image_tip = 2131362103;
    public static int image = 2131362123;
    /**
     * The same holds for image0 to image3: reference each field by name rather than by offset from
     * image0.
     */
    public static int image0 = 2131362124;
    public static int image1 = 2131362125;
    public static int image2 = 2131362126;
    public static int image3 = 2131362127;
    public static int image_avatar = 2131362128;
    public static int image_container = 2131362130;
    public static int image_name = 2131362131;
    public static int image_progress_tip = 2131362132;
    public static int image_progress_title = 2131362133;
    public static int indicator = 2131362137;
    public static int intercept_cover = 2131362143;
    public static int item_container = 2131362148;
    public static int line1 = 2131362161;
    public static int line2 = 2131362162;
    public static int line3 = 2131362163;
    public static int line4 = 2131362164;
    public static int line5 = 2131362165;
    public static int loading_anim = 2131362169;
    public static int loading_container = 2131362170;
    public static int message_container = 2131362186;
    public static int msg_box_one = 2131362234;
    public static int msg_box_three = 2131362235;
    public static int msg_box_three_1 = 2131362236;
    public static int msg_box_three_2 = 2131362237;
    public static int msg_box_three_3 = 2131362238;
    public static int msg_box_two = 2131362239;
    public static int msg_box_two_0 = 2131362240;
    public static int msg_box_two_1 = 2131362241;
    public static int nested_header_layout = 2131362256;
    public static int next_step = 2131362260;
    public static int normal_select_container = 2131362264;
    public static int order_price = 2131362278;
    public static int order_state = 2131362279;
    public static int order_time = 2131362280;
    public static int person_image = 2131362291;
    public static int person_subtitle = 2131362293;
    public static int person_title = 2131362294;
    public static int photo = 2131362295;
    public static int photo_generation = 2131362296;
    public static int photo_generation_finish = 2131362297;
    public static int photo_image_view = 2131362298;
    public static int price_tip = 2131362311;
    public static int progress_bar = 2131362312;
    public static int progress_mask = 2131362315;
    public static int random_text_btn = 2131362320;
    public static int record_title = 2131362323;
    public static int recreate_image = 2131362324;
    public static int recreate_tip = 2131362325;
    public static int recyclerViewList = 2131362328;
    public static int recycler_view = 2131362329;
    public static int remove_photo = 2131362331;
    public static int retry = 2131362334;
    public static int right_container = 2131362337;
    public static int right_guide_title = 2131362338;
    public static int scrolling_layout = 2131362351;
    public static int select_bg = 2131362375;
    public static int select_by_manual = 2131362376;
    public static int select_photo = 2131362378;
    public static int select_photo_count = 2131362379;
    public static int slideView = 2131362395;
    public static int spring_back_layout = 2131362412;
    public static int state_dialog_input_area = 2131362423;
    public static int status_bar_holder = 2131362427;
    public static int subtitle = 2131362433;
    public static int text = 2131362455;
    public static int theme_container = 2131362462;
    public static int theme_icon = 2131362463;
    public static int theme_image = 2131362464;
    /**
     * theme_image_0 to theme_image_2 are three separate IDs; address each one by name.
     */
    public static int theme_image_0 = 2131362465;
    public static int theme_image_1 = 2131362466;
    public static int theme_image_2 = 2131362467;
    public static int theme_preview = 2131362469;
    public static int theme_title = 2131362470;
    public static int time_count = 2131362474;
    public static int tip_1 = 2131362477;
    public static int tip_2 = 2131362478;
    public static int tip_3 = 2131362479;
    public static int title = 2131362482;
    public static int video_editor_itemIndex = 2131362516;
    public static int video_editor_viewHolder = 2131362517;
    public static int wait_msg = 2131362526;
}
