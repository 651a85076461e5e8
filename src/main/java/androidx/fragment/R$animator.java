package androidx.fragment;

/**
 * Animator resource IDs, packed 0xPPTTEEEE: package 0x7f, type 02, then entry.
 */
public abstract class R$animator
{

    public static int fragment_close_enter = 0x7f020001;
    public static int fragment_close_exit = 0x7f020002;
    public static int fragment_fade_enter = 0x7f020003;
    public static int fragment_fade_exit = 0x7f020004;
    public static int fragment_open_enter = 0x7f020005;
    public static int fragment_open_exit = 0x7f020006;
}
