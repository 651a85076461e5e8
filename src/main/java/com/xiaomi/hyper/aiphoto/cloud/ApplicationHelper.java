/*
 * Lazily creates one process-wide helper, always a BigApplicationHelper, and hands out cloud
 * providers through it; callers only use the static getMiCloudProvider.
 */
package com.xiaomi.hyper.aiphoto.cloud;

public abstract class ApplicationHelper {
    private static ApplicationHelper sApplicationHelper;

    private static ApplicationHelper getInstance() {
        if (sApplicationHelper == null) {
            sApplicationHelper = newInstance();
        }
        return sApplicationHelper;
    }

    public static MiCloudProviderInterface getMiCloudProvider() {
        // Each call goes to the subclass, which builds a new provider every time.
        return getInstance().getMiCloudProviderInternal();
    }

    private static ApplicationHelper newInstance() {
        return new BigApplicationHelper();
    }

    protected abstract MiCloudProviderInterface getMiCloudProviderInternal();
}
