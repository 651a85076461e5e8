package com.xiaomi.hyper.aiphoto;

/**
 * Each index constant is a position in its array. For example, WHRatioImageView_whRatio = 2 reads
 * the third entry of the three-element WHRatioImageView array from the TypedArray. Recycle the
 * TypedArray afterwards.
 */
public abstract class R$styleable {
    public static int AiImageLoadingAnimationView_end_point = 0;
    public static int AiImageLoadingAnimationView_start_point = 1;
    public static int AiSelectPhotoGuideItemView_guide_decription = 0;
    public static int AiSelectPhotoGuideItemView_guide_image = 1;
    public static int BorderLayout_border_corner_radius = 0;
    public static int BorderLayout_border_width = 1;
    public static int WHRatioImageView_strokeColor = 0;
    public static int WHRatioImageView_strokeWidth = 1;
    public static int WHRatioImageView_whRatio = 2;
    public static int[] AiImageLoadingAnimationView = {2130969009, 2130969660};
    public static int[] AiSelectPhotoGuideItemView = {2130969092, 2130969093};
    public static int[] BorderLayout = {2130968744, 2130968745};
    public static int[] WHRatioImageView = {2130969681, 2130969682, 2130969820};
}
