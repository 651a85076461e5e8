package com.xiaomi.hyper.aiphoto;

/**
 * These are color resource IDs, not ARGB values. Resolve them through getColor before drawing, or
 * the ID number itself becomes the color.
 */
public abstract class R$color {
    public static int ai_about_icp_number_color = 2131099675;
    public static int ai_order_refund = 2131099688;
    public static int ai_order_status_normal_color = 2131099689;
    public static int ai_order_to_be_use_color = 2131099690;
    public static int ai_person_album_item_content_bg = 2131099691;
    public static int ai_person_album_item_content_disable_bg = 2131099692;
    public static int ai_select_people_item_name_disable_text_color = 2131099704;
    public static int ai_select_people_item_name_text_color = 2131099705;
    public static int pa_picker_window_background_color = 2131100685;
    public static int white_12_transparent = 2131100717;
    public static int white_4_transparent = 2131100721;
}
