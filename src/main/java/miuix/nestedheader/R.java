package miuix.nestedheader;

/** Resource ids of the nested header library. */
public final class R {
  /** Public constants. */
  public abstract static class dimen {
    /**
     * Resource id of a dimension, not the dimension's size in pixels.
     */
    public static int miuix_nested_header_layout_content_min_height = 2131165873;
  }

  /** Public constants. */
  public abstract static class id {
    /**
     * Not final, so these ids cannot serve as switch case labels.
     */
    public static int header_content_view = 2131362105;
    public static int header_view = 2131362106;
    public static int sticky_view = 2131362429;
    public static int trigger_content_view = 2131362506;
    public static int trigger_view = 2131362507;
  }

  /** Public constants. */
  public abstract static class styleable {
    /**
     * Every array here is in ascending order, which obtainStyledAttributes needs; reordering breaks
     * lookups.
     */
    public static int[] ActionIconDrawable =
        new int[] {
          2130968652, 2130968653, 2130968654, 2130968655, 2130968656,
        };
    public static int[] Capability = new int[] {2130969542, 2130969605};
    /**
     * Mixed arrays keep the smaller values first, so ascending order holds across both groups.
     */
    public static int[] ColorStateListItem = new int[] {16843173, 16843551, 16844359, 2130968703, 2130969152};
    public static int[] FontFamily =
        new int[] {
          2130969073, 2130969074, 2130969075, 2130969076, 2130969077,
          2130969078, 2130969079,
        };
    public static int[] FontFamilyFont =
        new int[] {
          16844082, 16844083, 16844095, 16844143, 16844144,
          2130969071, 2130969080, 2130969081, 2130969082, 2130969802,
        };
    public static int[] GradientColor =
        new int[] {
          16843165, 16843166, 16843169, 16843170, 16843171,
          16843172, 16843265, 16843275, 16844048, 16844049,
          16844050, 16844051,
        };
    public static int[] GradientColorItem = new int[] {16843173, 16844052};
    public static int[] Level = new int[] {2130969264, 2130969275, 2130969704};
    public static int[] MiuixInsets =
        new int[] {
          2130969339, 2130969340, 2130969341, 2130969345, 2130969346,
          2130969347, 2130969348,
        };
    public static int[] MiuixManifest = new int[] {2130969229, 2130969364, 2130969383};
    public static int[] MiuixManifestModule =
        new int[] {2130968927, 2130969264, 2130969275, 2130969383, 2130969704};
    public static int[] MiuixManifestUsesSdk = new int[] {2130969264, 2130969275, 2130969704};
    /**
     * Eleven entries; the NestedHeaderLayout_ indices below, 0 to 10, point into it, so adding or
     * moving an entry shifts them.
     */
    public static int[] NestedHeaderLayout =
        new int[] {
          2130969095, 2130969097, 2130969098, 2130969099, 2130969259, 2130969551,
          2130969676, 2130969677, 2130969796, 2130969797, 2130969801,
        };
    /**
     * Index into a TypedArray built from NestedHeaderLayout, e.g. headerView, index 3, reads the
     * attribute 2130969099.
     */
    public static int NestedHeaderLayout_headerAutoClose = 0;
    public static int NestedHeaderLayout_headerContentId = 1;
    public static int NestedHeaderLayout_headerContentMinHeight = 2;
    public static int NestedHeaderLayout_headerView = 3;
    public static int NestedHeaderLayout_maskBackground = 4;
    public static int NestedHeaderLayout_rangeOffset = 5;
    public static int NestedHeaderLayout_stickyBeyondTrigger = 6;
    public static int NestedHeaderLayout_stickyView = 7;
    public static int NestedHeaderLayout_triggerContentId = 8;
    public static int NestedHeaderLayout_triggerContentMinHeight = 9;
    public static int NestedHeaderLayout_triggerView = 10;
    /**
     * Six entries, matched by the NestedScrollingLayout_ indices 0 to 5 below.
     */
    public static int[] NestedScrollingLayout =
        new int[] {
          2130969096, 2130969447, 2130969448, 2130969579, 2130969580, 2130969603,
        };
    /**
     * For example selfScrollFirst, index 5, reads the attribute 2130969603.
     */
    public static int NestedScrollingLayout_headerClose = 0;
    public static int NestedScrollingLayout_overScrollTo = 1;
    public static int NestedScrollingLayout_overScrollToRatio = 2;
    public static int NestedScrollingLayout_scrollType = 3;
    public static int NestedScrollingLayout_scrollableView = 4;
    public static int NestedScrollingLayout_selfScrollFirst = 5;
    public static int[] ResponsiveSpec = new int[] {16842960, 2130969000, 2130969101};
  }
}
