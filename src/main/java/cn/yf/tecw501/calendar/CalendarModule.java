/*
 * Module named CALENDAR; each incoming list goes to a new plain Transaction, and onCreate only
 * calls Module's empty hook.
 */
package cn.yf.tecw501.calendar;

import android.content.Context;

import cn.yf.tecw501.Module;
import cn.yf.tecw501.Transaction;

/**
 * Registers under the name "CALENDAR".
 */
public class CalendarModule extends Module {

	public CalendarModule() {
		super("CALENDAR");
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction();
	}
}
