/*
 * Lists the weather fields as Column keys, each typed String. key() returns the constant's name,
 * which equals the same-named WeatherInfo field.
 */
package cn.yf.tecw501.weather;

import cn.yf.tecw501.Column;

public enum WeatherColumn implements Column {

	max_temperature(String.class),
	min_temperature(String.class),
	weather_code(String.class),
	weather_str(String.class),
	date(String.class),
	cur_time(String.class),
	cur_temperature(String.class),
	cur_weather_code(String.class),
	cur_city(String.class),
	cur_temp_unit(String.class),
	cur_weather_str(String.class);

	private final Class<?> mClass;

	WeatherColumn(Class<?> pClass) {
		mClass = pClass;
	}

	public Class type() {
		return mClass;
	}
	public String key() {
		return name();
	}

}
