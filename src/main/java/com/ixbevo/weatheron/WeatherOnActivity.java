/*
 * Home screen for a Bluetooth weather sensor. It shows live temperature, pressure, humidity and UV
 * readings in the chosen units, a sorted scene list sized to fit inside a scroll view, the current
 * place, time and air quality, and a drawer of settings. onCreate runs in order: it looks up the
 * views, registers one receiver for Bluetooth, scan, connection, OTA and history broadcasts,
 * starts and binds the BLE service, checks for an app update and sets up feedback. Readings arrive
 * as bus events and go through updateWeatherUi, which also feeds notificationLoader and refreshes
 * the scene adapter. The location result is handed to handler; the static location it yields is
 * shared by the AQI request, the location text and the periodic server report.
 */
package com.ixbevo.weatheron;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ixbevo.adapter.SwipeSceneAdapter;
import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.location.LocationObserver;
import com.ixbevo.model.HistoryDoneEvent;
import com.ixbevo.model.HistoryProgressEvent;
import com.ixbevo.model.MonitorEvent;
import com.ixbevo.net.HttpUtils;
import com.ixbevo.sensor.HistoryService;
import com.ixbevo.sensor2.MonitorRecord;
import com.ixbevo.sensor2.Notifier;
import com.ixbevo.ui.MlogTextView;
import com.ixbevo.ui.ScenePopupController;
import com.ixbevo.ui.SwipeListView;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;
import com.ixbevo.utils.ScreenShareHelper;
import com.squareup.otto.Subscribe;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles clicks for every view initViews registers, receives location results as the listener
 * passed to LocationObserver, and receives scene choices from the popup as ScenePopupController's
 * listener.
 */
