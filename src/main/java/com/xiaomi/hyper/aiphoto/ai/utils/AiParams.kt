/*
 * Lazily reads the ro.product.mod_device system property once, defaulting to an empty string.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import com.miui.gallery.util.SystemPropertiesCompat

 class AiParams {
   abstract class VALUE{
       companion object{
           val mDeviceSku: String by lazy { SystemPropertiesCompat.get("ro.product.mod_device", "") }

       }
   }
 }
