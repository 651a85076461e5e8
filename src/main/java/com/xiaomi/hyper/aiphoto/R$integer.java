package com.xiaomi.hyper.aiphoto;

/**
 * Read with getResources().getInteger, which returns the configured count rather than this ID.
 */
public abstract class R$integer {
    public static int progress_scroll_pic_gallery_count = 2131427359;
    public static int select_photo_row_item_count = 2131427360;
}
