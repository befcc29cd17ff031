/*
 * Drives the home screen, a three-page pager holding a JavaScript map web view, a page of four
 * sensor gauges with air-quality text, and a card page that repeats the gauges above a scene list.
 * The host activity pushes data in through public methods. updateWeatherData draws each reading on
 * both gauge sets and, on a counter, refreshes scene notifications or uploads a log. updateLocAqi
 * requests air quality, and updateDeviceState and updateProgress drive the connection indicator.
 * Navigation leaves through event-bus posts, and the bus and connectivity receiver are released in
 * onDestroyView and onDestroy.
 */
package com.ixbevo.weatheron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.ixbevo.adapter.PageAdapter;
import com.ixbevo.adapter.SceneListAdapter;
import com.ixbevo.data.BleData;
import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.model.SceneChangedEvent;
import com.ixbevo.model.SwitchOutMapEvent;
import com.ixbevo.model.SwitchToDetailEvent;
import com.ixbevo.net.HttpUtils;
import com.ixbevo.sensor2.MonitorRecord;
import com.ixbevo.ui.FixedRelativeLayout;
import com.ixbevo.ui.FixedWebView;
import com.ixbevo.ui.MlogTextView;
import com.ixbevo.ui.OnProgress;
import com.ixbevo.ui.WebviewViewPager;
import com.ixbevo.ui.XListView;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BleBindHelper;
import com.ixbevo.utils.BluetoothLeService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Home page of the app: shows the sensor readings, the scene list and the weather map.<br>
 * Implements
 * <ul>
 * <li>{@link XListView.RefreshListener}</li> 
 * <li>{@link View.OnClickListener}</li>
 * <li>{@link View.OnTouchListener}</li>
 * </ul>
 *
 */
public class HomeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, XListView.RefreshListener {

    private static final int LIMIT_VALUE = 120;
    static final String INDEX_URL = "http://wx.weatherapp.example/apps/weatheron/index.html";
    
    private static final String TAG = "HomeFragment";
    private static final boolean DEBUG = true;
    
    /**
     * Formats every shown number with one decimal and at least one integer digit, so 77 shows as
     * "77.0".
     */
    private NumberFormat decimalFormat = new DecimalFormat("#0.0");

    private FixedWebView mapWebView;

    TextView deviceStateText;
    /**
     * Last location given to updateLocAqi, set even when the network check that follows fails.
     */
    BDLocation lastLocation;
    MlogTextView airValue;
    MlogTextView airDesc;
    MlogTextView airFrom;

    private XListView sceneList;
    private SceneListAdapter sceneAdapter;
    
    private PageAdapter pagerAdapter;
    private WebviewViewPager pager;

    private ImageView refreshIcon;
    private ImageView scrollIcon;
    private FixedRelativeLayout deviceStateLayout;

    private OnProgress tempProgress;
    private OnProgress humidityProgress;
    private OnProgress aviProgress;
    private OnProgress pressureProgress;

    private MlogTextView tempValue;
    private MlogTextView humidityValue;
    private MlogTextView aviValue;
    private MlogTextView pressureValue;

    private OnProgress cardTempProgress;
    private OnProgress cardHumidityProgress;
    private OnProgress cardAviProgress;
    private OnProgress cardPressureProgress;

    private MlogTextView cardTempValue;
    private MlogTextView cardHumidityValue;
    private MlogTextView cardAviValue;
    private MlogTextView cardPressureValue;

    private GestureDetector gestureDetector;

    /**
     * Counts non-null readings handled by updateWeatherData. Its value picks whether a reading
     * refreshes scene notifications or uploads a log, and every branch adds one.
     */
    private int updateCounter = 0;

    /**
     * Both unit flags are read again from preferences on every reading, so a changed setting shows
     * on the next reading.
     */
    private boolean isTempCelsius;
    private boolean isPressureHpa;
    private WeatherNotificationLoader notificationLoader;

    /**
     * Notification entries per scene key built from the latest reading and handed to the scene
     * adapter.
     */
    private HashMap<String, WeatherNotificationLoader.NotificationEntry> sceneDataMap;
    
    BluetoothLeService bleService = null;

