// Stand-in for the Facebook SDK's com.facebook.internal.AttributionIdentifiers (facebook-core 5.x; the app called
// it under its obfuscated name com.facebook.internal.b): the attribution id that the Facebook app shares.
package com.facebook.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Identifiers that attribute app events to a device. The attribution id comes from the content
 * provider of the installed Facebook app; it is null when that app is absent.
 */
public final class AttributionIdentifiers {
    private static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    private final String attributionId;

    private AttributionIdentifiers(String attributionId) {
        this.attributionId = attributionId;
    }

    /**
     * Queries the Facebook app's provider. A missing provider or a refused query gives
     * identifiers with a null attribution id.
     */
    public static AttributionIdentifiers getAttributionIdentifiers(Context context) {
        String attributionId = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ATTRIBUTION_ID_CONTENT_URI,
                    new String[] {ATTRIBUTION_ID_COLUMN_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                attributionId = cursor.getString(cursor.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
            }
        } catch (RuntimeException e) {
            // No provider, or the provider refused this app: there is no attribution id.
            attributionId = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new AttributionIdentifiers(attributionId);
    }
}
