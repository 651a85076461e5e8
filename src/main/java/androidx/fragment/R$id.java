package androidx.fragment;

/**
 * ID resources used as view tag keys; package 0x7f, type 0a.
 */
public abstract class R$id
{

    public static int fragment_container_view_tag = 0x7f0a011d;
    public static int special_effects_controller_view_tag = 0x7f0a0261;
    public static int visible_removing_fragment_view_tag = 0x7f0a02dd;
}
