/*
 * Single-method callback interface that implementers use to handle an onAllItemDelete
 * notification.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter;

public interface DeleteListener {
    void onAllItemDelete();
}
