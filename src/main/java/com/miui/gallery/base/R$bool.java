package com.miui.gallery.base;

public abstract class R$bool {
    /**
     * Resource id of the priority_storage boolean; not final, so it can be reassigned.
     */
    public static int priority_storage = 2131034127;
}
