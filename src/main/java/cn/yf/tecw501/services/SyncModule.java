/*
 * Base for modules backed by a mid table. The constructor builds one MidTableManager from the
 * module name, source Uri and column list. Subclasses and content providers reach that table
 * through getMidTableManager, and the same name is used when the manager sends rows.
 */
package cn.yf.tecw501.services;

import android.content.Context;
import android.net.Uri;

import cn.yf.tecw501.Module;
import cn.yf.tecw501.services.mid.MidTableManager;

/**
 * A module whose data is a mid table copied from a source content Uri; its MidTableManager keeps
 * the table and sends it to the watch under the module's name.
 */
public abstract class SyncModule extends Module {

	protected final Context mContext;
	private final MidTableManager mMidTableManager;

	protected SyncModule(String name, Context context, Uri srcUri, String[] columns) {
		super(name);
		mContext = context;
		mMidTableManager = new MidTableManager(context, name, srcUri, columns);
	}

	public MidTableManager getMidTableManager() {
		return mMidTableManager;
	}
}
