package com.xiaomi.hyper.aiphoto.provider;

import android.net.Uri;

/**
 * Content URIs of the host Gallery app's provider that this app reads (people albums, photos,
 * cloud items, the ai_image rows of the data migration, cluster ids).
 */
public final class GalleryContract {
    public static final String AUTHORITY = "com.miui.gallery.cloud.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private GalleryContract() {
    }

    /** The Gallery's media items (local and cloud), one row per photo. */
    public static final class Cloud {
        public static final Uri CLOUD_URI = AUTHORITY_URI.buildUpon().appendPath("cloud").build();

        private Cloud() {
        }
    }

    /** People (face) albums. */
    public static final class PeopleFace {
        public static final Uri PERSONS_URI = AUTHORITY_URI.buildUpon().appendPath("persons").build();
        public static final Uri PERSON_ITEMS_URI = AUTHORITY_URI.buildUpon().appendPath("person_items").build();

        private PeopleFace() {
        }
    }
}
