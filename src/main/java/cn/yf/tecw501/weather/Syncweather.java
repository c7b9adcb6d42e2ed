/*
 * Lets the user choose a city and a temperature unit, keeps the cities used before in an SQLite
 * table named cityinfo, and asks SearchForecastService for a forecast. On each start, a background
 * thread reads that table into the static city and temp fields and into a list that also holds the
 * bundled city names. It then posts message 1 so UIHandler fills the views on the UI thread. A
 * search can come from the button, the editor action or a list tap, and each of these sets city
 * and temp and starts the service. The start and stop broadcasts, received only while the activity
 * is resumed, show and close a working dialog and, on success, open the weather browser activity.
 */
package cn.yf.tecw501.weather;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *@file Syncweather.java
 *@brief Weather sync activity class.
 *@see android.app.Activity
 */
public class Syncweather extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private static String TAG = "SyncWeather";
    /**
     * Static and shared with update_insert_database. Only getCityInformation sets it, so it stays
     * null until the first onStart has opened the database.
     */
    private static SQLiteDatabase db;
    private EditText input_city_name;
    private ImageView sure_button;
    private RadioGroup radios;
    private ListView list_citys;
    /**
     * Static, so the chosen city and unit flag survive a new instance of the activity.
     * getCityInformation seeds city from the database only while it is null or empty.
     */
    private static String city;
    private static String temp;
    /**
     * Filled on a worker thread by init_list_data and read by UIHandler case 1, which hands it to
     * the list adapter as its data.
     */
    private   List< String > regulator_citys;
    private Dialog workingdialog;
    /**
     * The schema version is the app's versionCode, so each install of a higher versionCode runs
     * onUpgrade through updateDatabase.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {
        final Context mContext;
        final String mName;
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, getDatabaseVersion(context));
            mContext = context;
            mName = name;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database passes 0 as the old version, so every creation step in
            // updateDatabase runs.
            updateDatabase(mContext, db, 0, getDatabaseVersion(mContext));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            updateDatabase(mContext, db, oldVersion, newVersion);
        }
    }

    private DatabaseHelper DBHelper;
    /**
     * Created in a field initializer, so it binds to the looper of the thread building the
     * activity, which is the main thread. Worker threads post here to touch views.
     */
    private Handler mHandler = new UIHandler();
    BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context con, Intent intent) {

            String action = intent.getAction();
            Log.i(TAG,"action: " + action );
            // Shows the working dialog and queues message 3 one minute later, so the dialog closes
            // even if no stop broadcast ever arrives.
            if (action.equals("cn.ingenic.syncweather.startget")) {
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = R.string.get_info_string;
                mHandler.sendMessage(msg);

                mHandler.sendEmptyMessageDelayed(3, 60000);

            } else if (action.equals("cn.ingenic.syncweather.stopget")) {

                boolean get_result = intent.getBooleanExtra("get_weather", false);
                // The pending timeout is dropped before the immediate close, so an old timeout
                // cannot cut short a dialog shown by a later start.
                mHandler.removeMessages(3);
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);

                if (!get_result) {

                    Log.e(TAG,"get weather infor error");

                } else {
                    // The received broadcast intent itself is retargeted, so all of its extras
                    // reach the browser activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(getPackageName(), "cn.yf.tecw501.weather.WeatherInfoBrowserActivity");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With the explicit component cleared, the retry resolves the intent by
                        // its action instead.
                        intent.setComponent(null);
                        startActivity(intent);
                    }
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                }

            }

        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_syncweather);
        // Only builds the helper; getCityInformation opens the file later on a worker thread.
        DBHelper = new DatabaseHelper(this, "weather");
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(broadcastreceiver);
        Log.i(TAG,"onPause") ;
    }


    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("cn.ingenic.syncweather.startget");
        filter.addAction("cn.ingenic.syncweather.stopget");
        registerReceiver(broadcastreceiver, filter);
        Log.i(TAG,"onResume") ;
    }

    /**
     * Puts the stored names first, in the order given, then appends each bundled city_name entry
     * not already present. Example: names [B, A] and bundle [A, C] give [B, A, C]. Because this
     * runs on a worker thread, drawing is handed to message 1.
     */
    private void init_list_data(ArrayList< String> names , String country)
    {
        regulator_citys = new ArrayList<String>();
        if (names != null)
        {
            for (int i = 0; i < names.size(); i++)
            {
                String name = names.get(i);
                regulator_citys.add(name);
            }
        }

        String [] citys = getResources().getStringArray(R.array.city_name);
        if (citys != null && citys.length > 0)
        {
            for (int i = 0; i< citys.length; i++)
            {
                if(! regulator_citys.contains(citys[i]))
                    regulator_citys.add(citys[i]);
            }
        }

        Message msg = new Message();
        msg.what = 1;
        mHandler.sendMessage(msg);

    }
    @Override
    protected void onStart() {
        super.onStart();
        // The database read runs off the main thread. Since it runs on every onStart, the list is
        // rebuilt each time the activity comes back.
        new Thread()
        {
            public void run()
            {

                String  country = getStringCountry();
                ArrayList< String > names  = getCityInformation(country);
                init_list_data(names , country);

            }
        }.start();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Only a default-locale display name equal to the literal below is mapped to "China"; any
     * other name is returned unchanged.
     */
    private String getStringCountry()
    {
        Locale lc = Locale.getDefault();
        String country_name = lc.getDisplayCountry();
        Log.i(TAG, "country_name = " + country_name);
        if (country_name.equals("中国"))
        {
            country_name = "China";
        }
        return country_name;

    }
    /**
     * Walks the rows from the cursor's last to its first, collecting non-empty city names in that
     * order. If city is unset, it takes the first such name and that row's non-empty temp flag.
     * Example: rows A, B, C give [C, B, A] and city C. Returns null, not an empty list, when the
     * table is empty or no name is non-empty. getWritableDatabase may create or upgrade the file
     * through DatabaseHelper.
     */
    private ArrayList< String > getCityInformation(String country) throws SQLException
    {
        ArrayList< String>  names = new ArrayList< String > ();
        db = DBHelper.getWritableDatabase();
        Cursor c1 = db.query("cityinfo", new String[] { "city", "temp" }, null,
                null, null, null, null);
        if( c1.getCount() == 0 )
        {
            Log.i(TAG,"database is empty");
            c1.close();
            return null;
        }
        else
        {
            int i = 0;
            c1.moveToLast();
            do
            {

                int nameIndex = c1.getColumnIndex("city");
                String name = c1.getString(nameIndex);
                if (name != null && name.length() > 0)
                {

                    names.add(name);
                    i++;

                    String flag;
                    // i counts accepted names, so only the first non-empty name can seed city and
                    // temp.
                    if (i == 1 && (city == null || city.length() == 0))
                    {
                        city = name;
                        int tempIndex = c1.getColumnIndex("temp");
                        flag = c1.getString(tempIndex);
                        if (flag != null && flag.length() > 0)
                            temp = flag;
                    }
                }

            } while( c1.moveToPrevious() );
            c1.close();
            return (names.isEmpty()) ? null : names;

        }

    }

    /**
     * Runs on the main thread. Message 1 fills the input, the radio group and the list from city,
     * temp and regulator_citys. Message 2 shows the working dialog with the string resource in
     * arg1, and message 3 closes it. Message 4 toasts a connection error and redraws through
     * message 1.
     */
    class UIHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    if (city != null && city.length() > 0)
                    {
                        input_city_name.setText(city);
                        input_city_name.setSelection(city.length());

                    }
                    else
                    {
                        CharSequence  text2 = getResources().getString(R.string.enter_city_info);
                        input_city_name.setHint(text2);
                    }

                    if (temp != null && temp.length() > 0)
                    {
                        // Any stored flag other than "c", in any case, selects Fahrenheit.
                        if(temp.equalsIgnoreCase("c"))
                            radios.check(R.id.centi);
                        else
                            radios.check(R.id.fahr);
                    } else
                    {
                        // With no unit known, Celsius is stored in temp as well as checked in the
                        // radio group.
                        temp = "c";
                        radios.check(R.id.centi);
                    }

                    ArrayAdapter< String> adapter=new ArrayAdapter<String>(Syncweather.this,android.R.layout.simple_list_item_1, regulator_citys);
                    list_citys.setAdapter(adapter);

                    break;

                case 2 :
                {
                    String   text = getResources().getString(msg.arg1);
                    // An existing dialog is reused as is, so its text stays the one given when it
                    // was created.
                    if (workingdialog == null)
                        workingdialog = createWorkingDialog(Syncweather.this, text);
                    workingdialog.show();
                }
                    break;

                case 3 :
                    if (workingdialog != null)
                    {
                        workingdialog.cancel();
                        // Cleared so that the next message 2 builds a fresh dialog, and a repeated
                        // message 3 finds null and does nothing.
                        workingdialog = null;
                    }
                    break;
                case 4:
                {
                    Toast.makeText(Syncweather.this, R.string.connect_error, Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessage(1);

                }
                    break;
                default:
                    break;
            }
        }

    }
    private void initView() {

        input_city_name = (EditText) findViewById(R.id.input_city_name);
        input_city_name.setOnEditorActionListener(this);
        sure_button = (ImageView) findViewById(R.id.ok_forecast);
        sure_button.setOnClickListener(this);
        radios= (RadioGroup) findViewById(R.id.temperature_unit_group);
        list_citys = (ListView) findViewById(R.id.list_fav_citys);
        list_citys.setOnItemClickListener(this);


    }

    /**
     * The service receives the static city and temp as extras, read when the thread runs rather
     * than when start_search is called.
     */
    private void start_search() {
        new Thread() {
            @Override
            public void run() {

                Intent it = new Intent(Syncweather.this, SearchForecastService.class);
                it.putExtra("city", city);
                it.putExtra("temp", temp);
                startService(it);

            }

        }.start();
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ok_forecast: {

                Editable name = input_city_name.getText();
                if (name != null && name.toString() != null && name.toString().length() > 0) {
                    city = name.toString().trim();
                    Log.i(TAG,"onClick input city: " + city);
                    // Must run before start_search so the service receives the unit currently
                    // checked.
                    getTempFlag();
                    start_search();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.city_empty, Toast.LENGTH_SHORT).show();
                }

            }
            break;
            default:
                break;
        }

    }

    /**
     * Maps the checked radio to "f" or "c". With no button checked, temp keeps its previous value.
     */
    private void getTempFlag() {
        int id = radios.getCheckedRadioButtonId();
        switch (id)
        {

            case R.id.fahr:
                temp = "f";
                break;
            case R.id.centi:
                temp = "c";
                break;
            default:
                break;
        }
    }
    /**
     * Fires for any editor action. Returning false lets the framework still apply its own handling
     * for that action.
     */
    public  boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getText() != null && v.getText().length() > 0) {
            city = v.getText().toString().trim();
            Log.i(TAG,"onEditorAction input city: " + city);
            getTempFlag();
            start_search();
        } else {
            Toast.makeText(getApplicationContext(), R.string.city_empty, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Static, so it needs no activity instance, and it does nothing while db is null. For an
     * existing city, it rewrites temp only when the stored flag differs, ignoring case. For a new
     * city, it inserts a row unless the country already has exactly 500 rows. In that case the
     * first row of that country's cursor is overwritten with the new city, temp and country.
     * Example: a country holding 500 rows gets a new city by replacing an old row, so its count
     * stays at 500.
     */
    public   static void update_insert_database(String p_city , String p_temp , String p_country)
    {

        String fieldcity = "city";

        if( db != null )
        {
            Cursor c1 = db.query("cityinfo", new String[] { "city", "temp"},"city=?", new String[] { p_city },null,null,null);
            c1.moveToFirst();
            if (c1.getCount() > 0 )  //exist record
            {
                int flagindex = c1.getColumnIndex("temp");
                String flag = c1.getString(flagindex);
                if (!flag.equalsIgnoreCase(p_temp))
                {
                    ContentValues values = new ContentValues();
                    values.put("temp", p_temp);
                    long rowid = db.update("cityinfo", values, fieldcity + "=?", new String[] {p_city});
                    Log.i(TAG,"update: " + p_city + ", temp: " + p_temp + ", country: " + p_country + ", rowid: " + rowid);
                }

            }
            else
            {
                ContentValues values = new ContentValues();
                values.put("city", p_city);
                values.put("temp", p_temp);
                values.put("country", p_country);
                Cursor c2 = db.query("cityinfo", new String[] { "city", "temp"}, "country=?", new String[] { p_country }, null, null, null);
                c2.moveToFirst();
                int row_count = c2.getCount();
                Log.i(TAG, p_country + " cur database count: "  + row_count);
                if (row_count == 500)
                {
                    int firstcity_index = c2.getColumnIndex("city");
                    String firstcity = c2.getString(firstcity_index);
                    db.update("cityinfo" , values , "city"+ "=?" , new String[] {firstcity});
                }
                else  // not exist record
                {
                    long rowid = db.insert("cityinfo", null, values);
                    Log.i(TAG,"insert: " + p_city + ", temp: " + p_temp + ", country: " + p_country + ", rowid: " + rowid);
                }

                c2.close();
            }

            c1.close();
        }
    }
    /**
     * A missing own package becomes an unchecked RuntimeException, which propagates out of the
     * DatabaseHelper constructor.
     */
    public static int getDatabaseVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("couldn't get version code for " + context);
        }
    }

    /**
     * Rejects, with IllegalArgumentException, any target other than the current versionCode and
     * any downgrade. Step 1 creates cityinfo; step 2 drops and recreates it. Example: fromVersion
     * 0 runs both steps and ends with an empty table, and fromVersion 1 loses its stored cities.
     * From version 2 on, no step runs.
     */
    private static void updateDatabase(Context context, SQLiteDatabase db,int fromVersion, int toVersion) {


        final int dbversion  = getDatabaseVersion(context);
        Log.i(TAG, "from version: " + fromVersion + ", toVersion: " +toVersion +", dbversion: "  + dbversion);
        if (toVersion != dbversion) {
            Log.e(TAG, "Illegal update request. Got " + toVersion + ", expected " + dbversion);
            throw new IllegalArgumentException();
        }else if (fromVersion > toVersion) {
            Log.e(TAG, "Illegal update request: can't downgrade from " + fromVersion + " to " + toVersion +
                    ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }
        if(fromVersion < 1)
        {
            // Add new weather column table
            db.execSQL("create table cityinfo ("
                    + "_id integer primary key autoincrement,"
                    + "city text not null,"
                    + "temp text not null,"
                    + "country text not null" + ");");

        }

        if(fromVersion < 2)
        {
            db.execSQL("DROP TABLE IF EXISTS cityinfo");
            // Add new weather column table
            db.execSQL("create table cityinfo ("
                    + "_id integer primary key autoincrement,"
                    + "city text not null,"
                    + "temp text not null,"
                    + "country text not null" + ");");

        }

    }

    /**
     * Copies the tapped city's stored unit into the radio group and puts the city in the input. It
     * then runs the same path as the button by calling onClick. It queries db, which
     * getCityInformation sets when the list is loaded.
     */
    public   void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {

        TextView v = (TextView) view;
        CharSequence   text = v.getText();
        Cursor c1 = db.query("cityinfo", new String[] { "temp"}, "city=?", new String[] { (String) text }, null, null, null);
        c1.moveToFirst();
        if (c1.getCount() > 0)
        {
            temp = c1.getString(0);
            // onClick reads the unit back from the radio buttons.
            radios.check(temp.equalsIgnoreCase("c") ? R.id.centi : R.id.fahr);
        }
        c1.close();
        city = (String) text;
        input_city_name.setText(city);
        input_city_name.setSelection(city.length());
        onClick(sure_button);


    }
    /**
     * Builds a non-cancelable dialog, so the back key does not close it; in this activity only
     * handler message 3 dismisses it. Its content is the dialog_view from searchingdialog, sized
     * to fill its parent, with msg as the tip text.
     */
    public static Dialog createWorkingDialog(Context context, String msg)
    {

        View v = LayoutInflater.from(context).inflate(R.layout.searchingdialog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.hyperspace_jump);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);

        Dialog dialog = new Dialog(context, R.style.load_dialog);
        dialog.setCancelable(false);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        return dialog;
    }



}
