package com.xiaomi.hyper.aiphoto;

/**
 * Style IDs for setTheme or dialog constructors. setTheme must run before setContentView, or the
 * views already inflated keep the old theme.
 */
public abstract class R$style {
    public static int AIDialog = 2131951616;
    public static int GalleryTheme_AiFragment = 2131951844;
    public static int GalleryTheme_AiHomeFragment = 2131951847;
    public static int GalleryTheme_Ai_MenuWindow_Style = 2131951841;
    public static int GalleryTheme_Fragment_SecondaryContent_Ai = 2131951849;
}
