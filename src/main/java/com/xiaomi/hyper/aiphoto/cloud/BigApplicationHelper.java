/*
 * Supplies the concrete provider, a fresh BigMiCloudProvider on every request.
 */
package com.xiaomi.hyper.aiphoto.cloud;

public class BigApplicationHelper extends ApplicationHelper {
    @Override
    protected MiCloudProviderInterface getMiCloudProviderInternal() {
        return new BigMiCloudProvider();
    }
}
