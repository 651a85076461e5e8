package miuix.nestedheader;

/** Public constants. */
public abstract class R$id {
  /**
   * Not final, so these ids cannot serve as switch case labels.
   */
  public static int header_content_view = 2131362105;
  public static int header_view = 2131362106;
  public static int sticky_view = 2131362429;
  public static int trigger_content_view = 2131362506;
  public static int trigger_view = 2131362507;
}
