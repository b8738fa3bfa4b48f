/*
 * Stand-in for the suite app's widgets provider (content://org.unifiedhub.android.widgets/widgets),
 * which is another app and not part of this project. It keeps its widgets in memory: query answers
 * one row, the widgets as JSON and the active widget's id; call "create" adds a widget, "edit" marks
 * one for the suite to open and "use" makes one the active one; an unknown id is refused.
 */
package org.unifiedhub.android.widgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WidgetsProvider extends ContentProvider {
    private final List<String> ids = new ArrayList<>();
    private String editing;
    private String active;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        JSONArray widgets = new JSONArray();
        try {
            for (String id : ids) widgets.put(new JSONObject().put("id", id).put("editing", id.equals(editing)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"json", "active"});
        cursor.addRow(new Object[] {widgets.toString(), active});
        return cursor;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        switch (method) {
            case "create":
                ids.add("w" + (ids.size() + 1));
                break;
            case "edit":
                editing = known(arg);
                break;
            case "use":
                active = known(arg);
                break;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
        return null;
    }

    private String known(String id) {
        if (!ids.contains(id)) throw new IllegalArgumentException("No widget " + id);
        return id;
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
