package cn.yf.tecw501.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the weather server, which answers in the Yahoo weather RSS form and can't be had
 * here. A small HTTP server on localhost: GET ?city=..&u=c|f answers from the city table
 * weather_cities.txt (test resources) with the location, units, current conditions and the
 * forecast days, Yahoo condition codes, in Fahrenheit for u=f. An unknown city gets a reply with
 * no location, as the real server's "City not found". Start it in-process with start(port), or on
 * its own with main ([port], 18089 by default, the port of the weather_url setting).
 */
public class WeatherServerStandIn {

	/**
	 * Covers Yahoo's condition codes 0 to 47 only. Yahoo's further code 3200 for "not available"
	 * has no entry, so a table row using it would throw here.
	 */
	private static final String[] TEXTS = { "Tornado", "Tropical Storm", "Hurricane",
			"Severe Thunderstorms", "Thunderstorms", "Mixed Rain and Snow", "Mixed Rain and Sleet",
			"Mixed Snow and Sleet", "Freezing Drizzle", "Drizzle", "Freezing Rain", "Showers",
			"Showers", "Snow Flurries", "Light Snow Showers", "Blowing Snow", "Snow", "Hail", "Sleet",
			"Dust", "Foggy", "Haze", "Smoky", "Blustery", "Windy", "Cold", "Cloudy",
			"Mostly Cloudy", "Mostly Cloudy", "Partly Cloudy", "Partly Cloudy", "Clear", "Sunny",
			"Fair", "Fair", "Mixed Rain and Hail", "Hot", "Isolated Thunderstorms",
			"Scattered Thunderstorms", "Scattered Thunderstorms", "Scattered Showers", "Heavy Snow",
			"Scattered Snow Showers", "Heavy Snow", "Partly Cloudy", "Thundershowers",
			"Snow Showers", "Isolated Thundershowers" };

	private final HttpServer mServer;
	private final List<String[]> mCities = new ArrayList<String[]>();

	private WeatherServerStandIn(int port) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(
				WeatherServerStandIn.class.getResourceAsStream("/weather_cities.txt"),
				StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			if (!line.startsWith("#"))
				mCities.add(line.split(";"));
		}
		r.close();
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", this::answer);
		mServer.start();
	}

	public static WeatherServerStandIn start(int port) throws IOException {
		return new WeatherServerStandIn(port);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		String city = "";
		boolean f = false;
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : (query == null ? "" : query).split("&")) {
			String[] p = kv.split("=", 2);
			if (p.length == 2 && p[0].equals("city"))
				city = URLDecoder.decode(p[1], "UTF-8");
			else if (p.length == 2 && p[0].equals("u"))
				f = p[1].equalsIgnoreCase("f");
		}
		byte[] body = rss(city, f).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String rss(String city, boolean f) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\">"
				+ "<channel>");
		String[] c = null;
		for (String[] row : mCities) {
			if (row[0].equalsIgnoreCase(city.trim()))
				c = row;
		}
		if (c == null) {
			return b.append("<title>Yahoo! Weather - Error</title><item><title>City not found</title>"
					+ "</item></channel></rss>").toString();
		}
		Calendar day = Calendar.getInstance();
		// The reply carries only title, location, units, condition and forecast. The real Yahoo
		// feed also had elements such as yweather:wind, yweather:atmosphere and
		// yweather:astronomy, and its units element also gave distance, pressure and speed. This
		// stub omits all of these, even for u=f.
		b.append("<title>Yahoo! Weather - ").append(c[0]).append(", ").append(c[1]).append("</title>")
				.append("<yweather:location city=\"").append(c[0]).append("\" region=\"\" country=\"")
				.append(c[1]).append("\"/>")
				.append("<yweather:units temperature=\"").append(f ? "F" : "C").append("\"/>")
				.append("<item><title>Conditions for ").append(c[0]).append("</title>")
				.append("<yweather:condition text=\"").append(TEXTS[Integer.parseInt(c[3])])
				.append("\" code=\"").append(c[3]).append("\" temp=\"").append(temp(c[2], f))
				.append("\" date=\"")
				.append(new SimpleDateFormat("EEE, dd MMM yyyy h:mm a z", Locale.US).format(day.getTime()))
				.append("\"/>");
		for (int i = 4; i < c.length; i++) {
			String[] d = c[i].split("/");
			b.append("<yweather:forecast day=\"")
					.append(new SimpleDateFormat("EEE", Locale.US).format(day.getTime()))
					.append("\" date=\"")
					.append(new SimpleDateFormat("d MMM yyyy", Locale.US).format(day.getTime()))
					.append("\" low=\"").append(temp(d[1], f)).append("\" high=\"").append(temp(d[2], f))
					.append("\" text=\"").append(TEXTS[Integer.parseInt(d[0])]).append("\" code=\"")
					.append(d[0]).append("\"/>");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return b.append("</item></channel></rss>").toString();
	}

	private static String temp(String celsius, boolean f) {
		int c = Integer.parseInt(celsius);
		return String.valueOf(f ? Math.round(c * 9 / 5f + 32) : c);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		start(port);
		System.out.println("weather server stand-in on http://localhost:" + port + "/forecastrss");
	}
}