public class WeatherOnActivity extends BaseActivity implements View.OnClickListener, BDLocationListener,
        ScenePopupController.SceneSelectListener {
    private static final boolean DEBUG = true;
    private static final String TAG = "WeatherOnActivity";
    /**
     * The what of the message onReceiveLocation sends to handler.
     */
    private static final int MSG_LOCATION = 0;
    /**
     * Request code given to the enable-Bluetooth screen and matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Stored value "1" means Fahrenheit; an empty value or "0" means Celsius, as setTempUnit reads
     * it.
     */
    private static final String TEMP_UNIT_PREF_KEY = "SP_UNIT_TEMP";
    /**
     * An empty value or "0" means hPa and "1" means kPa, as setPressureUnit reads it.
     */
    private static final String PRESSURE_UNIT_PREF_KEY = "SP_UNIT_PRESURE";
    /**
     * Shared by the whole screen. It stays null until updateLocation receives a fix, and until
     * then fetchAqi does nothing and the server report sends 0.0 for both coordinates.
     */
    public static BDLocation location = null;
    /**
     * Looked up in checkBluetooth and used only there to reach the adapter.
     */
    private static BluetoothManager bluetoothManager;
    private LinearLayout rootLayout;
    MonitorFragment monitorFragment;
    /**
     * Cleared by checkBluetooth when the device lacks the LE feature or has no adapter.
     */
    private boolean bleSupported = true;
    boolean bluetoothEnabled = false;
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Formats with one decimal and at least one integer digit, so 21.46 gives "21.5" and 0.04
     * gives "0.0".
     */
    private NumberFormat decimalFormat = new DecimalFormat("#0.0");
    /**
     * Set only by setTempUnit from the stored preference.
     */
    private boolean useCelsius;
    private NestedScrollView scrollView;
    private MlogTextView temperatureView;
    private MlogTextView pressureView;
    private MlogTextView humidityView;
    private MlogTextView uviView;
    /**
     * Set first in initViews and then again by every setPressureUnit call.
     */
    private boolean usePressureHpa;
    private WeatherNotificationLoader notificationLoader;
    /**
     * Built from the latest reading on every fifth counted reading and handed to the scene adapter
     * as item descriptions.
     */
    private HashMap<String, WeatherNotificationLoader.NotificationEntry> weatherCache;
    private DrawerLayout drawerLayout;
    ScenePopupController addMenu;
    SwipeListView sceneList;
    SwipeSceneAdapter sceneAdapter;
    SceneDataStore sceneStore;
    private TextView aqiView;
    TextView aqiLocationView;
    FeedbackAgent feedbackAgent;
    BluetoothLeService bleService;
    /**
     * Holds the activity weakly. It receives the MSG_LOCATION message, the init task and the
     * delayed share and OTA tasks.
     */
    AppUtils.WeakActivityHandler handler = new WeatherOnHandler(this, this);
    private LocationObserver locationHelper;
    private TextView locationView;
    private TextView locationDescView;
    ScreenShareHelper shareHelper;
    private Button celsiusButton;
    private Button fahrenheitButton;
    private Button kpaButton;
    private Button hpaButton;
    Button bindButton;
    private ImageView loadingView;
    private AlertDialog upgradeDialog;
    private ProgressBar otaProgressBar;
    private ProgressBar historyProgress;
    /**
     * Posted once to handler at the end of initViews.
     */
    private Runnable initTask = new PeriodicTask(this);
    /**
     * Registered in registerBleReceivers and unregistered in onDestroy; onHistoryDoneEvent also
     * calls it directly.
     */
    private BroadcastReceiver stateReceiver = new WeatherBroadcastReceiver(this);
    AlertDialog otaProcessDialog;
    AlertDialog historyDialog;
    boolean deviceDisconnected = false;
    /**
     * Set by onUpgradeComplete once the device reports a finished OTA.
     */
    boolean upgradeDone = false;
    /**
     * Drives the throttling in updateWeatherUi. It advances once per handled reading and does not
     * move while the readings are scrolled out of view, when the record is null, or when an
     * exception cuts the update short.
     */
    private int updateCounter = 0;
    private UMShareListener shareListener = new ShareListener(this);
    private final ServiceConnection bleServiceConnection = new BleServiceConnection(this);

    /**
     * A null or empty URL shows nothing. Unlike showOtaPrompt, this builds a new dialog on
     * every call.
     */
    void showUpgradeDialog(String downloadUrl) {
        // The confirm listener receives downloadUrl; the cancel listener only gets the activity.
        if(!TextUtils.isEmpty(downloadUrl)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("发现新版本，是否升级？");
            builder.setNegativeButton(R.string.ota_no, new DismissClickListener(this));
            builder.setPositiveButton(R.string.ota_yes, new ConfirmClickListener(this, downloadUrl));
            builder.create().show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // super.onCreate and setContentView must come first, because initViews looks up views and
        // the fragment from this layout.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_weather_on);
        // Runs before the receiver is registered and the service is bound, so every field those
        // steps and their callbacks can touch is already set.
        this.initViews();
        this.registerBleReceivers();
        this.bindBleService();
        this.checkUpgrade();
        this.initFeedback();
    }

    /**
     * Syncs feedback and turns on audio feedback and feedback push. UserInfoUpdateTask then runs
     * on its own thread so it stays off the main thread.
     */
    private void initFeedback() {
        this.feedbackAgent = new FeedbackAgent(this);
        this.feedbackAgent.sync();
        this.feedbackAgent.openAudioFeedback();
        this.feedbackAgent.openFeedbackPush();
        (new Thread(new UserInfoUpdateTask(this))).start();
    }

    private void checkUpgrade() {
        // Starts UpdateChecker without waiting for it; showUpgradeDialog turns a download URL into
        // a prompt.
        Log.i("WeatherOnActivity", "dealUpgrade");
        (new UpdateChecker(this)).start();
    }

    private void registerBleReceivers() {
        // One filter takes the system Bluetooth state change and the app's own actions for scan
        // start, stop, timeout and failure, connecting, GATT connect and disconnect, monitor
        // readings, OTA begin, finish and failure, history begin, data and end, battery level, and
        // upgrade progress and failure. All of them go to stateReceiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.ixbevo.weatheron.blescantimeout");
        filter.addAction("com.ixbevo.weatheron.blestartscan");
        filter.addAction("com.ixbevo.weatheron.blestopscan");
        filter.addAction("com.ixbevo.weatheron.blefailedtoscan");
        filter.addAction("com.ixbevo.weatheron.blebegintoconnect");
        filter.addAction("com.ixbevo.weatheron.blefailedtoconnected");
        filter.addAction("com.ixbevo.ble.common.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.ixbevo.ble.common.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_MONITOR_NOTIFICATION");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_BEGIN_OTA");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_FINISH_OTA");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_FAILED_OTA");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_BEGIN");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_NOTIFICATION");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_END");
        filter.addAction("com.example.ti.ble.sensortag.ACTION_BATTERYLEVEL_NOTIFICATION");
        filter.addAction("com.ixbevo.weatheron.ota.upgrade");
        filter.addAction("com.ixbevo.weatheron.progress");
        filter.addAction("com.ixbevo.weatheron.ota_failed");
        this.registerReceiver(this.stateReceiver, filter);
    }

    /**
     * Shows one of three states on the centre ball. If no device name is stored, it shows not
     * bound with the disabled look and no spinner. If a device is bound and connected, it shows
     * online. If bound but not connected, it shows offline and starts a scan unless one is
     * running. Whenever the service reports a scan in progress, the searching label and spinner
     * replace the label set above.
     */
    final void refreshBleStatus() {
        String deviceName = AppUtils.getPreference(this, "BM_STATE_NAME");
        // An empty stored name means no device has been bound; the home_mid_ball click relies on
        // the label this branch sets.
        if(TextUtils.isEmpty(deviceName)) {
            this.bindButton.setText(this.getString(R.string.bm_not_bind));
            this.bindButton.setBackgroundResource(R.drawable.home_mid_bal_disable);
            this.loadingView.clearAnimation();
            this.loadingView.setVisibility(View.GONE);
        } else {
            if(this.bleService != null && this.bleService.isTargetConnected()) {
                this.bindButton.setBackgroundResource(R.drawable.home_mid_ball);
                this.bindButton.setText(this.getString(R.string.mlog_online));
            } else {
                this.bindButton.setBackgroundResource(R.drawable.home_mid_bal_disable);
                this.bindButton.setText(this.getString(R.string.mlog_offline));
                // bleService can be null before onResume or the service connection has supplied
                // it; then no scan starts and only the labels change.
                if(this.bleService != null && !this.bleService.isScanning()) {
                    this.bleService.scanLeDevice(true);
                }
            }

            // Checked after a scan may have just been started above, so a scan that reports as
            // running at once shows searching straight away.
            if(this.bleService != null && this.bleService.isScanning()) {
                this.bindButton.setText(this.getString(R.string.mlog_searching));
                this.startLoadingAnimation();
            } else {
                this.loadingView.clearAnimation();
                this.loadingView.setVisibility(View.GONE);
            }
        }

    }

    final void onUpgradeError() {
        // The progress dialog is closed only if it exists and is showing, so this is harmless
        // before any OTA dialog was built.
        this.showToast("抱歉，升级过程中出现错误!");
        if(this.otaProcessDialog != null && this.otaProcessDialog.isShowing()) {
            this.otaProcessDialog.dismiss();
        }

    }

    final void onUpgradeComplete() {
        this.showToast("升级完成，请等待10秒设备重启！");
        this.upgradeDone = true;
        if(this.otaProcessDialog != null && this.otaProcessDialog.isShowing()) {
            // OtaTimeoutTask runs 10000 ms later, matching the ten-second restart wait in the
            // toast, and only when the progress dialog is still on screen.
            this.handler.postDelayed(new OtaTimeoutTask(this), 10000L);
        }

    }

    void updateUpgradeProgress(int progress) {
        Log.i("WeatherOnActivity", "progress:" + progress);
        // otaProgressBar is assigned only in showOtaProgressDialog, so progress must follow that
        // call. The bar's max is 100, so values are read as percent.
        this.otaProgressBar.setProgress(progress);
    }

    final void showOtaPrompt() {
        // Built on the first call and reused, so repeated OTA prompts show the same dialog.
        if(this.upgradeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.ota_title));
            builder.setTitle("提示");
            builder.setNegativeButton(R.string.ota_no, new CancelClickListener(this));
            builder.setPositiveButton(R.string.ota_yes, new OtaConfirmDialogListener(this));
            this.upgradeDialog = builder.create();
        }

        this.upgradeDialog.show();
    }

    final void showOtaProgressDialog() {
        // The dialog and its progress bar are created once, and each later call reuses them.
        if(this.otaProcessDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("升级");
            builder.setView(R.layout.ota_process);
            View view = LayoutInflater.from(this).inflate(R.layout.ota_process, null);
            this.otaProgressBar = (ProgressBar)view.findViewById(R.id.ota_process);
            builder.setView(view);
            this.otaProcessDialog = builder.create();
        }

        // Reapplied on every call: no cancelling, and a max of 100 for percent progress.
        this.otaProcessDialog.setCancelable(false);
        this.otaProgressBar.setMax(100);
        // The isShowing check lets repeated begin broadcasts call this without stacking dialogs.
        if(!this.otaProcessDialog.isShowing()) {
            this.otaProcessDialog.show();
        }

    }

    /**
     * Redraws the four reading tiles from one record. A null record shows "--" in each tile. A
     * real record is formatted in the chosen units, passed to notificationLoader, and then
     * counted. The count either refreshes the scene list, sends a report to the server, or does
     * nothing more.
     */
    void updateWeatherUi(MonitorRecord record) {
        double latitude = 0.0D;
        Log.i("WeatherOnActivity", "mPresure:" + this.pressureView.getScrollY());
        Log.i("WeatherOnActivity", "mPresure:" + this.pressureView.getY());
        Log.i("WeatherOnActivity", "visiable:" + this.scrollView.getScrollY());
        View focused = this.getCurrentFocus();
        if(focused != null) {
            Log.i("WeatherOnActivity", "x:" + focused.getPaddingTop());
        }
        // When the scroll offset is past the pressure tile's top, the reading is dropped and the
        // counter does not move.
        if(this.scrollView.getScrollY() > this.pressureView.getY()) {
            Log.i("WeatherOnActivity", "not in view,return.");
        } else if(record != null) {
            try {
                double temperature = record.getTemperature();
                String text;
                if(!this.useCelsius) {
                    // Celsius to Fahrenheit as C × 1.8 + 32; for example 21.5 gives 70.7.
                    text = "温度\n" + this.decimalFormat.format(temperature * 1.8D + 32.0D);
                    setStyledText(this.temperatureView, text, this.getString(R.string.settings_temp_unit_fahrenheit));
                } else {
                    text = "温度\n" + this.decimalFormat.format(temperature);
                    setStyledText(this.temperatureView, text, this.getString(R.string.settings_temp_unit_celsius));
                }

                // the raw pressure is scaled by 0.001 for kPa and by 0.01 for hPa
                double pressure = record.getPressure();
                if(!this.usePressureHpa) {
                    text = this.decimalFormat.format(pressure * 0.001D);
                    // For example 100800 gives "100.8" here and "1008.0" in the hPa branch. The
                    // unit ends in a line break and the label, so the label sits under the number.
                    // setStyledText takes its large-number branch only if the unit resource
                    // contains lowercase kpa or hpa.
                    setStyledText(this.pressureView, text, this.getString(R.string.settings_pressure_kpa) + "\n气压");
                } else {
                    text = this.decimalFormat.format(pressure * 0.01D);
                    setStyledText(this.pressureView, text, this.getString(R.string.settings_pressure_hpa) + "\n气压");
                }

                text = "湿度\n" + this.decimalFormat.format(record.getHumidity());
                setStyledText(this.humidityView, text, "%");
                text = "紫外线\n" + this.decimalFormat.format(record.getUvIndex());
                // UV has no unit and a three-character label, so it is styled here instead of in
                // setStyledText. [0,3) is the label at 15dp, index 3 is the line break with no
                // size span, and the number from index 4 is 30dp.
                SpannableString uviText = new SpannableString(text);
                uviText.setSpan(new AbsoluteSizeSpan(15, true), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                uviText.setSpan(new AbsoluteSizeSpan(30, true), 4, uviText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.uviView.setText(uviText);
                System.currentTimeMillis();
                // The loader gets the record before buildNotificationMap below uses it.
                this.notificationLoader.setWeatherProvider(record);
                this.notificationLoader.getCriterionModels();
                // every 5th reading refreshes the scene list, reading 3 of every 180 reports to the server
                if(this.updateCounter % 5 == 0) {
                    this.weatherCache = this.notificationLoader.buildNotificationMap(record);
                    this.sceneAdapter.setDescriptions(this.weatherCache);
                    this.refreshSceneList();
                    ++this.updateCounter;
                } else if(this.updateCounter % 180 == 3) {
                    String deviceId = AppUtils.getPreference(this, "BM_STATE_ADDR");
                    // The stored address becomes a lowercase ID without colons, so "AA:BB:CC"
                    // becomes "aabbcc".
                    deviceId = deviceId.replaceAll(":", "").toLowerCase().trim();
                    double longitude = 0.0D;
                    if(location != null) {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                    }

                    Log.i("WeatherOnActivity", "Send the update last active to server.");
                    Log.i("WeatherOnActivity", "The deviceID: " + deviceId + ". Lon: " + longitude + ". Lat: " + latitude);
                    AppUtils.sendWeatherLog(record, deviceId, longitude, latitude);
                    ++this.updateCounter;
                } else {
                    ++this.updateCounter;
                }
            } catch (Exception e) {
                Log.e("WeatherOnActivity", e.toString());
                this.showToast("data has error!");
            }
        } else {
            this.temperatureView.setText("--");
            this.pressureView.setText("--");
            this.uviView.setText("--");
            this.humidityView.setText("--");
        }

    }

    private void setStyledText(TextView view, String value, String unit) {
        // A null view or an empty value leaves the view's current text as it is.
        if(view != null && !TextUtils.isEmpty(value)) {
            SpannableString text = new SpannableString(value + unit);
            // Units containing lowercase "kpa" or "hpa" get a large number and a small unit. Every
            // other unit expects value to start with a two-character label and a line break, then
            // the number. For example, label + "\n21.5" + "°C" gives [0,2) at 15dp, [3,7) at 30dp
            // and the unit at 15dp.
            if(!unit.contains("kpa") && !unit.contains("hpa")) {
                text.setSpan(new AbsoluteSizeSpan(15, true), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new AbsoluteSizeSpan(30, true), 3, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new AbsoluteSizeSpan(15, true), value.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text.setSpan(new AbsoluteSizeSpan(30, true), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new AbsoluteSizeSpan(15, true), value.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            view.setText(text);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service instance is fetched again on every resume, so the status shown next uses the
        // current one even if the binding callback has not run.
        this.bleService = BluetoothLeService.getInstance();
        this.refreshBleStatus();
        // Empty AQI text means no air-quality result has been shown yet, so the request is retried
        // here.
        if(TextUtils.isEmpty(this.aqiView.getText().toString())) {
            this.fetchAqi();
        }

        if(this.monitorFragment != null) {
            // monitorFragment comes from initViews and can be null if the layout supplied no
            // fragment.
            this.monitorFragment.reloadHistory();
        }

    }

    private void initViews() {
        long startTime = System.currentTimeMillis();
        this.scrollView = (NestedScrollView)this.findViewById(R.id.home_nested);
        this.scrollView.setDrawingCacheEnabled(true);
        this.notificationLoader = WeatherNotificationLoader.getInstance();
        // Takes the first fragment the manager holds, so the layout's fragment must already be
        // attached when this runs after setContentView.
        this.monitorFragment = (MonitorFragment)this.getSupportFragmentManager().getFragments().get(0);
        this.findViewById(R.id.home_set).setOnClickListener(this);
        this.findViewById(R.id.home_share).setOnClickListener(this);
        this.temperatureView = (MlogTextView)this.findViewById(R.id.home_temp);
        this.pressureView = (MlogTextView)this.findViewById(R.id.home_presure);
        this.humidityView = (MlogTextView)this.findViewById(R.id.home_hum);
        this.uviView = (MlogTextView)this.findViewById(R.id.home_uvi);
        this.drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer);
        this.sceneList = (SwipeListView)this.findViewById(R.id.home_swipelist);
        this.sceneStore = SceneDataStore.getInstance(this);
        this.aqiView = (TextView)this.findViewById(R.id.home_aqi);
        this.aqiLocationView = (TextView)this.findViewById(R.id.home_aqiloc);
        // The drawer cannot be swiped open, so home_set opens it from code.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.findViewById(R.id.header_back).setOnClickListener(this);
        this.findViewById(R.id.settings_devicemanager).setOnClickListener(this);
        this.findViewById(R.id.settings_history_stat).setOnClickListener(this);
        this.findViewById(R.id.settings_pressure_unit).setOnClickListener(this);
        this.findViewById(R.id.settings_thanks).setOnClickListener(this);
        this.findViewById(R.id.settings_about).setOnClickListener(this);
        this.findViewById(R.id.settings_temp_unit).setOnClickListener(this);
        this.findViewById(R.id.settings_temp_switch).setOnClickListener(this);
        this.findViewById(R.id.settings_feedback).setOnClickListener(this);
        this.findViewById(R.id.settings_presure_switch).setOnClickListener(this);
        this.hpaButton = (Button)this.findViewById(R.id.settings_pressure_unit_hpa);
        this.kpaButton = (Button)this.findViewById(R.id.settings_pressure_unit_kpa);
        this.celsiusButton = (Button)this.findViewById(R.id.settings_temp_unit_c);
        this.fahrenheitButton = (Button)this.findViewById(R.id.settings_temp_unit_f);
        this.bindButton = (Button)this.findViewById(R.id.home_mid_ball);
        this.bindButton.setOnClickListener(this);
        this.loadingView = (ImageView)this.findViewById(R.id.home_loading);
        String pressureUnit = AppUtils.getPreference(this, PRESSURE_UNIT_PREF_KEY);
        // Gives an early value only; setPressureUnit(false) below reads the same preference and
        // sets the flag again.
        this.usePressureHpa = TextUtils.isEmpty(pressureUnit) || "0".equals(pressureUnit);
        AppUtils.getPreference(this, TEMP_UNIT_PREF_KEY);
        // May open the system enable-Bluetooth screen, whose answer arrives in onActivityResult.
        this.checkBluetooth();
        // false means only apply the stored unit to the buttons and flags, without switching it.
        this.setTempUnit(false);
        this.setPressureUnit(false);
        this.drawerLayout.setDrawerListener(new DrawerStateListener(this));
        // This activity is the listener, so a fix comes back through onReceiveLocation.
        this.locationHelper = LocationObserver.getInstance(this, this);
        this.locationHelper.start();
        this.locationDescView = (TextView)this.findViewById(R.id.home_location_desc);
        this.locationView = (TextView)this.findViewById(R.id.home_location);
        this.handler.post(this.initTask);
        this.findViewById(R.id.home_add).setOnClickListener(this);
        this.shareHelper = new ScreenShareHelper(this);
        Log.i("WeatherOnActivity", "time cost:" + (System.currentTimeMillis() - startTime));
        // Needs sceneList and sceneStore, so it stays after their lookups.
        this.refreshSceneList();
    }

    /**
     * The first call builds the adapter from the stored scenes, sorted with ItemScoreComparator,
     * and wires item and right-swipe clicks. Later calls query again, sort with ScoreComparator
     * and replace the adapter's items. Then the list's height is set to hold every row, so it does
     * not scroll on its own inside the NestedScrollView.
     */
    public void refreshSceneList() {
        Log.i("WeatherOnActivity", "setListViewHeightBasedOnChildren");
        if(this.sceneAdapter == null) {
            ArrayList scenes = this.sceneStore.queryAll();
            Collections.sort(scenes, new ItemScoreComparator(this));
            this.sceneAdapter = new SwipeSceneAdapter(this, scenes, new SceneRightClickListener(this));
            this.sceneList.setOnItemClickListener(new ItemClickPopupListener(this));
            this.sceneList.setAdapter(this.sceneAdapter);
        } else {
            ArrayList scenes = this.sceneStore.queryAll();
            Collections.sort(scenes, new ScoreComparator(this));
            Iterator iterator = scenes.iterator();

            while(iterator.hasNext()) {
                SceneData scene = (SceneData)iterator.next();
                Log.i("WeatherOnActivity", "POS:" + scene.toString());
            }

            this.sceneAdapter.setItems(scenes);
        }

        int totalHeight = 0;

        for(int position = 0; position < this.sceneAdapter.getCount(); ++position) {
            View child = this.sceneList.getChildAt(position);
            // A new row view is built for each position just for measuring. measure(0, 0) passes
            // UNSPECIFIED for both sides, so the row takes its natural height.
            View item = this.sceneAdapter.getView(position, null, this.sceneList);
            item.invalidate();
            item.measure(0, 0);
            // If the list already shows a row at this index and it measured taller, that height is
            // used instead of the fresh view's.
            if(child != null && child.getMeasuredHeight() > item.getHeight()) {
                totalHeight += child.getMeasuredHeight();
            } else {
                totalHeight += item.getMeasuredHeight();
            }

            Log.d("WeatherOnActivity", "item height:" + item.getMeasuredHeight());
            Log.d("WeatherOnActivity", "height:" + totalHeight);
            if(child != null) {
                Log.d("WeatherOnActivity", "height i:" + child.getMeasuredHeight());
                Log.d("WeatherOnActivity", "height minus:" + (child.getBottom() - child.getTop()));
            }
        }

        ViewGroup.LayoutParams layoutParams = this.sceneList.getLayoutParams();
        // Rows plus one divider per row; for example three 120 px rows with 2 px dividers give 360
        // + 6 = 366 px.
        layoutParams.height = totalHeight + this.sceneList.getDividerHeight() * this.sceneAdapter.getCount();
        this.sceneList.setLayoutParams(layoutParams);
    }

    /**
     * Checks Bluetooth in three steps, each with a toast. A missing LE feature clears
     * bleSupported, but the adapter is still looked up. A null adapter clears it as well. An
     * adapter that is turned off triggers the enable request.
     */
    private void checkBluetooth() {
        if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.showToast(this.getString(R.string.home_ble_not_supported));
            this.bleSupported = false;
        }

        bluetoothManager = (BluetoothManager)this.getSystemService(BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if(this.bluetoothAdapter == null) {
            this.showToast(this.getString(R.string.home_ble_not_supported));
            this.bleSupported = false;
        } else {
            this.bluetoothEnabled = this.bluetoothAdapter.isEnabled();
            if(!this.bluetoothEnabled) {
                this.showToast("请您开启蓝牙设备进行连接!");
                this.requestEnableBluetooth();
            }
        }

    }

    final void startLoadingAnimation() {
        // A new rotation starts only when the view has none or its animation is not yet
        // initialised, so repeated status refreshes do not restart the spin.
        if(this.loadingView.getAnimation() == null || !this.loadingView.getAnimation().isInitialized()) {
            this.loadingView.clearAnimation();
            this.loadingView.setVisibility(View.VISIBLE);
            // One full turn about the view's centre every 2 s, without end.
            RotateAnimation animation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(2000L);
            animation.setRepeatCount(Animation.INFINITE);
            this.loadingView.startAnimation(animation);
        }

    }

    final void updateLocationText() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23, so the text is on a 24-hour clock.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String time = AppUtils.formatHourMinute(hour, minute);
        // The time alone is shown when there is no location or its address text is empty.
        if(location != null && !TextUtils.isEmpty(location.getAddrStr())) {
            this.locationDescView.setText(location.getAddrStr() + "\n" + time);
        } else {
            this.locationDescView.setText(time);
        }

    }

    void updateLocation(BDLocation newLocation) {
        // A null fix is ignored. Otherwise the fix replaces the shared location even when it has
        // no city, and the previous city label then stays on screen.
        if(newLocation != null) {
            location = newLocation;
            if(!TextUtils.isEmpty(newLocation.getCity())) {
                this.locationView.setText(newLocation.getCity());
            }

            this.updateLocationText();
            // Each new fix requests the air quality for its coordinates.
            this.fetchAqi();
        }

    }

    private void fetchAqi() {
        // Needs both a location and a network. Without either, the AQI text stays as it is, and
        // onResume tries again while it is empty.
        if(location != null && this.checkNetwork()) {
            // The endpoint comes from AppConfig with a built-in default; longitude comes before
            // latitude in the path.
            String url = AppConfig.apiUrl(this, AppConfig.WEATHER_API, "http://api.weather.example:8000/api/weather/v1/hw/aqi/ob/coor/" + location.getLongitude() + "/" + location.getLatitude() + ".json");
            // Posted with a null body; AirQualityCallback gets the same URL along with the
            // response.
            HttpUtils.post(this, url, null, new AirQualityCallback(this, url));
        }

    }

    /**
     * Splits content into three ranges: [0, labelEnd) at 17dp in white, [labelEnd, valueEnd) at
     * 22dp in valueColor, and the rest at 17dp in the default colour. For example "AQI 85 good"
     * with 4 and 6 styles "AQI " as the label and "85" as the value. The offsets must satisfy 0 ≤
     * labelEnd ≤ valueEnd ≤ length, or setSpan throws.
     */
    void setAqiText(int labelEnd, int valueEnd, int valueColor, String content) {
        SpannableString text = new SpannableString(content);
        text.setSpan(new AbsoluteSizeSpan(17, true), 0, labelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(22, true), labelEnd, valueEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(17, true), valueEnd, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.white)), 0, labelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(valueColor), labelEnd, valueEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.white)), 0, labelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.aqiView.setText(text);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.header_back:
                this.closeDrawer();
                break;
            case R.id.home_set:
                if(!this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    this.drawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.home_share:
                // WeatherOnShareTask runs 200 ms later on handler instead of inside the click.
                this.handler.postDelayed(new WeatherOnShareTask(this), 200L);
                break;
            case R.id.home_mid_ball:
                // Opens device management only while the label is the not-bound text; clicks in
                // the online, offline or searching states do nothing.
                if(this.bindButton.getText().equals(this.getString(R.string.bm_not_bind))) {
                    this.startActivity(new Intent(this, BleManagerActivity.class));
                }
                break;
            case R.id.home_add:
                // The popup is built on the first click and reused; this activity becomes its
                // listener after the first show.
                if(this.addMenu == null) {
                    this.addMenu = new ScenePopupController(this);
                    this.addMenu.show(view);
                    this.addMenu.setSceneSelectListener(this);
                } else {
                    this.addMenu.show(view);
                }
                break;
            case R.id.settings_devicemanager:
                this.startActivity(new Intent(this, BleManagerActivity.class));
                this.closeDrawer();
                break;
            case R.id.settings_history_stat:
                this.closeDrawer();
                break;
            case R.id.settings_temp_switch:
                this.setTempUnit(true);
                break;
            case R.id.settings_presure_switch:
                this.setPressureUnit(true);
                break;
            case R.id.settings_feedback:
                // Each click uses a new agent rather than the feedbackAgent field.
                FeedbackAgent agent = new FeedbackAgent(this);
                agent.startFeedbackActivity();
                break;
            case R.id.settings_thanks:
                this.closeDrawer();
                break;
            case R.id.settings_about:
                this.closeDrawer();
                break;
            default:
                break;
        }

    }

    private void closeDrawer() {
        // Closing only when open makes this safe to call from any click.
        if(this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        }

    }

    /**
     * With toggle false, this applies the stored unit to the two buttons and usePressureHpa; the
     * selected unit's button gets header_bg. With toggle true, it stores the other value and calls
     * itself once with false to apply it. For example, stored "0" means hPa; a toggle saves "1",
     * and the inner call shows kPa.
     */
    private void setPressureUnit(boolean toggle) {
        String unit = AppUtils.getPreference(this, PRESSURE_UNIT_PREF_KEY);
        if(TextUtils.isEmpty(unit) || "0".equals(unit)) {
            this.kpaButton.setBackgroundResource(R.color.settings_swtich_off);
            this.hpaButton.setBackgroundResource(R.color.header_bg);
            this.usePressureHpa = true;
            if(toggle) {
                AppUtils.savePreference(this, PRESSURE_UNIT_PREF_KEY, "1");
                this.setPressureUnit(false);
            }
        } else {
            this.usePressureHpa = false;
            this.kpaButton.setBackgroundResource(R.color.header_bg);
            this.hpaButton.setBackgroundResource(R.color.settings_swtich_off);
            if(toggle) {
                AppUtils.savePreference(this, PRESSURE_UNIT_PREF_KEY, "0");
                this.setPressureUnit(false);
            }
        }

    }

    /**
     * Works the same way for temperature. An empty value or "0" means Celsius; a toggle saves "1",
     * and the inner call shows Fahrenheit. From "1", a toggle saves "0" and goes back to Celsius.
     */
    private void setTempUnit(boolean toggle) {
        String unit = AppUtils.getPreference(this, TEMP_UNIT_PREF_KEY);
        if(!TextUtils.isEmpty(unit) && !"0".equals(unit)) {
            this.useCelsius = false;
            this.fahrenheitButton.setBackgroundResource(R.color.header_bg);
            this.celsiusButton.setBackgroundResource(R.color.settings_swtich_off);
            if(toggle) {
                AppUtils.savePreference(this, TEMP_UNIT_PREF_KEY, "0");
                this.setTempUnit(false);
            }
        } else {
            this.celsiusButton.setBackgroundResource(R.color.header_bg);
            this.fahrenheitButton.setBackgroundResource(R.color.settings_swtich_off);
            this.useCelsius = true;
            if(toggle) {
                AppUtils.savePreference(this, TEMP_UNIT_PREF_KEY, "1");
                this.setTempUnit(false);
            }
        }

    }

    /**
     * The text built here only goes to the log. Which extra fields it holds depends on result.getLocType().
     * The result itself is handed to handler as MSG_LOCATION, and locationHelper is stopped
     * afterwards.
     */
    @Override
    public void onReceiveLocation(BDLocation result) {
        StringBuffer buffer = new StringBuffer(256);
        buffer.append("time : ");
        buffer.append(result.getTime());
        buffer.append("\nerror code : ");
        buffer.append(result.getLocType());
        buffer.append("\nlatitude : ");
        buffer.append(result.getLatitude());
        buffer.append("\nlontitude : ");
        buffer.append(result.getLongitude());
        buffer.append("\nradius : ");
        buffer.append(result.getRadius());
        if(result.getLocType() == 61) {
            buffer.append("\nspeed : ");
            buffer.append(result.getSpeed());
            buffer.append("\nsatellite : ");
            buffer.append(result.getSatelliteNumber());
            buffer.append("\nheight : ");
            buffer.append(result.getAltitude());
            buffer.append("\ndirection : ");
            buffer.append(result.getDirection());
            buffer.append("\naddr : ");
            buffer.append(result.getAddrStr());
            buffer.append("\ndescribe : ");
            buffer.append("gps定位成功");
        } else if(result.getLocType() == 161) {
            buffer.append("\naddr : ");
            buffer.append(result.getCity());
            buffer.append("\noperationers : ");
            buffer.append(result.getOperators());
            buffer.append("\ndescribe : ");
            buffer.append("网络定位成功");
        } else if(result.getLocType() == 66) {
            buffer.append("\ndescribe : ");
            buffer.append("离线定位成功，离线定位结果也是有效的");
        } else if(result.getLocType() == 167) {
            buffer.append("\ndescribe : ");
            buffer.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
        } else if(result.getLocType() == 63) {
            buffer.append("\ndescribe : ");
            buffer.append("网络不同导致定位失败，请检查网络是否通畅");
        } else if(result.getLocType() == 62) {
            buffer.append("\ndescribe : ");
            buffer.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
        }

        Log.v("WeatherOnActivity", "onReceiveLocation");
        Log.i("WeatherOnActivity", buffer.toString());
        Log.i("WeatherOnActivity", "time:" + result.getTime());
        // Taken from the shared message pool; handler receives the fix as obj under MSG_LOCATION.
        Message message = Message.obtain();
        message.obj = result;
        message.what = MSG_LOCATION;
        this.handler.sendMessage(message);
        this.locationHelper.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed to the share library so its share callbacks can finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        Log.i("WeatherOnActivity", "onActivityResult requestCode:" + requestCode);
        // Either outcome of the Bluetooth request is only logged.
        if(requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if(resultCode == RESULT_OK) {
                Log.i("WeatherOnActivity", "已经打开");
            } else if(resultCode == RESULT_CANCELED) {
                Log.i("WeatherOnActivity", "RESULT_CANCELED");
            }
        }

    }

    /**
     * Draws rootLayout into a bitmap as wide as the scroll view and as tall as the sum of its
     * children. Content below the visible area gets room in the image. rootLayout is looked up on
     * the first call, and the background is set before drawing so the image includes it. The views
     * must already be laid out, because a zero width or total height makes createBitmap throw.
     */
    final Bitmap captureScreenshot() {
        if(this.rootLayout == null) {
            this.rootLayout = (LinearLayout)this.findViewById(R.id.parent);
            this.rootLayout.setDrawingCacheEnabled(true);
        }

        this.rootLayout.setBackgroundResource(R.drawable.weatheron_bg);
        int contentHeight = 0;

        for(int index = 0; index < this.scrollView.getChildCount(); ++index) {
            this.scrollView.getChildAt(index).setDrawingCacheEnabled(true);
            contentHeight += this.scrollView.getChildAt(index).getHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(this.scrollView.getWidth(), contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.rootLayout.draw(canvas);
        return bitmap;
    }

    /**
     * startService comes before bindService so the service keeps running after the binding ends.
     */
    final void bindBleService() {
        Intent intent = new Intent(this, BluetoothLeService.class);
        this.startService(intent);
        boolean bound = this.bindService(intent, this.bleServiceConnection, BIND_AUTO_CREATE);
        if(!bound) {
            // A failed bind only shows a notice; bleService can still come from
            // BluetoothLeService.getInstance in onResume.
            Notifier.show(this, "Bind to BluetoothLeService failed");
        }

    }

    /**
     * Scans only when a device name is stored; bleService must already be set by this point.
     */
    final void startBleScan() {
        if(!TextUtils.isEmpty(AppUtils.getPreference(this, "BM_STATE_NAME"))) {
            this.bleService.scanLeDevice(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("WeatherOnActivity", "onDestroy");

        // Any exception during teardown, such as a receiver that was never registered, is logged
        // so onDestroy still finishes.
        try {
            this.unregisterReceiver(this.stateReceiver);
            if(this.bleService != null) {
                this.unbindService(this.bleServiceConnection);
                // The connection is closed after unbinding, and the field is cleared so nothing
                // later uses the old service.
                this.bleService.closeConnection();
                this.bleService = null;
            }
        } catch (Exception e) {
            Log.i("WeatherOnActivity", e.toString());
        }

    }

    public void requestEnableBluetooth() {
        // Opens the system screen asking to turn Bluetooth on; the answer comes back to
        // onActivityResult under REQUEST_ENABLE_BLUETOOTH.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        this.startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
    }

    /**
     * A non-null selectedData is swapped with scene, otherwise scene is inserted.
     * ActivityRefreshTask is posted on sceneList 500 ms later.
     */
    @Override
    public void onSceneSelected(SceneData scene, int position, SceneData selectedData) {
        if(selectedData != null) {
            Log.i("WeatherOnActivity", "selectedData data:" + selectedData.toString());
            this.sceneStore.swapData(scene, selectedData);
        } else {
            this.sceneStore.insertData(scene);
        }

        this.sceneList.postDelayed(new ActivityRefreshTask(this), 500L);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    final void showHistorySyncDialog() {
        // Built once and shown again later. It reuses the OTA layout with its own hint and cannot
        // be cancelled.
        if(this.historyDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("历史同步");
            builder.setView(R.layout.ota_process);
            View view = LayoutInflater.from(this).inflate(R.layout.ota_process, null);
            TextView hint = (TextView)view.findViewById(R.id.ota_hint);
            hint.setText("正在同步历史数据，请稍等...");
            // historyProgress exists only after this first build, so progress reported before then
            // is dropped in updateHistoryProgress.
            this.historyProgress = (ProgressBar)view.findViewById(R.id.ota_process);
            builder.setView(view);
            this.historyDialog = builder.create();
            this.historyDialog.setCancelable(false);
            this.historyDialog.show();
        } else {
            this.historyDialog.show();
        }

    }

    void updateHistoryProgress(int progress) {
        Log.i("WeatherOnActivity", "current process:" + progress);
        // The null check covers history progress that arrives before the sync dialog has ever been
        // shown.
        if(this.historyProgress != null) {
            this.historyProgress.setProgress(progress);
        }

    }

    /**
     * MonitorService and HistoryService post readings, history progress and the history end on the
     * bus rather than as the broadcasts stateReceiver lists, so they are taken from the bus here.
     */
    @Subscribe
    public void onMonitorEvent(MonitorEvent event) {
        // A null record from the event takes the "--" branch of updateWeatherUi.
        this.updateWeatherUi(event.getRecord());
    }

    @Subscribe
    public void onHistoryProgressEvent(HistoryProgressEvent progress) {
        this.updateHistoryProgress(progress.getProgress());
    }

    @Subscribe
    public void onHistoryDoneEvent(HistoryDoneEvent event) {
        // Sends a built end Intent straight to stateReceiver, so the end of history from the bus
        // is handled by the same code as the end-of-history broadcast.
        this.stateReceiver.onReceive(this, new Intent(HistoryService.ACTION_HISTORY_END));
    }
}
