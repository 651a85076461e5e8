package com.xiaomi.hyper.aiphoto.util;

import android.net.Uri;

/**
 * Uri 类新增分页查询所需能力
 */
public abstract class UriUtil {

    /**
     * 分页 url 添加分页参数
     *
     * @param uri  原始 Uri
     * @param page 起始页码
     * @param size 每页数量
     * @return 分页 Uri
     */
    public static Uri appendLimit(Uri uri, int page, int size) {
        // A null uri is returned as it is, with no parameter added.
        if (null != uri) {
            Uri.Builder builder = uri.buildUpon();
            // The value is page (the offset) first, then size (the count). Page 40 and size 20
            // give limit "40 , 20", and the builder encodes the spaces and comma.
            appendParameter(builder, "limit",
                    page + " , " + size);
            uri = builder.build();
        }
        return uri;
    }

    /**
     * 给定的 Builder 上附加键值对
     *
     * @param builder Uri.Builder
     * @param key     参数键
     * @param value   参数值
     * @return 构建分页 Uri 的 Builder 对象
     */
    private static Uri.Builder appendParameter(Uri.Builder builder, String key, String value) {
        // A null key or value adds nothing, and the builder is returned unchanged.
        if (null != builder && null != key && null != value) {
            builder.appendQueryParameter(key, value);
        }
        return builder;
    }

}
