/*
 * Unlike the phone's real contacts, SMS and calendar providers, query here ignores selection,
 * arguments and sort order and needs a non-null projection, and update and delete always throw.
 */
package cn.yf.tecw501.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's own content providers (contacts, SMS, calendar), which are host
 * programs: one in-memory table. Insert keeps the row, notifies the Uri it was given, and
 * answers that Uri (without its query) with the row's id; query gives the asked columns.
 */
public class TableProvider extends ContentProvider {

	public final List<ContentValues> rows = new ArrayList<ContentValues>();
	public Uri lastInsertUri;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		synchronized (this) {
			lastInsertUri = uri;
			rows.add(new ContentValues(values));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rows.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
