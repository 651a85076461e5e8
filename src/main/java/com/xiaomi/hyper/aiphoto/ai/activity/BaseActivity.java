/*
 * Empty abstract base that puts GalleryActivity beneath this module's activities.
 */
package com.xiaomi.hyper.aiphoto.ai.activity;

import com.miui.gallery.app.activity.GalleryActivity;

public abstract class BaseActivity extends GalleryActivity {
}
