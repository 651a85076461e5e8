/*
 * Reads the integer "code" field from a server JSON reply and returns -6 when the reply itself is
 * null.
 */
package com.xiaomi.hyper.aiphoto.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckResult {
    public static int parseErrorCode(JSONObject result) {
        try {
            // For example, {"code":0} gives 0. A missing or non-numeric code raises JSONException,
            // which is rethrown unchecked.
            return result == null ? -6 : result.getInt("code");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
