/*
 * Runs the app's main landscape home screen, where live sensor readings, location, Bluetooth
 * device state, firmware upgrades and history sync meet. onCreate requests permissions, seeds the
 * default scenes on first launch, finds the views and settings drawer, starts the location
 * observer, registers one receiver for the BLE, OTA and history broadcasts, binds
 * BluetoothLeService and starts an update check. Helper objects built with this activity (handler,
 * receiver, service connection, dialog listeners, runnables) and the Otto subscriber methods then
 * call back into the package-private final methods to update views. Shared state includes the
 * static currentLocation and syncingHistory, and currentPage, which decides how the top bar looks
 * and whether location text reaches the views. homeFragment is created in onCreate, and the
 * callbacks that reach it expect it to exist.
 */
package com.ixbevo.weatheron;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.location.LocationObserver;
import com.ixbevo.model.HistoryDoneEvent;
import com.ixbevo.model.HistoryProgressEvent;
import com.ixbevo.model.MonitorEvent;
import com.ixbevo.model.PageSwitchEvent;
import com.ixbevo.model.SwitchOutMapEvent;
import com.ixbevo.model.SwitchToDetailEvent;
import com.ixbevo.sensor2.MonitorRecord;
import com.ixbevo.sensor2.Notifier;
import com.ixbevo.ui.RoundBatteryBar;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.AppUtils.WeakActivityHandler;
import com.ixbevo.utils.BluetoothLeService;
import com.ixbevo.utils.ScreenShareHelper;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.UMShareAPI;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

/**
 * 首页
 */
public class LandScapeActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, BDLocationListener {
    /**
     * Preference key for the temperature unit. An empty or "0" value means Celsius and any other
     * value means Fahrenheit.
     */
    private static final String UNIT_TEMP_KEY = "SP_UNIT_TEMP";
    /**
     * Preference key for the pressure unit. An empty or "0" value means hPa and any other value
     * means kPa.
     */
    private static final String UNIT_PRESSURE_KEY = "SP_UNIT_PRESURE";
    ScreenShareHelper shareHelper;
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Cleared by initBluetooth when the device lacks the BLE feature or has no Bluetooth adapter.
     */
    private boolean bleSupported = true;

    public static final int MAX_RETRY_COUNT = 31;

    /**
     * Static, so it keeps the manager from the latest initBluetooth call across activity
     * instances.
     */
    private static BluetoothManager bluetoothManager;

    private static final int PERMISSION_REQUEST_STORAGE = 101;

    private boolean permissionsChecked;

    /**
     * 当前位置
     */
    public static BDLocation currentLocation;
    private static final boolean ENABLE_DEBUG_LOG = true;
    private static final String TAG = "LandScapeActivity";
    /**
     * Value of Message.what for location results that onReceiveLocation sends to handler, with the
     * BDLocation as obj.
     */
    private static final int MSG_LOCATION = 0x00;
    /**
     * Static, so other code can read whether a history sync is running without holding this
     * activity.
     */
    public static boolean syncingHistory;
    private static final int LEVEL_ONE = 1;
    private static final int LEVEL_TWO = 2;

    private static final int DEFAULT_TIMEOUT_SECONDS = 30;
    private static final String TAG_TOUCH = "LandScapeActivityTouch";
    /**
     * Built lazily by showOtaProgressDialog and reused. onOtaFailed dismisses it, and
     * onOtaFinished schedules the reboot check only while it is showing.
     */
    AlertDialog upgradeProgressDialog;
    /**
     * Index of the page shown, set by switchPage: 0 is the map page, 1 and 2 are the pages marked
     * by the left and right dots. It starts at 0, so until a PageSwitchEvent arrives,
     * updateLocationDesc and updateFragmentLocation do nothing.
     */
    private int currentPage;
    private TextView locationView;
    private TextView locationDescView;
    private TextView tempCelsiusView;
    private TextView tempFahrenheitView;
    private TextView pressureHpaView;
    private TextView pressureKpaView;
    /**
     * Kept in step with the saved preference each time updateTempUnit repaints the unit switch.
     */
    private boolean tempCelsiusUnit;
    /**
     * Set first from the preference in initViews, then set again by updatePressureUnit on every
     * repaint.
     */
    private boolean pressureHpaUnit;
    private TextView batteryNumView;
    private RoundBatteryBar batteryBar;
    private RelativeLayout batteryLayout;
    private LinearLayout landParent;
    private DrawerLayout drawerLayout;
    private ImageView setButton;
    private ImageView deviceIcon;
    private View leftPageDot;
    private View rightPageDot;
    private View mapPageDot;
    private View topBar;
    /**
     * Pattern with one required integer digit and exactly one decimal place, so 12.34 formats as
     * "12.3" and 0.5 as "0.5".
     */
    private NumberFormat numberFormat = new DecimalFormat("#0.0");
    FeedbackAgent feedbackAgent;
    HomeFragment homeFragment;
    private RelativeLayout homeFragmentContainer;
    private ImageView shareButton;

    boolean bluetoothEnabled = false;

    /**
     * Runs the posted runnables and receives the location messages. onDestroy clears all its
     * callbacks and messages.
     */
    public WeakActivityHandler handler = new LandScapeHandler(this, this);

    /**
     * Posted once at the end of view setup and cancelled by onDestroy's handler cleanup.
     */
    private Runnable updateRunnable = new RepeatingRunnable(this);

    /**
     * Registered once in registerBleReceiver during onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver bleReceiver = new LandScapeReceiver(this);

    /**
     * May be null until the service instance exists. onResume refreshes it from
     * BluetoothLeService.getInstance(), and onDestroy sets it to null, so callers check it first.
     */
    public BluetoothLeService bleService;

