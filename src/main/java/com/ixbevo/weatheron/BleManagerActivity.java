/*
 * Shows BLE binding state and drives the shared BluetoothLeService singleton from two buttons. The
 * bm_search button acts according to its current label (search, unbind, bind to the strongest
 * device, retry), and bm_research restarts scanning. onCreate initializes the service and
 * registers a receiver for adapter, GATT connect/disconnect and scan broadcasts. It then picks the
 * first screen from the stored bound-device name and the live connection. Each show method
 * rewrites the icon, hint, label and button visibility. The dismissed flag, set when the user
 * unbinds, blocks the connected and disconnected screens until a new search, bind or retry.
 */
package com.ixbevo.weatheron;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BleBindHelper;
import com.ixbevo.utils.BleDevice;
import com.ixbevo.utils.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth LE management
 */
public class BleManagerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BleManagerActivity";
    private static final boolean DEBUG = true;

    /**
     * Set from BluetoothLeService.getInstance() in onCreate; fields without private are visible to
     * other classes in this package.
     */
    BluetoothLeService bleService = null;
    boolean bluetoothEnabled = false;
    private boolean scanning = false;
    /**
     * True after an unbind. showConnected and showDisconnected return without drawing while it is
     * set; the search, bind and retry branches reset it.
     */
    private boolean dismissed = false;

    /**
     * The same receiver instance is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver stateReceiver = new BleManagerReceiver(this);
    private IntentFilter intentFilter;

    private BluetoothDevice bindDevice;

    private List<BleDevice> devices = new ArrayList<BleDevice>();

    private boolean bluetoothSupported;

    private TextView titleView;
    private TextView hintView;
    private Button searchView;
    /**
     * Second button that stops and restarts scanning. showFound, showScanning and showScanTimeout
     * show or hide it.
     */
    private Button researchView;

    private ImageView iconView;
    BluetoothAdapter bluetoothAdapter = null;

    /**
     * Static, so it is shared by all instances; each onCreate reassigns it.
     */
    private static BluetoothManager bluetoothManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_manager);

        findViewById(R.id.header_back).setOnClickListener(this);

        searchView = (Button) findViewById(R.id.bm_search);
        searchView.setOnClickListener(this);

        hintView = (TextView) findViewById(R.id.bm_hint);
        iconView = (ImageView) findViewById(R.id.bm_img);
        titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getString(R.string.bm_title));

        researchView = (Button) findViewById(R.id.bm_research);
        researchView.setOnClickListener(this);

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        bleService = BluetoothLeService.getInstance();
        // A failed initialization is only logged; the activity keeps using the returned service.
        if (!bleService.ensureInitialized()) {
            Log.e(TAG, "Initializing the weather-on failed!");
        } else {
            Log.i(TAG, "init ble service ok");
        }

        // Checks whether Bluetooth is supported.
        if (bluetoothAdapter == null) {
            showToast(getString(R.string.home_ble_not_supported));
            bluetoothSupported = false;
        } else {
            bluetoothSupported = true;
        }

        // Covers adapter on/off changes, GATT connect and disconnect, scan start/stop/failure,
        // device notices and scan timeout.
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_START_SCAN);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_STOP_SCAN);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_FAILED_TO_SCAN);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_NOTICE_DEVICES);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_SCAN_TIMEOUT);
        registerReceiver(stateReceiver, intentFilter);

        // A null adapter counts as disabled, so hardware without Bluetooth gets both toasts.
        bluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        if (!bluetoothEnabled) {
            showToast("请您开启蓝牙设备进行连接!");
        }

        // An empty stored name gives the unbound screen; otherwise the live target connection
        // chooses between the connected and disconnected screens.
        String devName = AppUtils.getPreference(this, BleBindHelper.stateNameKey);
        Log.i(TAG, "The binded device name is:" + devName);
        if (TextUtils.isEmpty(devName)) {
            Log.i(TAG, "初始化：未绑定！");
            showUnbound();
        } else if(bleService.isTargetConnected()) {
            Log.i(TAG, "初始化：已连接！");
            showConnected();
        } else {
            Log.i(TAG, "初始化：未连接！");
            showDisconnected();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;
            case R.id.bm_search:
                if (!bluetoothSupported) {
                    showToast(getString(R.string.bm_not_support));
                    break;
                }

                // Disabled Bluetooth only produces a toast; the click still goes on to the
                // permission check.
                if (!bluetoothEnabled) {
                    showToast(getString(R.string.bm_pre_condition));
                }
                // Without the permission the request is sent and the click ends; the user must tap
                // again after granting.
                if (checkLocationPermission()) {
                    // The label is the dispatch key. For example, after showFound on an unbound
                    // device the label is bm_bind, so the next tap connects to the strongest
                    // device found.
                    final String btnText = searchView.getText().toString();
                    if (btnText.equals(getString(R.string.bm_search_device))) {
                        dismissed = false;
                        // Stopping first restarts any scan already running rather than depending
                        // on the service's scan state.
                        bleService.scanLeDevice(false);
                        bleService.scanLeDevice(true);
                    } else if (btnText.equals(getString(R.string.bm_dimiss_device))) {
                        // Blanks both stored values and disconnects. dismissed is then set so that
                        // connect or disconnect broadcasts still on their way do not redraw the
                        // bound screens.
                        BleBindHelper.saveBoundDevice(this, "", "");
                        bleService.disconnect();
                        dismissed = true;
                        showUnbound();
                    } else if (btnText.equals(getString(R.string.bm_bind))) {
                        dismissed = false;
                        // Only the hint changes here; the icon and labels change later, when
                        // showConnected or showDisconnected runs.
                        bleService.connectStrongestDevice();
                        hintView.setText("正在连接设备...");
                    } else if (btnText.equals("重试")) {
                        dismissed = false;
                        bleService.scanLeDevice(false);
                        bleService.scanLeDevice(true);
                    }
                }
                break;
            case R.id.bm_research:
                // Stops the scan, shows the scanning screen at once, and posts DelayedScanStarter
                // on this button's message queue after 1000 ms.
                bleService.scanLeDevice(false);
                showScanning();
                researchView.postDelayed(new DelayedScanStarter(this), 1000);
                break;
        }
    }


    /**
     * The device has been connected.
     */
    final void showConnected() {
        // Redraws only for a live target connection that the user has not just dismissed.
        if(bleService.isTargetConnected() && !dismissed) {
            iconView.clearAnimation();
            iconView.setImageResource(R.drawable.bm_connected);
            hintView.setText(getString(R.string.bm_bind_success));
            searchView.setText(getString(R.string.bm_dimiss_device));
            searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The device has been disconnected.
     */
    final void showDisconnected() {
        if(!bleService.isTargetConnected()&&!dismissed) {
            iconView.clearAnimation();
            iconView.setImageResource(R.drawable.bm_disconnected);
            // Uses the same hint as the connected screen; only the icon differs between the two.
            hintView.setText(getString(R.string.bm_bind_success));
            searchView.setText(getString(R.string.bm_dimiss_device));
            searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Found the device.
     */
    final void showFound() {
        String aim = AppUtils.getPreference(this, BleBindHelper.stateNameKey);
        // With a stored name it only hides the research button, so the scanning icon, animation
        // and hint stay as they were.
        if (!TextUtils.isEmpty(aim)) {
            researchView.setVisibility(View.GONE);
        } else {
            iconView.clearAnimation();
            hintView.setText("成功搜索到设备,点击连接");
            iconView.setImageResource(R.drawable.scaned_device);
            // Sets the bm_bind label, which onClick turns into a connect call.
            searchView.setText(getString(R.string.bm_bind));
            searchView.setVisibility(View.VISIBLE);
            researchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The device is in scanning state.
     */
    final void showScanning() {
        iconView.clearAnimation();
        String aim = AppUtils.getPreference(this, BleBindHelper.stateNameKey);
        if (!TextUtils.isEmpty(aim)) {
            hintView.setText("您已绑定" + aim + ",正在连接...");
        } else {
            hintView.setText(getString(R.string.bm_scanning));
        }
        iconView.setImageResource(R.drawable.bm_search);
        // Hides both buttons with INVISIBLE, which keeps their layout space. While scanning, only
        // the header back button stays tappable.
        researchView.setVisibility(View.INVISIBLE);
        searchView.setVisibility(View.INVISIBLE);
        // The pivot is given in pixels from the icon's current size; before layout both sizes are
        // 0 and the pivot falls at the top-left corner.
        RotateAnimation r = new RotateAnimation(0, 360, iconView.getWidth() / 2, iconView.getHeight() / 2);
        r.setRepeatMode(Animation.RESTART);
        // A repeat count of -1 repeats forever; the other show methods stop it with
        // clearAnimation.
        r.setRepeatCount(-1);
        r.setDuration(2000);
        iconView.startAnimation(r);
    }

    /**
     * Shows the retry label and brings back the search button, which showScanning had hidden. The
     * research button stays hidden.
     */
    final void showScanTimeout() {
        iconView.clearAnimation();
        iconView.setImageResource(R.drawable.bm_search);
        hintView.setText(getString(R.string.bm_scan_timeout));
        searchView.setText(R.string.bm_scan_retry);
        researchView.setVisibility(View.INVISIBLE);
        searchView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves both buttons' visibility as it was; it changes only the icon, hint and label.
     */
    final void showScanFailed() {
        iconView.clearAnimation();
        iconView.setImageResource(R.drawable.bm_search);
        hintView.setText(getString(R.string.bm_scan_failed));
        searchView.setText(R.string.bm_scan_retry);
    }

    /**
     * The unbound state.
     */
    private void showUnbound() {
        // Wipes the stored binding every time, even when onCreate reaches it because the name is
        // already empty.
        BleBindHelper.saveBoundDevice(this, "", "");
        iconView.clearAnimation();
        iconView.setImageResource(R.drawable.bm_search);
        hintView.setText(getString(R.string.bm_open_hint));
        searchView.setText(R.string.bm_search_device);
        searchView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Exceptions from unregistering or stopping the scan are logged rather than thrown out of
        // onDestroy.
        try {
            unregisterReceiver(stateReceiver);
            if (bleService.isScanning()) {
                Log.i(TAG, "Stop the scanning!");
                bleService.scanLeDevice(false);
            }

            bluetoothAdapter = null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns true when the check yields PERMISSION_GRANTED. Otherwise it requests with code 100,
     * also after an earlier denial, and returns false.
     */
    private boolean checkLocationPermission() {
        boolean ok = true;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // denied once before: ask again, the scan waits for the grant
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                Log.i(TAG, "request grant again.");
                ok = false;
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                Log.i(TAG, "request grant.");
                ok = false;
            }
        }
        // Both permission branches send the same request with code 100; the rationale check
        // changes only the log line.
        return ok;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs; a grant does not resume the blocked click.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "requestCode:" + requestCode);
    }
}
