package com.xiaomi.hyper.aiphoto.ai.pay;

/**
 * Callbacks for three payment outcomes; only success carries a result object.
 */
public interface IPayResultListener {
    void payCancel();

    void payFail();

    void paySuccess(Object obj);
}
