package com.elrerel.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Payment entry point; in MibiAppImp both pay paths start an activity for result, so the outcome
 * returns to the calling Activity.
 */
public interface IMibi {
    /**
     * 释放该实例对象资源
     */
    void release();

    /**
     * 支付指定的订单
     *
     * @param activity        上下文对象
     * @param orderInfo       支付订单
     * @param accountProvider 用户账号提供者接口
     * @param extras          扩展字段
     */
    void payForOrder(Activity activity, String orderInfo, IMibiAccountProvider accountProvider, Bundle extras);
}