    /*
        Host activity
    */
    public LandScapeActivity activity = null;
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast means this fragment can only attach to a LandScapeActivity. The BLE service
        // reference is copied once here, so a later reassignment of the activity's field is not
        // seen.
        this.activity = (LandScapeActivity)activity;
        this.bleService = this.activity.bleService;
    }

    /**
     * True until the first reading has arrived; only that first reading
     * is inserted into the BLE database.
     */
    private boolean firstData = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives for the fragment's
        // whole life, not only while its view exists.
        getContext().registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Field initialisers run when the fragment is constructed, so this is already set when
     * onCreate registers it.
     */
    private BroadcastReceiver connectivityReceiver = new NetworkChangeReceiver(this);

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root.
        View v = inflater.inflate(R.layout.fragment_home, null);        
        pager = (WebviewViewPager)v.findViewById(R.id.pager);
        // The pager must be found before initViews, which sets its adapter and listener.
        initViews(v);
        // Paired with the unregister call in onDestroyView.
        WeatherOn.getEventBus().register(this);

        return v;
    }

    private void initViews(View v) {
    	notificationLoader = WeatherNotificationLoader.getInstance();

        List<View> pagerViews = new ArrayList<View>();
        // Each page is inflated on its own. The left and right pages share view ids, so every
        // lookup below is scoped to its page to keep the home gauges and the card gauges apart.
        View homePageLeft = LayoutInflater.from(getContext()).inflate(R.layout.home_page_left, null);
        View homePageRight = LayoutInflater.from(getContext()).inflate(R.layout.home_page_right, null);
        View homePageMap = LayoutInflater.from(getContext()).inflate(R.layout.home_page_map, null);

        refreshIcon = (ImageView)homePageLeft.findViewById(R.id.home_refresh);
        scrollIcon = (ImageView)homePageLeft.findViewById(R.id.home_scroll);
        deviceStateText = (TextView)homePageLeft.findViewById(R.id.device_state);
        deviceStateLayout = (FixedRelativeLayout)homePageLeft.findViewById(R.id.home_device_state);
        deviceStateLayout.setOnClickListener(this);
        // Touches on the state area go to the host activity. Clicks come to onClick, which has no
        // case for this id and so does nothing.
        deviceStateLayout.setOnTouchListener(activity);
        tempProgress = (OnProgress)homePageLeft.findViewById(R.id.progress_temp);
        tempValue = (MlogTextView)homePageLeft.findViewById(R.id.progress_temp_value);
        humidityProgress = (OnProgress)homePageLeft.findViewById(R.id.progress_hum);
        humidityValue = (MlogTextView)homePageLeft.findViewById(R.id.progress_hum_value);
        aviProgress = (OnProgress)homePageLeft.findViewById(R.id.progress_avi);
        aviValue = (MlogTextView)homePageLeft.findViewById(R.id.progress_avi_value);
        pressureProgress = (OnProgress)homePageLeft.findViewById(R.id.progress_presure);
        pressureValue = (MlogTextView)homePageLeft.findViewById(R.id.progress_presure_value);

        cardTempProgress = (OnProgress)homePageRight.findViewById(R.id.progress_temp);
        cardTempValue = (MlogTextView)homePageRight.findViewById(R.id.progress_temp_value);
        cardHumidityProgress = (OnProgress)homePageRight.findViewById(R.id.progress_hum);
        cardHumidityValue = (MlogTextView)homePageRight.findViewById(R.id.progress_hum_value);
        cardAviProgress = (OnProgress)homePageRight.findViewById(R.id.progress_avi);
        cardAviValue = (MlogTextView)homePageRight.findViewById(R.id.progress_avi_value);
        cardPressureProgress = (OnProgress)homePageRight.findViewById(R.id.progress_presure);
        cardPressureValue = (MlogTextView)homePageRight.findViewById(R.id.progress_presure_value);

        airValue=(MlogTextView)homePageLeft.findViewById(R.id.home_air);
        airDesc = (MlogTextView)homePageLeft.findViewById(R.id.home_air_desc);
        airFrom = (MlogTextView)homePageLeft.findViewById(R.id.home_air_from);

        sceneList = (XListView)homePageRight.findViewById(R.id.scene_list);
        // The list starts from every stored scene, and onSceneChanged reloads it the same way.
        ArrayList<SceneData> scenes = SceneDataStore.getInstance(getContext()).queryAll();
        sceneAdapter = new SceneListAdapter(getActivity(), scenes);
        sceneList.setAdapter(sceneAdapter);
        sceneList.setPullRefreshEnable(true);
        // Pull-up load-more opens the scene picker through onLoadMore.
        sceneList.setPullLoadEnable(true);
        sceneList.setXListViewListener(this);

        // Runs after all sixteen gauge and value views are found, since it sets every bar.
        setupProgressRanges();

        homePageLeft.findViewById(R.id.ripple).setOnTouchListener(new RippleTouchListener(this));
        homePageLeft.findViewById(R.id.home_temp_parent).setOnClickListener(this);
        homePageLeft.findViewById(R.id.home_hum_parent).setOnClickListener(this);
        homePageLeft.findViewById(R.id.home_avi_parent).setOnClickListener(this);
        homePageLeft.findViewById(R.id.home_presure_parent).setOnClickListener(this);

        mapWebView = (FixedWebView)homePageMap.findViewById(R.id.webview);
        // WebviewViewPager leaves the web view its touches, so the map page's flings are seen here.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        mapWebView.setOnTouchListener(this);
        WebSettings webviewSettings = mapWebView.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setUseWideViewPort(false);
        webviewSettings.setSupportMultipleWindows(false);
        webviewSettings.setLoadWithOverviewMode(true);
        // Loads the map from whatever AppConfig.apiUrl returns for the weather API, with INDEX_URL
        // passed as its last argument.
        mapWebView.loadUrl(AppConfig.apiUrl(getActivity(), AppConfig.WEATHER_API, INDEX_URL));        
        
        // Adding order fixes the indices: 0 is the map, 1 the gauges and 2 the cards and scenes.
        // onSwitchOutMap and the start page rely on index 1 being the gauges.
        pagerViews.add(homePageMap);
        pagerViews.add(homePageLeft);
        pagerViews.add(homePageRight);
        pagerAdapter = new PageAdapter(pagerViews);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new HomeFragmentPageListener(this));
        pager.setCurrentItem(1);
        // A limit of 3 covers every page, so the web view and gauges stay alive while off screen.
        pager.setOffscreenPageLimit(3);

        // Loads criterion models before any reading arrives; updateWeatherData calls this again on
        // each reading.
        notificationLoader.getCriterionModels();
    }
    
    /**
     * Gives each home gauge and its card twin the same bounds and colours. Temperature uses -18
     * and 80 and pressure 300 and 1100, matching the Celsius and hectopascal values the bars are
     * always fed. It is called again when a null reading arrives.
     */
    private void setupProgressRanges() {
        tempProgress.setRange(80, -18, -18, getResources().getColor(R.color.prgress_temp), getResources().getColor(R.color.prgress_temp_half));        
        humidityProgress.setRange(100, 0, 0, getResources().getColor(R.color.prgress_other), getResources().getColor(R.color.prgress_other_half));       
        aviProgress.setRange(11, 0, 0, getResources().getColor(R.color.prgress_other), getResources().getColor(R.color.prgress_other_half));        
        pressureProgress.setRange(1100, 300, 300, getResources().getColor(R.color.prgress_other), getResources().getColor(R.color.prgress_other_half));        
        
        cardTempProgress.setRange(80, -18, -18, getResources().getColor(R.color.prgress_temp), getResources().getColor(R.color.prgress_temp_half));
        cardHumidityProgress.setRange(100, 0, 0, getResources().getColor(R.color.prgress_other), getResources().getColor(R.color.prgress_other_half));
        cardAviProgress.setRange(11, 0, 0, getResources().getColor(R.color.prgress_other), getResources().getColor(R.color.prgress_other_half));
        cardPressureProgress.setRange(1100, 300, 300, getResources().getColor(R.color.prgress_other), getResources().getColor(R.color.prgress_other_half));
    }

    /**
     * Shows a new sensor reading (temperature, humidity, avi, pressure).
     * A null reading clears the displayed values.
     */
    public void updateWeatherData(MonitorRecord data) {
        if (data != null) {
            try {
                if (firstData) {
                	Log.i(TAG, "处理连接上当前时间的数据，防止当前时间数据为空.");
                    BleDataStore.getInstance(getContext()).insertData(new BleData(data));
                    firstData = false;
                }
                double temp = data.getTemperature();
                // The bars always get Celsius and, below, hectopascals, whatever units the text
                // uses, so they stay within the ranges from setupProgressRanges.
                tempProgress.setValue((float)temp);
                cardTempProgress.setValue((float)temp);
                float humidity = (float) data.getHumidity();
                humidityProgress.setValue(humidity);
                cardHumidityProgress.setValue(humidity);                
                float uvIndex = (float) data.getUvIndex();
                aviProgress.setValue(uvIndex);
                cardAviProgress.setValue(uvIndex);
                // getPressure times 0.01, so 100000 puts 1000 on the bar.
                pressureProgress.setValue((float)(data.getPressure() * 0.01));
                cardPressureProgress.setValue((float)(data.getPressure() * 0.01));

                String uStatePre=AppUtils.getPreference(getActivity(),
    					BleBindHelper.unitPressureKey);
    			// A missing or empty preference, or "0", means hectopascals; any other value means
    			// kilopascals.
    			if(TextUtils.isEmpty(uStatePre)) {
    				isPressureHpa = true;
    			}else {
    				isPressureHpa = uStatePre.equals("0") ? true : false;
    			}
    			
                String uStateTemp=AppUtils.getPreference(getActivity(),
    					BleBindHelper.unitTempKey);
    			// A missing or empty preference, or "0", means Celsius; any other value means
    			// Fahrenheit.
    			if(TextUtils.isEmpty(uStateTemp)) {
    				isTempCelsius = true;
    			}else {
    				isTempCelsius = uStateTemp.equals("0") ? true : false;
    			}
                
                if(!isTempCelsius) {
                	// Celsius to Fahrenheit: 25 gives 25*1.8+32 = 77, shown as "77.0".
                	double tt = temp*1.8+ 32;
                	// Home gauges use 26 dp numbers with 13 dp units; the cards use 18 and 10.
                	setStyledText(26, 13, tempValue, decimalFormat.format(tt), getString(R.string.settings_temp_unit_fahrenheit));
                	setStyledText(18, 10, cardTempValue, decimalFormat.format(tt), getString(R.string.settings_temp_unit_fahrenheit));
                }else {
                	setStyledText(26, 13, tempValue, decimalFormat.format(temp), getString(R.string.settings_temp_unit_celsius));
                	setStyledText(18, 10, cardTempValue, decimalFormat.format(temp), getString(R.string.settings_temp_unit_celsius));
                }

                double pressure = data.getPressure();
                if(!isPressureHpa) {
                	// For a pressure of 100000, kPa shows "100.0" and the hPa branch below shows
                	// "1000.0".
                	double p = pressure*0.001;
                	setStyledText(26, 13, pressureValue, decimalFormat.format(p), getString(R.string.settings_pressure_kpa));
                	setStyledText(18, 10, cardPressureValue, decimalFormat.format(p), getString(R.string.settings_pressure_kpa));
                }else {
                	double p = pressure*0.01;
                	setStyledText(26, 13, pressureValue, decimalFormat.format(p), getString(R.string.settings_pressure_hpa));
                	setStyledText(18, 10, cardPressureValue, decimalFormat.format(p), getString(R.string.settings_pressure_hpa));
                }

                setStyledText(26, 13, humidityValue, decimalFormat.format(data.getHumidity()), "%");
                setStyledText(18, 10, cardHumidityValue, decimalFormat.format(data.getHumidity()), "%");
                
                // The UV index has an empty unit, so its second span covers nothing.
                setStyledText(26, 13, aviValue, decimalFormat.format(data.getUvIndex()), "");
                setStyledText(18, 10, cardAviValue, decimalFormat.format(data.getUvIndex()), "");

                // The reading goes to the loader first, so the notification map built below
                // reflects it.
                notificationLoader.setWeatherProvider(data);
                notificationLoader.getCriterionModels();
                // Counter values 0, 5, 10 and so on refresh scene details, and values 3, 183, 363
                // and so on upload a log, once every 180 readings. A value that is 3 mod 180 is
                // also 3 mod 5, so it is never caught by the first branch.
                if (updateCounter % 5 == 0) {
                    sceneDataMap = notificationLoader.buildNotificationMap(data);
                    sceneAdapter.setDetails(sceneDataMap);
                    ++updateCounter;
                } else if (updateCounter % 180 == 3) {
                	
                	// Saved address with colons removed and lower-cased, so "AA:BB:CC" becomes
                	// "aabbcc".
                	String device_id = AppUtils.getPreference(getActivity(), "BM_STATE_ADDR").replaceAll(":", "").toLowerCase().trim();
                	// Coordinates stay 0, 0 when the activity has no current location.
                	double lon = 0;
                	double lat = 0;
                	if(LandScapeActivity.currentLocation!=null) {
                		lon = LandScapeActivity.currentLocation.getLongitude();
                		lat = LandScapeActivity.currentLocation.getLatitude();
                	}
                	
                	Log.i(TAG, "Send the update last active to server.");
                	Log.i(TAG, "The deviceID: "+device_id+". Lon: "+lon+". Lat: "+lat);
                	AppUtils.sendWeatherLog(data, device_id, lon, lat);
                    ++updateCounter;
                } else {
                    ++updateCounter;
                }
            } catch (Exception e) {
            	Log.e(TAG, e.toString());
                showToast("data has error!");
            }
        } else {
            // A null reading blanks both gauge sets and applies the ranges again. The counter,
            // unit flags and scene details are left as they are.
            tempValue.setText("--");
            humidityValue.setText("--");
            aviValue.setText("--");
            pressureValue.setText("--");
            
            cardTempValue.setText("--");
            cardHumidityValue.setText("--");
            cardAviValue.setText("--");
            cardPressureValue.setText("--");
            
            setupProgressRanges();
        }
    }
    
    public void reloadMap() {
        // Null until onCreateView has built the views, so an early call does nothing.
        if (mapWebView != null) {
            mapWebView.reload();
        }
    }

    /**
     * Builds value plus unit as one string, sizing the value to valueSize dp and the unit to
     * unitSize dp, so "55.0"+"%" gets spans 0–4 and 4–5. A null view or empty value leaves the
     * view unchanged.
     */
    private void setStyledText(int valueSize, int unitSize, TextView view, String value, String unit) {
        if (view == null || TextUtils.isEmpty(value)) {
            return;
        }

        SpannableString builder = new SpannableString(value + unit);
        if(unit.contains(getString(R.string.settings_pressure_hpa)) || unit.contains(getString(R.string.settings_pressure_kpa))) {
        	builder.setSpan(new AbsoluteSizeSpan(valueSize, true), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	builder.setSpan(new AbsoluteSizeSpan(unitSize, true), value.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else {
        	builder.setSpan(new AbsoluteSizeSpan(valueSize, true), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	builder.setSpan(new AbsoluteSizeSpan(unitSize, true), value.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        view.setText(builder);
    }

    /**
     * Requests the air quality for the given location.
     * @param loc The location point.
     */
    public void updateLocAqi(BDLocation loc) {
    	Log.i(TAG, "updateLocAqi");
        if (loc == null) return;
        // Stored before the network check, so the location is kept even when offline.
        lastLocation = loc;
        if (checkNetwork()) {
            // The path ends with /<longitude>/<latitude>.json of the given location.
            String url = AppConfig.apiUrl(getActivity(), AppConfig.WEATHER_API, "http://api.weatherapp.example:8000/api/weather/v1/hw/aqi/ob/coor/"
                            + loc.getLongitude() + "/" + loc.getLatitude() + ".json");
            HttpUtils.get(getActivity(), url, new WeatherQueryCallback(this, url));
        } else {
            // Without a network the air value shows "-" and the source line a fixed message;
            // airDesc keeps its old text.
            airValue.setText("-");
            airFrom.setText("无法连接到监测站");
        }
    }

    protected boolean checkNetwork() {
        // A detached fragment reports no network and shows no toast, since there is no activity to
        // show it on.
        if (getActivity() == null || isDetached()) return false;
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            showToast(getString(R.string.network_not_connected));
            return false;
        }
        return true;
    }

    protected void showToast(String info) {
        // Null or empty messages show nothing.
        if (!TextUtils.isEmpty(info)) {
            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set at construction, before initViews passes it to the GestureDetector.
     */
    private GestureDetector.OnGestureListener gestureListener = new FlingGestureListener(this);

    /**
     * Paints a filled circle centred at 40, 40 whose radius is 40 minus radius, so radius 0 draws
     * a 40 px circle and radius 40 a circle of size zero.
     */
    private class RippleView extends View {
        private Paint paint = new Paint();
        float radius;

        public RippleView(Context context) {
            super(context);
            paint.setColor(getResources().getColor(R.color.ripple_material_dark));
            paint.setAntiAlias(true);
            radius = 0;
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(40, 40, 40-radius, paint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException for a receiver
            // that is not registered.
            getContext().unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
        	Log.e(TAG, ex.toString());
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WeatherOn.getEventBus().unregister(this);
    }
    
    /**
     * Matches the text against string resources. Searching or connecting shows the spinning icon,
     * and online shows the on icon. Offline, not bound and any unknown text show the off icon and
     * stop the spin.
     */
    public void updateDeviceState(String string) {
        deviceStateText.setText(string);
        if (string.equals(getString(R.string.mlog_offline))) {
            refreshIcon.setImageResource(R.drawable.device_off);
            scrollIcon.setVisibility(View.GONE);
            scrollIcon.clearAnimation();
        } else if (string.equals(getString(R.string.mlog_online))) {
            refreshIcon.setImageResource(R.drawable.device_on);
            scrollIcon.setVisibility(View.GONE);
            scrollIcon.clearAnimation();
        } else if (string.equals(getString(R.string.mlog_searching)) ||
                   string.equals(getString(R.string.bm_connecting))) {
            refreshIcon.setImageResource(R.drawable.device_off);
            scrollIcon.setVisibility(View.VISIBLE);
            // One turn about the icon's centre every 1800 ms, repeated without end at constant
            // speed.
            RotateAnimation switchDevicesAnimation = new RotateAnimation(
            		0, 359, 
            		Animation.RELATIVE_TO_SELF, 0.5f,  
            		Animation.RELATIVE_TO_SELF,0.5f);
            switchDevicesAnimation.setRepeatMode(0);              
            switchDevicesAnimation.setRepeatCount(Animation.INFINITE);              
            switchDevicesAnimation.setInterpolator(new LinearInterpolator());              
            switchDevicesAnimation.setDuration(1800);             
            scrollIcon.startAnimation(switchDevicesAnimation);            
        } else if (string.equals(getString(R.string.bm_not_bind))) {
            refreshIcon.setImageResource(R.drawable.device_off);
            scrollIcon.setVisibility(View.GONE);
            scrollIcon.clearAnimation();
        } else {
            refreshIcon.setImageResource(R.drawable.device_off);
            scrollIcon.setVisibility(View.GONE);
            scrollIcon.clearAnimation();
        }

    }
    
    public void updateProgress(int progress) {
    	Log.d(TAG, "update progress:"+progress);
        // 42 shows "42%", replacing the state text until the next updateDeviceState.
        deviceStateText.setText(progress+"%");
    }

    @Override
    public void onClick(View view) {
        // Each gauge tile asks, through the bus, for the detail view of its measure. Ids with no
        // case, such as the device state area, do nothing.
        switch (view.getId()) {
        case R.id.home_temp_parent:
            WeatherOn.getEventBus().post(new SwitchToDetailEvent(DetailFragment.SHOW_TYPE_TEMP));
            break;
        case R.id.home_hum_parent:
            WeatherOn.getEventBus().post(new SwitchToDetailEvent(DetailFragment.SHOW_TYPE_HUMIDITY));
            break;
        case R.id.home_avi_parent:
            WeatherOn.getEventBus().post(new SwitchToDetailEvent(DetailFragment.SHOW_TYPE_UV));
            break;
        case R.id.home_presure_parent:
            WeatherOn.getEventBus().post(new SwitchToDetailEvent(DetailFragment.SHOW_TYPE_PRESSURE));
            break;
        }
    }

    /**
     * The map page's touches also go to the fling detector; the web view still gets every one.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    		Log.i(TAG, "onLoadMore");
        // Opens the scene picker half a second after the load-more gesture, posted on the list so
        // it runs on the UI thread.
        sceneList.postDelayed(new OpenScenePickTask(this), 500);
    }

    @com.squareup.otto.Subscribe
    public void onSwitchOutMap(SwitchOutMapEvent event) {
        // Index 1 is the gauges page, so leaving the map lands there.
        pager.setCurrentItem(1);
    }
    
    @com.squareup.otto.Subscribe
    public void onSceneChanged(SceneChangedEvent event) {
        // Replaces the adapter's scenes with a fresh query of every stored scene.
        sceneAdapter.setScenes(SceneDataStore.getInstance(getContext()).queryAll());
    }
}
