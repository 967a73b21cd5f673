package com.sylemex.core.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.browser.core.context.AppContextHolder;

import kotlin.jvm.internal.Intrinsics;

/**
 * Exists only to store the application context in AppContextHolder when the provider is created.
 * Every data operation does nothing.
 */
public final class LBContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // getContext() can be null here. Returning false then reports a failed start and leaves
        // AppContextHolder.context unset.
        Context context = getContext();
        if (context != null) {
            AppContextHolder.context = context;
            return true;
        }
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Each data method only rejects a null uri, then returns an empty result: 0 rows or null.
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
            Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }
}
