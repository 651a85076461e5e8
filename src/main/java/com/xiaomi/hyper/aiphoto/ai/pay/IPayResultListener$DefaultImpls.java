package com.xiaomi.hyper.aiphoto.ai.pay;

/**
 * Cancel and fail do nothing by default; paySuccess has no default.
 */
public abstract class IPayResultListener$DefaultImpls {
    public static void payCancel(IPayResultListener iPayResultListener) {
    }

    public static void payFail(IPayResultListener iPayResultListener) {
    }
}
