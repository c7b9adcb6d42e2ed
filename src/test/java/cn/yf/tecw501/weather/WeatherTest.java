/*
 * Drives the weather sync end to end in Robolectric against WeatherServerStandIn, listening on the
 * port of the app's weather_url. A search can start from the Syncweather screen, from a watch
 * request or from the browser's refresh button; each reaches SearchForecastService. The service
 * sends WEATHER records to the watch: six on success, one all-"null" row on failure. It also shows
 * the forecast in WeatherInfoBrowserActivity and stores the city. Robolectric only records service
 * starts, so the tests take the recorded intent and build the service themselves, keeping each
 * controller so stop() can destroy it.
 */
package cn.yf.tecw501.weather;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static cn.yf.tecw501.SyncTestSupport.connectWatch;
import static cn.yf.tecw501.SyncTestSupport.idle;
import static cn.yf.tecw501.SyncTestSupport.launch;
import static cn.yf.tecw501.SyncTestSupport.settle;
import static cn.yf.tecw501.SyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<SearchForecastService>> services = new ArrayList<>();
	private WeatherServerStandIn server;

	@Before
	public void startServer() throws Exception {
		// A fresh server for each test; the port is read from weather_url so it listens exactly
		// where the app will connect.
		server = WeatherServerStandIn.start(Uri.parse(app.getString(R.string.weather_url)).getPort());
	}

	@After
	public void stop() {
		server.stop();
		services.forEach(ServiceController::destroy);
	}

	@Test
	public void citySearchFromScreenReachesWatchBrowserAndStore() throws Exception {
		WatchStandIn watch = connectWatch();
		Syncweather screen = launch(Syncweather.class);
		ListView cities = screen.findViewById(R.id.list_fav_citys);
		waitFor("cities listed", () -> cities.getAdapter() != null);
		EditText input = screen.findViewById(R.id.input_city_name);
		input.setText("");
		screen.findViewById(R.id.ok_forecast).performClick();
		assertEquals(app.getString(R.string.city_empty), ShadowToast.getTextOfLatestToast());
		// Lets pending work run first, so a search started late for the empty input would still
		// show up in searchIntent.
		settle();
		assertNull(searchIntent());

		// Lower case and a trailing space: the server matches the trimmed name ignoring case and
		// answers with its own spelling. So the watch, the screen and the database all get Tokyo.
		input.setText("tokyo ");
		// The Fahrenheit choice makes the unit f, both in the records and in the u=f query to the
		// server.
		screen.findViewById(R.id.fahr).performClick();
		screen.findViewById(R.id.ok_forecast).performClick();
		runSearch();
		// Six records: index 0 holds the current conditions and indexes 1 to 5 the forecast days.
		waitFor("forecast at the watch", () -> watch.records("WEATHER").size() == 6);
		Projo today = watch.records("WEATHER").get(0);
		assertEquals("Tokyo", today.get(WeatherColumn.cur_city));
		assertEquals("f", today.get(WeatherColumn.cur_temp_unit));
		// The server converts by rounding c*9/5+32; for example, a table value of 11 °C gives
		// round(51.8) = 52.
		assertEquals("52", today.get(WeatherColumn.cur_temperature));
		assertEquals("54", watch.records("WEATHER").get(1).get(WeatherColumn.max_temperature));

		waitFor("the forecast screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
		// Robolectric only records the started activity, so the browser is built from that intent
		// to check what it shows.
		WeatherInfoBrowserActivity browser = Robolectric.buildActivity(WeatherInfoBrowserActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("Tokyo", text(browser, R.id.city_name));
		assertEquals("52°F", text(browser, R.id.cur_temp));
		assertTrue(text(browser, R.id.cur_time).matches("[A-Z][a-z]{2}/\\d{2} \\d{1,2}:\\d{2} [AP]M .+"));
		LinearLayout rows = browser.findViewById(R.id.weathers);
		// Expected icons of the five forecast rows in order; they follow the condition codes
		// listed for Tokyo in weather_cities.txt.
		int[] images = { R.drawable.cloudy, R.drawable.weather_code_47, R.drawable.weather_code_44,
				R.drawable.sunny, R.drawable.fair_day };
		assertEquals(5, rows.getChildCount());
		for (int i = 0; i < 5; i++) {
			View row = rows.getChildAt(i);
			String date = (String) watch.records("WEATHER").get(i + 1).get(WeatherColumn.date);
			// A row shows only the part of the record's date before the first space.
			assertEquals(date.split(" ")[0], text(row, R.id.date));
			ImageView img = row.findViewById(R.id.weather_img);
			assertEquals(images[i], shadowOf(img.getDrawable()).getCreatedFromResId());
		}

		String db = app.getDatabasePath("weather").getPath();
		// The city is stored asynchronously, so the database is opened read-only and polled until
		// cityinfo holds Tokyo with the unit f.
		waitFor("Tokyo stored", () -> {
			try (Cursor c = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY)
					.rawQuery("select temp from cityinfo where city=?", new String[] { "Tokyo" })) {
				return c.moveToFirst() && c.getString(0).equals("f");
			}
		});
		Syncweather again = launch(Syncweather.class);
		ListView list = again.findViewById(R.id.list_fav_citys);
		waitFor("cities listed again", () -> list.getAdapter() != null);
		// A second launch lists the stored city first, and clicking it must start a search with
		// the stored city and unit.
		assertEquals("Tokyo", list.getAdapter().getItem(0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent search = awaitSearch();
		assertEquals("Tokyo", search.getStringExtra("city"));
		assertEquals("f", search.getStringExtra("temp"));
	}

	@Test
	public void unknownCityOrServerDownSendsNullRow() throws Exception {
		WatchStandIn watch = connectWatch();
		// The watch asks with a record holding only city and unit; an unknown city is answered
		// with a single row.
		watch.send("WEATHER", request("Atlantis", "c"));
		runSearch();
		waitFor("null row", () -> watch.records("WEATHER").size() == 1);
		// With the server gone, the next search fails at the connection, and the watch again gets
		// one row.
		server.stop();
		watch.send("WEATHER", request("Tokyo", "c"));
		runSearch();
		waitFor("second null row", () -> watch.records("WEATHER").size() == 2);
		for (Projo row : watch.records("WEATHER")) {
			// Both failures give the same row: every WeatherColumn holds the string "null", not a
			// Java null.
			for (WeatherColumn c : WeatherColumn.values())
				assertEquals("null", row.get(c));
		}
		// Each failure shows the weather_search_failed toast and broadcasts stopget with
		// get_weather false, hence two of each.
		waitFor("two toasts", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(app.getString(R.string.weather_search_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "cn.ingenic.syncweather.stopget".equals(i.getAction())
						&& !i.getBooleanExtra("get_weather", true)).count());
	}

	@Test
	public void refreshSearchesShownCityAndRedraws() throws Exception {
		runSearch(new Intent(app, SearchForecastService.class).putExtra("city", "London").putExtra("temp", "c"));
		waitFor("the forecast", () -> stopget() != null);
		// The first stopget broadcast is reused, retargeted at the browser class, as the intent
		// that opens the forecast screen.
		Intent shown = stopget().setClass(app, WeatherInfoBrowserActivity.class);
		ActivityController<WeatherInfoBrowserActivity> screen = Robolectric.buildActivity(WeatherInfoBrowserActivity.class, shown)
				.setup();
		WeatherInfoBrowserActivity browser = screen.get();
		LinearLayout rows = browser.findViewById(R.id.weathers);
		screen.pause().stop().restart().resume();	// the user leaves the screen and comes back
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
		// The first row view is kept, so the redraw can be detected by a different view in that
		// slot.
		View first = rows.getChildAt(0);
		shadowOf(app).clearBroadcastIntents();

		browser.findViewById(R.id.refresh).performClick();
		// Refresh must search again with the city and unit the screen shows: London in Celsius.
		Intent search = runSearch();
		assertEquals("London", search.getStringExtra("city"));
		assertEquals("c", search.getStringExtra("temp"));
		waitFor("the redraw", () -> rows.getChildAt(0) != first);
		assertEquals(5, rows.getChildCount());
		assertEquals(app.getString(R.string.search_complete), ShadowToast.getTextOfLatestToast());

		// A search that the watch starts redraws the open screen too, and the screen keeps it.
		runSearch(new Intent(app, SearchForecastService.class).putExtra("city", "Tokyo").putExtra("temp", "c"));
		waitFor("Tokyo", () -> text(browser, R.id.city_name).equals("Tokyo"));
		int toasts = ShadowToast.shownToastCount();
		screen.pause().stop().restart().resume();
		idle();
		assertEquals("Tokyo", text(browser, R.id.city_name));
		// The round trip adds no toast, and the screen keeps the Tokyo forecast it was last sent.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void watchRequestGetsForecast() throws Exception {
		WatchStandIn watch = connectWatch();
		watch.send("WEATHER", request("Sydney", "c"));
		Intent search = runSearch();
		assertEquals("Sydney", search.getStringExtra("city"));
		waitFor("forecast at the watch", () -> watch.records("WEATHER").size() == 6);
		Projo today = watch.records("WEATHER").get(0);
		assertEquals("Sydney", today.get(WeatherColumn.cur_city));
		assertEquals("c", today.get(WeatherColumn.cur_temp_unit));
		assertEquals("27", today.get(WeatherColumn.cur_temperature));
		// The Celsius request gets the table values unconverted.
		assertEquals("29", watch.records("WEATHER").get(1).get(WeatherColumn.max_temperature));
	}

	private static Projo request(String city, String unit) {
		DefaultProjo p = new DefaultProjo();
		p.put(WeatherColumn.cur_city.key(), city);
		p.put(WeatherColumn.cur_temp_unit.key(), unit);
		return p;
	}

	/** The next SearchForecastService start the app asked for, or null. */
	private Intent searchIntent() {
		// getNextStartedService removes each intent it returns, so started services of other
		// classes are dropped here and a later call cannot find them.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (new ComponentName(app, SearchForecastService.class).equals(i.getComponent()))
				return i;
		}
		return null;
	}

	private Intent awaitSearch() {
		Intent[] it = new Intent[1];
		// The one-element array lets the polled lambda hand the found intent out; waitFor repeats
		// the check until the search has been started.
		waitFor("the search to start", () -> (it[0] = searchIntent()) != null);
		return it[0];
	}

	/** Waits for the app to start the search, then runs the service as Android would. */
	private Intent runSearch() {
		return runSearch(awaitSearch());
	}

	private Intent runSearch(Intent it) {
		// Creates the service and delivers the intent with flags 0 and start id 1, as Android does
		// for a first start; the controller is kept so stop() can destroy it.
		services.add(Robolectric.buildService(SearchForecastService.class, it).create().startCommand(0, 1));
		return it;
	}

	private Intent stopget() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "cn.ingenic.syncweather.stopget".equals(i.getAction())).findFirst().orElse(null);
	}

	private static String text(Object root, int id) {
		View v = root instanceof View ? ((View) root).findViewById(id)
				: ((android.app.Activity) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
