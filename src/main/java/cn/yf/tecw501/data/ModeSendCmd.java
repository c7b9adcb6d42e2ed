/*
 * Single-field SYSTEM command record: an Integer mode, built as a CMD-type DefaultProjo.
 */
package cn.yf.tecw501.data;

import cn.yf.tecw501.Column;

import java.util.EnumSet;

/**
 * The SYSTEM command that tells the watch the mode chosen in Settings.
 */
public class ModeSendCmd extends DefaultProjo {

	private static final long serialVersionUID = 2254905617356512044L;

	public enum ModeSendColumn implements Column {
		/**
		 * The only field; its key is "mode".
		 */
		mode(Integer.class);

		private final Class<?> mClass;

		private ModeSendColumn(Class<?> clazz) {
			mClass = clazz;
		}

		@Override
		public Class type() {
			return mClass;
		}

		@Override
		public String key() {
			return name();
		}
	}

	public ModeSendCmd() {
		// Passes every ModeSendColumn constant as the record's columns.
		super(EnumSet.allOf(ModeSendColumn.class), ProjoType.CMD);
	}
}
