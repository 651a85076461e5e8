package com.xiaomi.hyper.aiphoto;

/**
 * Drawable resource IDs, for setImageResource, setBackgroundResource or getDrawable. Each value
 * must match the compiled resource table, or the lookup throws Resources.NotFoundException.
 */
public abstract class R$drawable {
    public static int ai_album_cover_place_holder = 2131230844;
    public static int ai_borderlayout_bg = 2131230845;
    public static int ai_creat_detail_icon = 2131230849;
    public static int ai_creat_detail_icon_no_blur = 2131230850;
    public static int ai_creation_loading_anim_light = 2131230852;
    public static int ai_creation_loading_bg = 2131230853;
    public static int ai_creation_preview_bg = 2131230854;
    public static int ai_default_theme_item_bg = 2131230858;
    public static int ai_free_theme_item_text_bg = 2131230868;
    public static int ai_free_theme_item_text_bg_no_blur = 2131230869;
    public static int ai_image_generate_default_bg = 2131230877;
    public static int ai_preview_failed_all_bg = 2131230884;
    public static int ai_privacy_big_pic = 2131230889;
    public static int ai_select_photo_item_place_holder = 2131230909;
    public static int ai_theme_normal_text_container_bg = 2131230912;
    public static int ai_water_mask = 2131230915;
    public static int ai_water_mask_global = 2131230916;
    public static int icon_home_more = 2131230943;
}
