package com.miui.gallery.base;

public final class R {
    public abstract static class bool {
        /**
         * Resource id of the priority_storage boolean; not final, so it can be reassigned.
         */
        public static int priority_storage = 2131034127;
    }
}
