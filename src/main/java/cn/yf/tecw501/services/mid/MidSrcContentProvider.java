/*
 * ContentProvider base that exposes a SyncModule's mid table. A subclass supplies the module.
 * query ignores the Uri, projection, selection and sort order and returns a new cursor from the
 * manager, and every write method throws UnsupportedOperationException.
 */
package cn.yf.tecw501.services.mid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.yf.tecw501.services.SyncModule;

/**
 * Serves a module's mid table read-only: query answers the whole table, writing is refused.
 */
public abstract class MidSrcContentProvider extends ContentProvider {

	public abstract SyncModule getSyncModule();

	@Override
	public boolean onCreate() {
		// Returning true reports a successful start. Nothing needs opening here because the rows
		// live in the module's MidTableManager.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return getSyncModule().getMidTableManager().getCursor();
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any Uri.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The mid table is read-only.");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The mid table is read-only.");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The mid table is read-only.");
	}
}
