package com.xiaomi.hyper.aiphoto;

/**
 * Menu resource ID, inflated through MenuInflater or PopupMenu.
 */
public abstract class R$menu {
    public static int ai_cretion_record_popupmenu = 2131623936;
}
