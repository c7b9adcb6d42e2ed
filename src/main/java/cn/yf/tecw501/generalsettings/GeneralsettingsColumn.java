/*
 * Two typed fields of GENERAL records: an Integer type code and its String content.
 */
package cn.yf.tecw501.generalsettings;

import cn.yf.tecw501.Column;

/**
 * Fields of a GENERAL record. key() returns the constant name.
 */
public enum GeneralsettingsColumn implements Column {

	/** 设置类型, 40 is the OTA URL */
	setings_type(Integer.class),
	/** 设置内容 */
	setings_data(String.class);

	private final Class<?> mClass;

	private GeneralsettingsColumn(Class<?> clazz) {
		mClass = clazz;
	}

	@Override
	public Class type() {
		return mClass;
	}

	@Override
	public String key() {
		// The key is the constant's name as spelled, for example "setings_type".
		return name();
	}

}
