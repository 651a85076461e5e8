package com.xiaomi.hyper.aiphoto.ai.pay

/**
 * Callbacks for three payment outcomes; only success carries a result object. Cancel and fail do
 * nothing by default; paySuccess has no default.
 */
interface IPayResultListener {
    fun payCancel() {
    }

    fun payFail() {
    }

    fun paySuccess(obj: Any?)
}
