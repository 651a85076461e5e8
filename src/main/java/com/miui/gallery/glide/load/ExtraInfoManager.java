package com.miui.gallery.glide.load;

import com.bumptech.glide.load.Option;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Extra facts about Glide's data sources (such as a stream's mime type), kept apart from the
 * sources themselves and dropped with them. Nothing in the app records any yet, so lookups find
 * none.
 */
public final class ExtraInfoManager {
    private static final ExtraInfoManager INSTANCE = new ExtraInfoManager();

    private final Map<Object, Map<Option<?>, Object>> mInfo = Collections.synchronizedMap(new WeakHashMap<>());

    private ExtraInfoManager() {
    }

    public static ExtraInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the value recorded for the source under the option, or null
     */
    public Object get(Object source, Option<?> option) {
        Map<Option<?>, Object> info = source == null ? null : mInfo.get(source);
        return info == null ? null : info.get(option);
    }
}
