package miuix.nestedheader;

/** Public constants. */
public abstract class R$dimen {
  /**
   * Resource id of a dimension, not the dimension's size in pixels.
   */
  public static int miuix_nested_header_layout_content_min_height = 2131165873;
}
