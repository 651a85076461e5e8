package com.xiaomi.hyper.aiphoto;

/**
 * Read plural resources with getQuantityString(id, count, args). The count only picks the quantity
 * form and is not substituted itself. When the text shows the number, pass it again as a format
 * argument.
 */
public abstract class R$plurals {
    public static int ai_count_down_delete_btn_text = 2131755017;
    public static int ai_create_image_queue = 2131755018;
    public static int ai_create_remain_time_hour = 2131755019;
    public static int ai_create_remain_time_minute = 2131755020;
    public static int ai_creation_wait_message_time = 2131755021;
    public static int ai_creation_wait_time_minute = 2131755023;
    public static int ai_enhance_bar_waiting = 2131755024;
    public static int ai_has_right_dialog_msg = 2131755025;
    public static int ai_hour = 2131755026;
    public static int ai_image_experice_btn_text = 2131755027;
    public static int ai_later_pay_tip = 2131755029;
    public static int ai_mibi_price = 2131755030;
    public static int ai_minute = 2131755031;
    public static int ai_pay_mibi_tip = 2131755032;
    public static int ai_select_photo_time_count = 2131755034;
}
