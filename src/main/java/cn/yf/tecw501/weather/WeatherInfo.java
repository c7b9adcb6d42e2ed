/*
 * Carries one city's forecast and current conditions as Strings that travel in a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order, because fields are read
 * back by position. CREATOR lets the platform rebuild single instances and arrays.
 */
package cn.yf.tecw501.weather;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherInfo implements Parcelable {

	public String max_temperature;
	public String min_temperature;
	public String weather_code;
	public String weather_str;
	public String date;


	public String cur_time;
	public String cur_temperature;
	public String cur_weather_code;
	public String cur_weather_str;
	public String cur_city;
	public String cur_temp_unit;

	/**
	 * Dumps every field as a "name: value" line, printing null for unset ones, and ends with a
	 * separator line.
	 */
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("max_temperature: ").append(max_temperature).append("\n");
		builder.append("min_temperature: ").append(min_temperature).append("\n");
		builder.append("weather_code: ").append(weather_code).append("\n");
		builder.append("weather_str: ").append(weather_str).append("\n");
		builder.append("date: ").append(date).append("\n");
		builder.append("cur_time: ").append(cur_time).append("\n");
		builder.append("cur_temperature: ").append(cur_temperature).append("\n");
		builder.append("cur_weather_code: ").append(cur_weather_code).append("\n");
		builder.append("cur_weather_str: ").append(cur_weather_str).append("\n");
		builder.append("cur_city: ").append(cur_city).append("\n");
		builder.append("cur_temp_unit: ").append(cur_temp_unit).append("\n");
		builder.append("================\n");
		return builder.toString();
	}

	/**
	 * Zero, because the object holds only Strings and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here defines the parcel layout. A new field must be written here and read in the
	 * constructor at the same position, or every later field shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(max_temperature);
		dest.writeString(min_temperature);
		dest.writeString(weather_code);
		dest.writeString(weather_str);
		dest.writeString(date);
		dest.writeString(cur_time);
		dest.writeString(cur_temperature);
		dest.writeString(cur_weather_code);
		dest.writeString(cur_weather_str);
		dest.writeString(cur_city);
		dest.writeString(cur_temp_unit);		
	}
	/**
	 * Leaves every field null, for callers that fill the fields directly.
	 */
	public WeatherInfo()
	{}
	public WeatherInfo(Parcel p)
	{
		max_temperature = p.readString();
		min_temperature = p.readString();
		weather_code = p.readString();
		weather_str = p.readString();
		date = p.readString();
		cur_time = p.readString();
		cur_temperature = p.readString();
		cur_weather_code = p.readString();
		cur_weather_str = p.readString();
		cur_city = p.readString();
		cur_temp_unit = p.readString();
	}
    public static final Parcelable.Creator<WeatherInfo> CREATOR
            = new Parcelable.Creator<WeatherInfo>() {
        public WeatherInfo createFromParcel(Parcel p) {
            return new WeatherInfo(p);
        }

        public WeatherInfo[] newArray(int size) {
            return new WeatherInfo[size];
        }
    };
}