    private WeatherNotificationLoader notificationLoader;

    private LocationObserver locationService;
    private ProgressBar historyProgressBar;
    private AlertDialog historySyncDialog;
    private TextView historyProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be found before currentLocation is shown, and homeFragment
        // must exist before the fragment is added or any callback reaches it. The permission
        // requests are asynchronous, so setup goes on while the dialogs are open.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_land_scape);
        checkLocationPermission();
        //本地存储权限检查
        checkStoragePermission();
        initSceneData();
        //常用控件初始化
        initViews();
        homeFragment = new HomeFragment();
        // A location left by an earlier instance is shown right away. currentPage is still 0 here,
        // so updateFragmentLocation does not pass it to the fragment yet.
        if (currentLocation != null) {
            updateFragmentLocation();
            locationView.setText(currentLocation.getCity());
        }
        addHomeFragment();
        registerBleReceiver();
        bindBleService();
        // Startup check with notifyIfLatest false. The manual check from the settings drawer
        // passes true.
        dealUpgrade(false);
        initFeedback();
        Log.i(TAG, "onCreate isAppInForeground||pi|" + pendingIntent + "|am|" + alarmManager + "|am|" + alarmManager);
    }


    /**
     * 初始化应用首次使用时情景模式
     * 判定标准:initial是否为空
     */
    private void initSceneData() {
        // The "initial" preference is the first-run flag. Seeding runs only while it is empty and
        // saves "1" only after all three inserts, so if an insert throws, seeding runs again on
        // the next launch.
        String initial = AppUtils.getPreference(this, "initial");
        if (TextUtils.isEmpty(initial)) {
            long st = System.currentTimeMillis();
            SceneData data = new SceneData();
            data.setTitle("保湿");
            data.setResId(1);
            // The icon resource looked up by title replaces the numeric value set just before it,
            // so getSceneIconRes decides the stored resId.
            data.setResId(AppUtils.getSceneIconRes("保湿"));
            //1.保湿
            SceneDataStore.getInstance(this).insertData(data);
            data.setTitle("母婴");
            data.setResId(2);
            data.setResId(AppUtils.getSceneIconRes("母婴"));
            //2.母婴
            SceneDataStore.getInstance(this).insertData(data);
            data.setTitle("中暑");
            data.setResId(3);
            data.setResId(AppUtils.getSceneIconRes("中暑"));
            //3中暑
            SceneDataStore.getInstance(this).insertData(data);
            AppUtils.savePreference(this, "initial", "1");
            Log.i(TAG, "time cost:" + (System.currentTimeMillis() - st));
        }
    }

    private void addHomeFragment() {
        // Adds the first page fragment to the home_fragment container. commit() applies the change
        // asynchronously, not before this returns.
        getSupportFragmentManager().beginTransaction().add(R.id.home_fragment, homeFragment).commit();
    }

    /**
     * Hides from and either adds to into the home_fragment container or shows it if already added,
     * with a fast fade. If either fragment is null, nothing happens. Any exception while building
     * or committing, such as a commit after state was saved, is logged and swallowed.
     */
    public void switchFragment(Fragment from, Fragment to) {
        if (from != null && to != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fast_fade_in, R.anim.fast_fade_out);
                if (!to.isAdded()) {
                    transaction.hide(from).add(R.id.home_fragment, to).commit();
                } else {
                    transaction.hide(from).show(to).commit();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Runs the version check on a new UpdateCheckThread, so the network work stays off the UI
     * thread. The thread is given this activity and the flag.
     */
    private void dealUpgrade(boolean notifyIfLatest) {
        Log.i(TAG, "dealUpgrade");
        new UpdateCheckThread(this, notifyIfLatest).start();
    }

    /**
     * Built once by showOtaConfirmDialog and reused on later calls.
     */
    private AlertDialog upgradeDialog;

    /**
     * 弹出更新提示窗
     */
    final void showUpgradeDialog(String downloadUrl) {
        // A null or empty URL shows nothing. Each call builds a new dialog whose positive button
        // gets the URL through ConfirmClickListener.
        if (!TextUtils.isEmpty(downloadUrl)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("发现新版本，是否升级？");
            builder.setNegativeButton(R.string.ota_no, new DismissClickListener(this));
            builder.setPositiveButton(R.string.ota_yes, new ConfirmClickListener(this, downloadUrl));
            builder.create().show();
        }
    }

    /**
     * A null location is ignored and leaves currentLocation unchanged. An empty city keeps the
     * previous title, and the address and fragment update still follow the currentPage rules.
     */
    final void updateLocation(BDLocation location) {
        if (location != null) {
            currentLocation = location;
            if (!TextUtils.isEmpty(location.getCity())) {
                locationView.setText(location.getCity());
            }
            updateLocationDesc();
            updateFragmentLocation();
        }
    }

    /**
     * 更新位置描述
     */
    final void updateLocationDesc() {
        Calendar.getInstance();
        // The address is written only on pages other than 0, because switchPage clears this view
        // on the map page.
        if (currentLocation != null && !TextUtils.isEmpty(currentLocation.getAddrStr()) && currentPage != 0) {
            locationDescView.setText(currentLocation.getAddrStr());
        }

    }


    private void updateFragmentLocation() {
        // Passes the location to the fragment's AQI update only off the map page. The location may
        // be null.
        if (homeFragment != null && currentPage != 0) {
            homeFragment.updateLocAqi(currentLocation);
        }
    }

    private void registerBleReceiver() {
        // Register for the BLE, OTA and history broadcasts
        IntentFilter bleFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Custom actions from the app's own components are added to the system Bluetooth state
        // change. All of them go to the same bleReceiver.
        bleFilter.addAction("com.ixbevo.weatheron.blescantimeout");
        bleFilter.addAction("com.ixbevo.weatheron.blestartscan");
        bleFilter.addAction("com.ixbevo.weatheron.blestopscan");
        bleFilter.addAction("com.ixbevo.weatheron.blefailedtoscan");
        bleFilter.addAction("com.ixbevo.weatheron.blebegintoconnect");
        bleFilter.addAction("com.ixbevo.weatheron.blefailedtoconnected");
        bleFilter.addAction("com.ixbevo.ble.common.ACTION_GATT_DISCONNECTED");
        bleFilter.addAction("com.ixbevo.ble.common.ACTION_GATT_CONNECTED");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_MONITOR_NOTIFICATION");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_BEGIN_OTA");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_FINISH_OTA");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_FAILED_OTA");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_BEGIN");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_NOTIFICATION");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_END");
        bleFilter.addAction("com.example.ti.ble.sensortag.ACTION_BATTERYLEVEL_NOTIFICATION");
        bleFilter.addAction("com.ixbevo.weatheron.ota.upgrade");
        bleFilter.addAction("com.ixbevo.weatheron.progress");
        bleFilter.addAction("com.ixbevo.weatheron.ota_failed");
        bleFilter.addAction("com.example.ti.ble.sensortag.EXTRA_BATTERYLEVEL_MODEL");
        // This is the only registration, made once per onCreate, and onDestroy's unregister undoes
        // it.
        registerReceiver(bleReceiver, bleFilter);


    }

    private void initBluetooth() {
        // Having no BLE feature only shows a message and clears bleSupported. The adapter lookup
        // below still runs.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessage(getString(R.string.home_ble_not_supported));
            bleSupported = false;
        }

        // 初始化蓝牙适配器
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // 判断设备是否支持蓝牙
        if (bluetoothAdapter == null) {
            showMessage(getString(R.string.home_ble_not_supported));
            bleSupported = false;
        } else {
            // If Bluetooth is off, the user is asked to turn it on through the system dialog. Its
            // answer comes back to onActivityResult with request code 1.
            bluetoothEnabled = bluetoothAdapter.isEnabled();
            if (!bluetoothEnabled) {
                showMessage("请您开启蓝牙设备进行连接!");
                requestEnableBluetooth();
            }
        }
    }

    public void requestEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 is the value onActivityResult checks for this dialog.
        startActivityForResult(enableBtIntent, 1);
    }

    public AlarmManager alarmManager;
    public PendingIntent pendingIntent;


    final void updateMonitor(MonitorRecord data) {
        // Forwards the record unchanged. homeFragment must already be created, which onCreate
        // ensures before any subscriber events can run.
        homeFragment.updateWeatherData(data);
    }

    @com.squareup.otto.Subscribe
    public void onHistoryDoneEvent(HistoryDoneEvent event) {
        // Ends the sync state that progress events set. A progress value of 100 also clears it.
        syncingHistory = false;
        showMessage("历史数据更新完毕.");
    }


    @com.squareup.otto.Subscribe
    public void onHistoryProgressEvent(HistoryProgressEvent progress) {
        Log.i(TAG, "onHistoryProgressEvent:" + progress.getProgress());
        // syncingHistory is static and stays true until a progress value of 100 arrives or a
        // HistoryDoneEvent ends the sync.
        syncingHistory = true;
        updateHistoryProgress(progress.getProgress());
    }

    /**
     * 更新设备连接信息
     * CONNECTED 及  CONNECTING 状态
     */
    final void updateDeviceStatus() {
        // Worked case: a saved name, a service present, not connected and not scanning shows
        // offline, then starts a scan and shows searching. The final check also shows searching
        // whenever a scan is running, overriding the offline text. With no saved name it shows not
        // bound and touches nothing else.
        String deviceName = AppUtils.getPreference(this, "BM_STATE_NAME");
        updateDeviceIcon();
        if (TextUtils.isEmpty(deviceName)) {
            homeFragment.updateDeviceState(getString(R.string.bm_not_bind));
        } else {
            if (bleService != null && bleService.isTargetConnected()) {
                homeFragment.updateDeviceState(getString(R.string.mlog_online));
            } else {
                homeFragment.updateDeviceState(getString(R.string.mlog_offline));
                if (bleService != null) {
                    if (!bleService.isScanning()) {
                        bleService.scanLeDevice(true);
                        homeFragment.updateDeviceState(getString(R.string.mlog_searching));
                    }
                }
            }
            if (bleService != null) {
                if (bleService.isScanning()) {
                    homeFragment.updateDeviceState(getString(R.string.mlog_searching));
                }
            }
        }
    }

    /**
     * 绑定蓝牙服务
     */
    final void bindBleService() {
        // startService comes before bindService, so the service is started as well as bound. A
        // failed bind only shows a notice, and bleService then comes from getInstance in onResume.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(gattServiceIntent);
        if (!bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)) {
            Notifier.show(this, "Bind to BluetoothLeService failed");
        }
    }

    private final ServiceConnection serviceConnection = new LeServiceConnection(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the share library first, whatever its request code, before
        // this activity checks its own code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode:" + requestCode);
        // Request code 1 is the Bluetooth enable dialog. Both outcomes are only logged, and
        // onResume's status refresh picks up the new state.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "已经打开");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "RESULT_CANCELED");
            }
        }
    }

    boolean deviceDisconnected = false;

    /**
     * 有已记录设备时开始扫描
     */
    final void connectSavedDevice() {
        String deviceName = AppUtils.getPreference(this, "BM_STATE_NAME");
        // This method assumes bleService is non-null. Nothing is scanned when no device name
        // was saved.
        if (!TextUtils.isEmpty(deviceName)) {
            bleService.scanLeDevice(true);
        }
    }

    /**
     * Battery LEVEL CALLBACK
     *
     * @param data
     */
    final void refreshSettingsBatteryView(final double data) {
        // The percentage is cut to an int, so 87.9 shows as "87%". With no saved device address,
        // the layout is hidden and the bar is not updated, but the text still changes.
        Log.i(TAG, "refreshSettingsBatteryView!m_dBatteryLevel|" + data);
        String mac = AppUtils.getPreference(this, "BM_STATE_ADDR");
        if (TextUtils.isEmpty(mac)) {
            Log.i(TAG, "refreshSettingsBatteryView|GONE|");
            batteryLayout.setVisibility(View.GONE);
            batteryNumView.setText((int) data + "%");
        } else {
            Log.i(TAG, "refreshSettingsBatteryView|VISIBLE|");
            batteryLayout.setVisibility(View.VISIBLE);
            batteryNumView.setText((int) data + "%");
            batteryBar.setBatteryLevel(data);
        }
    }

    final void onOtaFailed() {
        // The progress dialog is dismissed only if it exists and is showing, so a failure before
        // the dialog opened only shows the message.
        showMessage("抱歉，升级过程中出现错误!");
        if (upgradeProgressDialog != null && upgradeProgressDialog.isShowing()) {
            upgradeProgressDialog.dismiss();
        }
    }

    final void onOtaFinished() {
        // upgradeDone is set in every case. OtaRebootCheck runs on the handler after 10 × 1000 ms
        // only while the progress dialog is up, and onDestroy cancels it.
        showMessage("升级完成，请等待10秒设备重启！");
        upgradeDone = true;
        if (upgradeProgressDialog != null && upgradeProgressDialog.isShowing()) {
            handler.postDelayed(new OtaRebootCheck(this), 10 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * 升级弹窗提示并确认
     */
    final void showOtaConfirmDialog() {
        // The dialog is built once. Later calls show the same instance, whose listeners were bound
        // to this activity when it was built.
        if (upgradeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.ota_title));
            builder.setTitle("提示");
            builder.setNegativeButton(R.string.ota_no, new DialogCancelListener(this));
            builder.setPositiveButton(R.string.ota_yes, new OtaConfirmListener(this));
            upgradeDialog = builder.create();
        }
        upgradeDialog.show();
    }

    private ProgressBar upgradeProgressBar;

    boolean upgradeDone = false;

    final void showOtaProgressDialog() {
        // The dialog and its progress bar come from one inflated view built on the first call. The
        // later setView with that view replaces the layout id set before it, so upgradeProgressBar
        // belongs to the view that is shown.
        if (upgradeProgressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("升级");
            builder.setView(R.layout.ota_process);
            View view = LayoutInflater.from(this).inflate(R.layout.ota_process, null);
            upgradeProgressBar = (ProgressBar) view.findViewById(R.id.ota_process);
            builder.setView(view);
            upgradeProgressDialog = builder.create();
        }
        // The dialog cannot be cancelled, and the max is 100, so progress values are percentages.
        // show() runs only when the dialog is not already visible.
        upgradeProgressDialog.setCancelable(false);
        upgradeProgressBar.setMax(100);
        if (!upgradeProgressDialog.isShowing()) {
            upgradeProgressDialog.show();
        }
    }

    /**
     * 升级过程中进度回调
     *
     * @param progress
     */
    final void updateOtaProgress(int progress) {
        Log.i(TAG, "progress:" + progress);
        // Precondition: showOtaProgressDialog must have run, because the bar is created only
        // there.
        upgradeProgressBar.setProgress(progress);
    }

    /**
     * 历史同步过程中进度回调
     *
     * @param progress
     */
    final void updateHistoryProgress(int progress) {
        Log.i(TAG, "current process:" + progress);
        // The dialog views are optional. If the sync dialog was never built, only the fragment and
        // status handling below run.
        if (historyProgressBar != null) {
            historyProgressBar.setProgress(progress);
            historyProgressText.setText(progress + "%");
        }
        // At 100 the device status is refreshed and the flag cleared instead of forwarding, so the
        // fragment gets progress values only up to 99.
        if (progress == 100) {
            updateDeviceStatus();
            syncingHistory = false;
        } else {
            homeFragment.updateProgress(progress);
        }
    }

    private void showHistorySyncDialog() {
        // Built on the first call from the history layout, with the hint text, bar and percentage
        // label found in the inflated view. Later calls show the stored dialog again.
        if (historySyncDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("历史同步");
            builder.setView(R.layout.ota_process);
            View view = LayoutInflater.from(this).inflate(R.layout.his_data_process, null);
            TextView hint = (TextView) view.findViewById(R.id.ota_hint);
            hint.setText("正在同步历史数据，请稍等...");
            historyProgressBar = (ProgressBar) view.findViewById(R.id.ota_process);
            historyProgressText = (TextView) view.findViewById(R.id.progress_txt);
            builder.setView(view);
            historySyncDialog = builder.create();
            historySyncDialog.setCancelable(false);
            historySyncDialog = builder.create();
            historySyncDialog.show();
        } else {
            historySyncDialog.show();
        }
    }

    private void initViews() {
        // Views are found before initBluetooth and the unit updates, which use them and the
        // resources. The location views are found after locationService.start(), and
        // onReceiveLocation touches no views.
        topBar = findViewById(R.id.topbar);
        long st = System.currentTimeMillis();
        notificationLoader = WeatherNotificationLoader.getInstance();
        setButton = (ImageView) findViewById(R.id.home_set);
        setButton.setOnClickListener(this);
// to share
        shareButton = (ImageView) findViewById(R.id.home_share);
        shareButton.setOnClickListener(this);
// settings
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The drawer is locked closed, so it opens only through the settings button and not by a
        // swipe.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        deviceIcon = (ImageView) findViewById(R.id.left_device);
        findViewById(R.id.settings_devicemanager).setOnClickListener(this);
        findViewById(R.id.settings_checkupdate).setOnClickListener(this);
        findViewById(R.id.settings_pressure_unit).setOnClickListener(this);
        findViewById(R.id.settings_firmcheckupdate).setOnClickListener(this);
        findViewById(R.id.settings_checkupdate).setOnClickListener(this);
        findViewById(R.id.settings_temp_unit).setOnClickListener(this);
        findViewById(R.id.settings_temp_switch).setOnClickListener(this);
        findViewById(R.id.settings_feedback).setOnClickListener(this);
        findViewById(R.id.settings_presure_switch).setOnClickListener(this);
        batteryLayout = (RelativeLayout) findViewById(R.id.settings_battery_level);
        batteryNumView = (TextView) findViewById(R.id.settings_battery_level_num);
        batteryBar = (RoundBatteryBar) findViewById(R.id.settings_battery_level_icon);
        pressureHpaView = (TextView) findViewById(R.id.settings_pressure_unit_hpa);
        pressureKpaView = (TextView) findViewById(R.id.settings_pressure_unit_kpa);
        tempCelsiusView = (TextView) findViewById(R.id.settings_temp_unit_c);
        tempFahrenheitView = (TextView) findViewById(R.id.settings_temp_unit_f);
        String pressureUnit = AppUtils.getPreference(this, UNIT_PRESSURE_KEY);
        // An empty or "0" preference means hPa here, the same rule updatePressureUnit applies when
        // it repaints the switch.
        if (TextUtils.isEmpty(pressureUnit) || "0".equals(pressureUnit)) {
            pressureHpaUnit = true;
        } else {
            pressureHpaUnit = false;
        }
        //initial unit (Temp / Presure)
        initBluetooth();
        updateTempUnit(false);
        updatePressureUnit(false);
        drawerLayout.setDrawerListener(new DrawerStateListener(this));
        locationService = LocationObserver.getInstance(this, this);
        locationService.start();
        locationDescView = (TextView) findViewById(R.id.home_location_desc);
        locationView = (TextView) findViewById(R.id.home_location);
        // post() queues the runnable, so it first runs after onCreate returns, once homeFragment
        // has been created and added.
        handler.post(updateRunnable);
        shareHelper = new ScreenShareHelper(this);
        Log.i(TAG, "time cost:" + (System.currentTimeMillis() - st));
        leftPageDot = findViewById(R.id.page_dot_left);
        rightPageDot = findViewById(R.id.page_dot_right);
        mapPageDot = findViewById(R.id.page_dot_map);
        homeFragmentContainer = (RelativeLayout) findViewById(R.id.home_fragment);
    }

    private void closeDrawer() {
        // Closes the drawer only when it is open, so calling this with the drawer closed does
        // nothing.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 更新气温单位显示
     * 已保存 "1" 时为华氏度, 否则为摄氏度
     *
     * @param toggle 为 true 时切换单位并保存
     */
    private void updateTempUnit(boolean toggle) {
        String temUnit = AppUtils.getPreference(this, UNIT_TEMP_KEY);
        // An empty or "0" preference means Celsius; any other stored value means Fahrenheit. With
        // toggle true, the opposite value is saved and the method calls itself once with false to
        // repaint, so recursion is one level deep.
        if (!TextUtils.isEmpty(temUnit) && !"0".equals(temUnit)) {
            tempCelsiusUnit = false;
            tempFahrenheitView.setBackgroundResource(R.drawable.settings_circle);
            tempFahrenheitView.setTextColor(getResources().getColor(R.color.white));
            tempCelsiusView.setTextColor(getResources().getColor(R.color.settings_swtich_off));
            // Resource id 0 removes the circle background from the unit that is not selected.
            tempCelsiusView.setBackgroundResource(0);
            if (toggle) {
                AppUtils.savePreference(this, UNIT_TEMP_KEY, "0");
                updateTempUnit(false);
            }
        } else {
            tempCelsiusView.setBackgroundResource(R.drawable.settings_circle);
            tempCelsiusView.setTextColor(getResources().getColor(R.color.white));
            tempFahrenheitView.setBackgroundResource(0);
            tempFahrenheitView.setTextColor(getResources().getColor(R.color.settings_swtich_off));
            tempCelsiusUnit = true;
            if (toggle) {
                AppUtils.savePreference(this, UNIT_TEMP_KEY, "1");
                updateTempUnit(false);
            }
        }
    }

    /**
     * 更新气压单位显示
     * 已保存 "1" 时为 kPa, 否则为 hPa
     *
     * @param toggle 为 true 时切换单位并保存
     */
    private void updatePressureUnit(boolean toggle) {
        String presUnit = AppUtils.getPreference(this, UNIT_PRESSURE_KEY);
        // Same rule as the temperature unit: an empty or "0" preference means hPa, anything else
        // kPa. With toggle true, the saved value flips and the views are repainted through one call
        // with false.
        if (!TextUtils.isEmpty(presUnit) && !"0".equals(presUnit)) {
            pressureHpaUnit = false;
            pressureKpaView.setBackgroundResource(R.drawable.settings_circle);
            pressureKpaView.setTextColor(getResources().getColor(R.color.white));
            pressureHpaView.setBackgroundResource(0);
            pressureHpaView.setTextColor(getResources().getColor(R.color.settings_swtich_off));
            if (toggle) {
                AppUtils.savePreference(this, UNIT_PRESSURE_KEY, "0");
                updatePressureUnit(false);
            }
        } else {
            pressureKpaView.setBackgroundResource(0);
            pressureKpaView.setTextColor(getResources().getColor(R.color.settings_swtich_off));
            pressureHpaView.setTextColor(getResources().getColor(R.color.white));
            pressureHpaView.setBackgroundResource(R.drawable.settings_circle);
            pressureHpaUnit = true;
            if (toggle) {
                AppUtils.savePreference(this, UNIT_PRESSURE_KEY, "1");
                updatePressureUnit(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // try/catch covers the unregister and unbind calls. Either can throw if nothing is
        // registered or bound, and the exception is only logged. With bleService null, unbinding
        // and closing are skipped.
        super.onDestroy();
        // Removing every callback and message stops updateRunnable and any delayed tasks, such as
        // OtaRebootCheck and LandScapeShareTask, from running against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        Log.i(TAG, "onDestroy");
        try {
            unregisterReceiver(bleReceiver);
            if (bleService != null) {
                unbindService(serviceConnection);
                bleService.closeConnection();
                bleService = null;
                Log.i(TAG, "onDestroy|null");
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_set:
                // The map page is detected by the title text and visibility that switchPage sets
                // for page 0. There the button reloads the map. On other pages it opens the
                // settings drawer and refreshes the device icon.
                if (locationView.getText().toString().equals("WeatherOn Map") && locationView.getVisibility() == View.VISIBLE) {
                    Log.d(TAG, "onClick|home_set|");
                    homeFragment.reloadMap();
                } else {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.openDrawer(Gravity.START);
                        updateDeviceIcon();
                    }
                }
                break;
            case R.id.home_share:
                // On the map page, this button posts a SwitchOutMapEvent and restores the location name
                // as the title. On other pages, LandScapeShareTask runs after 200 ms.
                if (currentPage == 0) {
                    WeatherOn.getEventBus().post(new SwitchOutMapEvent());
                    showLocationName();
                } else {
                    handler.postDelayed(new LandScapeShareTask(this), 200L);
                }
                break;
            case R.id.settings_devicemanager:
                // Closes the drawer after starting the device manager, so it is closed when the
                // user returns.
                Intent intent = new Intent(this, BleManActivity.class);
                startActivity(intent);
                closeDrawer();
                break;
            case R.id.settings_temp_switch:
                // Each tap saves the opposite unit and repaints the switch. The stored value is
                // read again on the next call.
                updateTempUnit(true);
                break;
            case R.id.settings_presure_switch:
                updatePressureUnit(true);
                break;
            case R.id.settings_firmcheckupdate:
                closeDrawer();
                break;
            case R.id.settings_checkupdate:
                closeDrawer();
                // The manual check passes notifyIfLatest true. The startup check in onCreate passes false.
                if (canCheckUpdate()) {
                    dealUpgrade(true);
                }
                break;
            case R.id.settings_feedback:
                // Starts a new FeedbackAgent on each tap instead of reusing the field set in
                // initFeedback.
                new FeedbackAgent(this).startFeedbackActivity();
                break;
            default:
                break;
        }
    }

    private void updateDeviceIcon() {
        // Chooses the icon from the saved device address, while updateDeviceStatus decides the
        // text from the saved device name.
        String mac = AppUtils.getPreference(this, "BM_STATE_ADDR");
        if (TextUtils.isEmpty(mac)) {
            deviceIcon.setImageResource(R.drawable.settings_devcie_toband);
        } else {
            deviceIcon.setImageResource(R.drawable.settings_device_hasband);
        }
    }

    public static final int PERMISSION_REQUEST_LOCATION = 100;

    @Override
    protected void onResume() {
        super.onResume();
        // Taking the singleton on each resume picks up a service that started after onCreate.
        // updateDeviceStatus handles a null result.
        bleService = BluetoothLeService.getInstance();
        updateDeviceStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    final Bitmap captureScreen() {
        // The root layout is looked up and its drawing cache turned on only once. The cache is
        // rebuilt on each call.
        if (landParent == null) {
            landParent = (LinearLayout) findViewById(R.id.land_parent);
            landParent.setDrawingCacheEnabled(true);
        }
        landParent.buildDrawingCache();
        landParent.invalidate();
        // The bitmap belongs to the view's drawing cache, so a later call may rebuild or replace
        // it.
        return landParent.getDrawingCache();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Builds a log text from the result. Only the location types 161 and 66 hand the location
        // to handler and stop the observer. All other types are only logged, and the observer
        // keeps running.
        StringBuffer sb = new StringBuffer(256);
        sb.append("time : ");
        sb.append(location.getTime());
        sb.append("\nerror code : ");
        sb.append(location.getLocType());
        sb.append("\nlatitude : ");
        sb.append(location.getLatitude());
        sb.append("\nlontitude : ");
        sb.append(location.getLongitude());
        sb.append("\nradius : ");
        sb.append(location.getRadius());
        if (location.getLocType() == 61) {
            sb.append("\nspeed : ");
            sb.append(location.getSpeed());
            sb.append("\nsatellite : ");
            sb.append(location.getSatelliteNumber());
            sb.append("\nheight : ");
            sb.append(location.getAltitude());
            sb.append("\ndirection : ");
            sb.append(location.getDirection());
            sb.append("\naddr : ");
            sb.append(location.getAddrStr());
            sb.append("\ndescribe : ");
            sb.append("gps定位成功");
        } else if (location.getLocType() == 161) {
            sb.append("\naddr : ");
            sb.append(location.getCity());
            //运营商信息
            sb.append("\noperationers : ");
            sb.append(location.getOperators());
            sb.append("\ndescribe : ");
            sb.append("网络定位成功");
            //获取定位结果
            Message msg = Message.obtain();
            msg.obj = location;
            msg.what = MSG_LOCATION;
            handler.sendMessage(msg);
            // The observer stops after the first accepted fix, so there are no further location
            // callbacks until it is started again.
            locationService.stop();
        } else if (location.getLocType() == 66) {
            sb.append("\ndescribe : ");
            sb.append("离线定位成功，离线定位结果也是有效的");
            //获取定位结果
            Message msg = Message.obtain();
            msg.obj = location;
            msg.what = MSG_LOCATION;
            handler.sendMessage(msg);
            locationService.stop();
        } else if (location.getLocType() == 167) {
            sb.append("\ndescribe : ");
            sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
        } else if (location.getLocType() == 63) {
            sb.append("\ndescribe : ");
            sb.append("网络不同导致定位失败，请检查网络是否通畅");
        } else if (location.getLocType() == 62) {
            sb.append("\ndescribe : ");
            sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
        }

        Log.v(TAG, "onReceiveLocation");
        Log.i(TAG, sb.toString());
        Log.i(TAG, "time:" + location.getTime());
    }


    /**
     * 初始化用户反馈
     */
    private void initFeedback() {
        // Syncs feedback, turns on audio feedback and feedback push, then runs the user info task
        // on a background thread, away from the UI thread.
        feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();
        feedbackAgent.openAudioFeedback();
        feedbackAgent.openFeedbackPush();
        new Thread(new LandScapeUserInfoUpdateTask(this)).start();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch unconsumed, so the views' own handling runs.
        return false;
    }

    //切换到详情页
    @com.squareup.otto.Subscribe
    public void onSwitchToDetailEvent(final SwitchToDetailEvent event) {
        // Needs a known location. The detail screen gets the current title and address text as
        // shown, not the BDLocation.
        Log.i(TAG, "SWITCH TO DETAIL:" + event.getShowType());
        if (currentLocation == null) {
            showMessage("请稍等，尚未取得地理信息!");
        } else {
            DetailActivity.startDetail(this, event.getShowType(), locationView.getText().toString(), locationDescView.getText().toString());
        }
    }

    @com.squareup.otto.Subscribe
    public void onPageSwitchEvent(PageSwitchEvent event) {
        Log.i(TAG, "onPageSwitchEvent pos:" + event.getPage());
        // The page index from the event goes straight to switchPage, which also stores it in
        // currentPage.
        int pageIndex = event.getPage();
        switchPage(pageIndex);
    }

    /**
     * GONE hides the three dots and turns the settings icon into a back arrow. Any other
     * visibility restores the settings icon.
     */
    private void setPageDotsVisibility(int visibility) {
        rightPageDot.setVisibility(visibility);
        leftPageDot.setVisibility(visibility);
        mapPageDot.setVisibility(visibility);
        if (visibility == View.GONE) {
            setButton.setImageResource(R.drawable.header_back);
        } else {
            setButton.setImageResource(R.drawable.wo_set);
        }
    }

    private void switchPage(final int index) {
        // The selected dot is 8 dp square and the others are 6 dp. Each view gets its size from
        // one of the two LayoutParams built here.
        int dpSize = AppUtils.dpToPx(this, 8.0F);
        int smallDpSize = AppUtils.dpToPx(this, 6.0F);
        // Stored before the switch, so the updateLocation calls in cases 1 and 2 see a non-zero
        // page and update the address and the fragment.
        currentPage = index;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpSize, dpSize);
        LinearLayout.LayoutParams smallDpParams = new LinearLayout.LayoutParams(smallDpSize, smallDpSize);
        int defaultMargin = (int) this.getResources().getDimension(R.dimen.default_margin);
        params.gravity = Gravity.CENTER;
        smallDpParams.gravity = Gravity.CENTER;
        switch (index) {
            // Map page: opaque top bar, empty address, "WeatherOn Map" title, refresh icon on the
            // settings button and back icon on the share button. onClick checks this title and
            // currentPage to change what both buttons do.
            case 0:
                topBar.setBackgroundResource(R.color.topbar_bg);
                locationDescView.setBackgroundResource(R.color.topbar_bg);
                locationDescView.setText("");
                topBar.setBackgroundColor(getResources().getColor(R.color.topbar_bg));
                setButton.setVisibility(View.VISIBLE);
                setButton.setImageResource(R.drawable.wo_map_refresh);
                shareButton.setImageResource(R.drawable.homepage_map_back);
                shareButton.setVisibility(View.VISIBLE);
                locationView.setText("WeatherOn Map");
                locationView.setVisibility(View.VISIBLE);
                locationView.setTextColor(getResources().getColor(R.color.topbar_txt));
                mapPageDot.setVisibility(View.VISIBLE);
                leftPageDot.setVisibility(View.VISIBLE);
                rightPageDot.setVisibility(View.VISIBLE);
                mapPageDot.setLayoutParams(params);
                smallDpParams.setMargins(defaultMargin, 0, 0, 0);
                leftPageDot.setLayoutParams(smallDpParams);
                rightPageDot.setLayoutParams(smallDpParams);
                mapPageDot.setBackgroundResource(R.drawable.page_dot_selected);
                leftPageDot.setBackgroundResource(R.drawable.page_dot_non_selected);
                rightPageDot.setBackgroundResource(R.drawable.page_dot_non_selected);
                break;
            // Left-dot page: the bar is transparent and the city is restored. The left dot is
            // large with margins on both sides, and the other dots share the small params.
            case 1:
                locationDescView.setBackgroundResource(0);
                showLocationName();
                topBar.setBackgroundResource(0);
                topBar.setBackgroundColor(getResources().getColor(R.color.transparent));
                setButton.setVisibility(View.VISIBLE);
                setButton.setImageResource(R.drawable.wo_set);
                shareButton.setImageResource(R.drawable.wo_share);
                shareButton.setVisibility(View.VISIBLE);
                locationView.setTextColor(getResources().getColor(R.color.home_txt));
                locationView.setVisibility(View.VISIBLE);
                updateLocation(currentLocation);
                leftPageDot.setVisibility(View.VISIBLE);
                rightPageDot.setVisibility(View.VISIBLE);
                mapPageDot.setVisibility(View.VISIBLE);
                params.setMargins(defaultMargin, 0, defaultMargin, 0);
                leftPageDot.setLayoutParams(params);
                rightPageDot.setLayoutParams(smallDpParams);
                mapPageDot.setLayoutParams(smallDpParams);
                leftPageDot.setBackgroundResource(R.drawable.page_dot_selected);
                rightPageDot.setBackgroundResource(R.drawable.page_dot_non_selected);
                mapPageDot.setBackgroundResource(R.drawable.page_dot_non_selected);
                break;
            // Right-dot page: the same as case 1 except that the right dot is large. The small
            // dots get a right margin.
            case 2:
                locationDescView.setBackgroundResource(0);
                showLocationName();
                topBar.setBackgroundResource(0);
                showLocationName();
                topBar.setBackgroundColor(getResources().getColor(R.color.transparent));
                setButton.setVisibility(View.VISIBLE);
                setButton.setImageResource(R.drawable.wo_set);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setImageResource(R.drawable.wo_share);
                locationView.setTextColor(getResources().getColor(R.color.home_txt));
                locationView.setVisibility(View.VISIBLE);
                updateLocation(currentLocation);
                leftPageDot.setVisibility(View.VISIBLE);
                rightPageDot.setVisibility(View.VISIBLE);
                mapPageDot.setVisibility(View.VISIBLE);
                leftPageDot.setBackgroundResource(R.drawable.page_dot_non_selected);
                rightPageDot.setBackgroundResource(R.drawable.page_dot_selected);
                mapPageDot.setBackgroundResource(R.drawable.page_dot_non_selected);
                rightPageDot.setLayoutParams(params);
                smallDpParams.setMargins(0, 0, defaultMargin, 0);
                leftPageDot.setLayoutParams(smallDpParams);
                mapPageDot.setLayoutParams(smallDpParams);
                break;
            // Any other index only clears the bar background and hides the dots. The buttons and
            // title are left as they were.
            default:
                topBar.setBackgroundResource(0);
                leftPageDot.setVisibility(View.GONE);
                rightPageDot.setVisibility(View.GONE);
                mapPageDot.setVisibility(View.GONE);
                break;
        }
    }

    private void showLocationName() {
        // An unknown location or empty city clears the title instead of keeping stale text.
        if (currentLocation != null && !TextUtils.isEmpty(currentLocation.getCity())) {
            locationView.setText(currentLocation.getCity());
        } else {
            locationView.setText("");
        }
    }

    /**
     * Only the write permission is checked, but all three permissions, location included, are
     * requested together. Returns true only when write is already granted, and the request result
     * arrives later in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        boolean result = false;
        // Request storage and location permissions if storage is not granted yet
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION};
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_STORAGE);
        } else {
            result = true;
        }
        return result;
    }

    public void checkLocationPermission() {
        // Request location permissions if they were denied
        if (Build.VERSION.SDK_INT > 22) {
            int locationP = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationP != PackageManager.PERMISSION_GRANTED) {
                if (locationP == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A location result is only logged. For storage, granted stays true only if every result
        // is granted, so an empty result array, as from a cancelled request, counts as granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult");
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            Log.i(TAG, "result:" + permissions + grantResults);
        } else {
            if (requestCode == PERMISSION_REQUEST_STORAGE) {
                boolean granted = true;
                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    } else {
                        granted = true;
                    }
                }
                if (granted) {
                    Log.i(TAG, "file storage ok.");
                } else {
                    showMessage("请确保开启媒体服务!");
                }
            } else if (PERMISSION_REQUEST_LOCATION == requestCode) {
                Log.i(TAG, "requestCode:" + requestCode);
                boolean granted = true;
                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    } else {
                        granted = true;
                    }
                }
                if (granted) {
                    Log.i(TAG, "file storage ok.");
                } else {
                    showMessage("请确保开启定位服务再使用!");
                }
            }
        }
    }


    @com.squareup.otto.Subscribe
    public void onMonitorEvent(final MonitorEvent event) {
        // Events without a record are ignored. Otherwise the record goes to the fragment through
        // updateMonitor.
        if (event.getRecord() != null) {
            updateMonitor(event.getRecord());
        }
    }
}
