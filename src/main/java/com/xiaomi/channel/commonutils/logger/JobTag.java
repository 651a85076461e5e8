/*
 * Holds one shared, reassignable tag string whose default is "Job".
 */
package com.xiaomi.channel.commonutils.logger;

public abstract class JobTag {
    public static String jobTag = "Job";
}
