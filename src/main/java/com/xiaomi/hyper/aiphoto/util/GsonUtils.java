/*
 * Wraps one shared Gson instance for converting between JSON text and objects.
 */
package com.xiaomi.hyper.aiphoto.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miui.gallery.util.logger.DefaultLogger;

import java.lang.reflect.Type;

import org.json.JSONArray;

public abstract class GsonUtils {

  /**
   * Lets NaN and infinite floats be written as JSON tokens instead of Gson throwing on them.
   */
  private static final Gson GSON =
      new GsonBuilder().serializeSpecialFloatingPointValues().create();

  public static <T> T fromJson(String json, Type type) {
    return GSON.fromJson(json, type);
  }

  public static <T> T fromJson(String json, Class<T> clazz) {
    return GSON.fromJson(json, clazz);
  }

  public static <T> T fromJson(JSONArray jsonArray, Type type) {
    // A null array gives null; otherwise the array is turned into text and parsed.
    if (jsonArray == null) {
      return null;
    }
    return GsonUtils.fromJson(jsonArray.toString(), type);
  }

  /**
   * Returns null instead of throwing when parsing fails, and logs the cause.
   */
  public static <T> T safefromJson(String json, Class<T> type) {
    try {
      return GSON.fromJson(json, type);
    } catch (Exception e) {
      DefaultLogger.w("GsonUtils", e);
    }
    return null;
  }


  public static String toJson(Object object) {
    // A null object gives null, not the text null that Gson would write.
    if (object == null) {
      return null;
    }
    return GSON.toJson(object);
  }
}
