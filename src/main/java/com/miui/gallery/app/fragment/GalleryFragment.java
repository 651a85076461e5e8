package com.miui.gallery.app.fragment;

import miuix.appcompat.app.Fragment;

/**
 * Base of the app's fragments: a miuix fragment, with its theme and action bar.
 */
public abstract class GalleryFragment extends Fragment {
}
