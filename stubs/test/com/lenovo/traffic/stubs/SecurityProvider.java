package com.lenovo.traffic.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's security provider, which tells whether the app may use mobile data
 * and WLAN: its InternetPerm table has one row, mobile then WLAN, each 0 (no) or 1 (yes).
 */
public class SecurityProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.security.provider.ContentProvider";
    private static int sMobilePerm;
    private static int sWifiPerm;

    /** Registers the provider with both networks allowed. */
    public static void register() {
        setInternetPerm(1, 1);
        Robolectric.setupContentProvider(SecurityProvider.class, AUTHORITY);
    }

    /** What the user set for the app in the phone's security settings. */
    public static void setInternetPerm(int mobilePerm, int wifiPerm) {
        sMobilePerm = mobilePerm;
        sWifiPerm = wifiPerm;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "mobilePerm", "wifiPerm" });
        cursor.addRow(new Object[] { sMobilePerm, sWifiPerm });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
