/*
 * Holds an in-memory copy of chosen columns from a source Uri and keeps it current. startObserve
 * fills the rows and registers a single ContentObserver. Each change notification reloads the
 * rows, turns them into DefaultProjo records and sends them through DefaultSyncManager with a
 * Config named after the module. getCursor shows the same rows as a MatrixCursor. load, getCursor
 * and the copy step of sendRows all lock on this manager, so no reader sees the list halfway
 * through a rebuild.
 */
package cn.yf.tecw501.services.mid;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

/**
 * Keeps a module's mid table: the given columns of the source Uri. startObserve loads it and
 * watches the source; each change reloads it and sends its rows to the watch.
 */
public class MidTableManager {

	private static final String TAG = "MidTableManager";

	private final Context mContext;
	private final String mModule;
	private final Uri mSrcUri;
	private final String[] mColumns;
	/**
	 * One Object[] per source row, indexed like mColumns; only touched while holding this object's
	 * lock.
	 */
	private final ArrayList<Object[]> mRows = new ArrayList<Object[]>();
	private ContentObserver mObserver;

	public MidTableManager(Context context, String module, Uri srcUri, String[] columns) {
		mContext = context;
		mModule = module;
		mSrcUri = srcUri;
		mColumns = columns;
	}

	/**
	 * Loads the mid table and registers the observer of the source Uri (once).
	 */
	public void startObserve() {
		load();
		if (mObserver == null) {
			// With a null Handler, onChange runs on the thread that delivers the notification
			// instead of being posted to a looper.
			mObserver = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					Log.d(TAG, mModule + " source changed.");
					load();
					sendRows();
				}
			};
			// notifyForDescendants is true, so a change to any Uri under the source also triggers
			// a reload and a send.
			mContext.getContentResolver().registerContentObserver(mSrcUri, true, mObserver);
		}
	}

	/**
	 * Reloads the table from the source; a source that gives no cursor leaves it empty.
	 */
	private synchronized void load() {
		// Cleared before the query, so a null cursor leaves an empty table rather than stale rows.
		mRows.clear();
		Cursor c = mContext.getContentResolver().query(mSrcUri, mColumns, null, null, null);
		if (c == null) {
			Log.w(TAG, "No source for " + mSrcUri);
			return;
		}
		try {
			while (c.moveToNext()) {
				Object[] row = new Object[mColumns.length];
				for (int i = 0; i < mColumns.length; i++) {
					int index = c.getColumnIndex(mColumns[i]);
					// A requested column missing from the cursor stays null in every row.
					if (index < 0) {
						continue;
					}
					// Values keep their stored type: integers become Long, floats Double, blobs
					// byte[]. FIELD_TYPE_NULL matches no case and leaves null.
					switch (c.getType(index)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row[i] = c.getLong(index);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row[i] = c.getDouble(index);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row[i] = c.getBlob(index);
						break;
					case Cursor.FIELD_TYPE_STRING:
						row[i] = c.getString(index);
						break;
					}
				}
				mRows.add(row);
			}
		} finally {
			c.close();
		}
		Log.d(TAG, mModule + " mid table loaded, rows: " + mRows.size());
	}

	private void sendRows() {
		ArrayList<Projo> datas = new ArrayList<Projo>();
		// Only the copy into Projos holds the lock. The request is made after the lock is
		// released, so a slow send does not block load or getCursor.
		synchronized (this) {
			for (Object[] row : mRows) {
				Projo projo = new DefaultProjo();
				for (int i = 0; i < mColumns.length; i++) {
					projo.put(mColumns[i], row[i]);
				}
				datas.add(projo);
			}
		}
		DefaultSyncManager.getDefault().request(new Config(mModule), datas);
	}

	/**
	 * @return the mid table as a new cursor
	 */
	public synchronized Cursor getCursor() {
		// Sized to the current row count and filled under the lock, so a concurrent reload cannot
		// clear the rows mid-copy.
		MatrixCursor cursor = new MatrixCursor(mColumns, mRows.size());
		for (Object[] row : mRows) {
			cursor.addRow(row);
		}
		return cursor;
	}
}
