package com.xiaomi.hyper.aiphoto;

/**
 * These are dimension resource IDs, not sizes. Read them with getDimensionPixelSize or
 * getDimension to get the density-scaled pixel value. Passing the ID straight to a layout
 * parameter sets a huge, wrong size.
 */
public abstract class R$dimen {
    public static int ai_access_small_pic_height = 2131165269;
    public static int ai_access_small_pic_tip_height = 2131165270;
    public static int ai_access_small_pic_width = 2131165271;
    public static int ai_access_small_small_tip_bottom = 2131165272;
    public static int ai_access_tip_pic_margin = 2131165273;
    public static int ai_guide_item_image_wh = 2131165275;
    public static int ai_guide_item_margin_start = 2131165276;
    public static int ai_guide_sub_title_margin_start = 2131165277;
    public static int ai_guide_tip_title_margin_start = 2131165278;
    public static int ai_select_item_img_wh = 2131165283;
    public static int cleaner_item_description_text = 2131165296;
    public static int cleaner_item_title_text = 2131165297;
    public static int record_card_height = 2131166043;
    public static int record_card_width = 2131166045;
    public static int record_list_padding = 2131166047;
    public static int record_list_title_padding_start = 2131166049;
    public static int theme_list_padding = 2131166057;
    public static int theme_pick_list_margin = 2131166058;
    public static int theme_pick_list_title_margin = 2131166059;
}
