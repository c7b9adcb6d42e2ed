/*
 * Turns one HTTP reply into weather entries. parseForecastInfo builds the request from the static
 * address set by setWeatherUrl, the URL-encoded city and the unit, then streams the body into
 * parse. parse walks the XML once and keeps only start tags in the yweather namespace. location
 * sets the city and country fields, units gives the temperature unit, condition fills entry 0, and
 * each forecast tag appends a day. Every failure, including a missing attribute or a short date,
 * ends as a logged null.
 */
package cn.yf.tecw501.weather;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Fetches the forecast of one city, in unit "c" or "f", in the Yahoo weather RSS form from the
 * weather server (the string resource weather_url), and reads it into WeatherInfo entries.
 */
public class ParseWeatherInforFromYahoo {

	private static final String TAG = "ParseWeatherInforFromYahoo";
	private static final String YWEATHER = "http://xml.weather.yahoo.com/ns/rss/1.0";
	/**
	 * The server's address, the weather_url setting; the caller sets it, as the parser has no
	 * Context of its own.
	 */
	private static String sWeatherUrl;

	/**
	 * Starts as the city that was asked for; parse replaces it with the reply's location name.
	 */
	private String mCity;
	private String mTemp;
	private String mCountry;

	public ParseWeatherInforFromYahoo(String city, String temp) {
		mCity = city;
		mTemp = temp;
	}

	public static void setWeatherUrl(String url) {
		sWeatherUrl = url;
	}

	/**
	 * The city as the reply's location names it.
	 */
	public String getCity() {
		return mCity;
	}

	public String getCountry() {
		return mCountry;
	}

	/**
	 * Entry 0 is today with the current conditions, then one entry per forecast day. Null when
	 * the server can't be reached, the city is unknown or the reply can't be read.
	 */
	public ArrayList<WeatherInfo> parseForecastInfo() {
		HttpURLConnection conn = null;
		try {
			// The unit written onto the entries comes from the reply's units tag, not from mTemp.
			URL url = new URL(sWeatherUrl + "?city=" + URLEncoder.encode(mCity, "UTF-8")
					+ "&u=" + mTemp);
			Log.i(TAG, "get " + url);
			conn = (HttpURLConnection) url.openConnection();
			InputStream in = conn.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "get weather of " + mCity + " failed: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private ArrayList<WeatherInfo> parse(InputStream in) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		ArrayList<WeatherInfo> list = new ArrayList<WeatherInfo>();
		WeatherInfo today = new WeatherInfo();
		// Added first, so today stays at index 0 even when forecast tags come before condition.
		list.add(today);
		boolean located = false;
		String unit = null;
		for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
			// Xml.newPullParser() processes namespaces: the elements of the form are yweather's
			if (e != XmlPullParser.START_TAG || !YWEATHER.equals(p.getNamespace()))
				continue;
			String name = p.getName();
			if (name.equals("location")) {
				located = true;
				mCity = p.getAttributeValue(null, "city");
				mCountry = p.getAttributeValue(null, "country");
			} else if (name.equals("units")) {
				// A units tag without a temperature attribute throws here, and the whole fetch
				// returns null.
				unit = p.getAttributeValue(null, "temperature").toLowerCase();
			} else if (name.equals("condition")) {
				// "Mon, 04 Mar 2013 3:00 pm CST": the date "Mon 04 Mar 2013", the time "3:00 pm CST"
				String[] d = p.getAttributeValue(null, "date").replace(",", "").split(" ", 5);
				today.date = d[0] + " " + d[1] + " " + d[2] + " " + d[3];
				today.cur_time = d[4];
				today.cur_temperature = p.getAttributeValue(null, "temp");
				today.cur_weather_code = p.getAttributeValue(null, "code");
				today.cur_weather_str = p.getAttributeValue(null, "text");
			} else if (name.equals("forecast")) {
				WeatherInfo day = new WeatherInfo();
				day.date = p.getAttributeValue(null, "day") + " " + p.getAttributeValue(null, "date");
				day.max_temperature = p.getAttributeValue(null, "high");
				day.min_temperature = p.getAttributeValue(null, "low");
				day.weather_code = p.getAttributeValue(null, "code");
				day.weather_str = p.getAttributeValue(null, "text");
				list.add(day);
			}
		}
		// A reply with no location or no condition tag, for example for an unknown city, counts as
		// no weather.
		if (!located || today.date == null) {
			Log.e(TAG, "no weather for " + mCity);
			return null;
		}
		// City and unit are copied onto every entry only after the whole document is read, because
		// location and units may follow other tags.
		for (WeatherInfo w : list) {
			w.cur_city = mCity;
			w.cur_temp_unit = unit;
		}
		Log.i(TAG, mCity + ", " + mCountry + ": " + list.size() + " entries");
		return list;
	}
}
