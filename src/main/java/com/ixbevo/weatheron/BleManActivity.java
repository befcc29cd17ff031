/*
 * Drives binding of a BLE device through the shared BluetoothLeService singleton and mirrors its
 * state on one screen. onCreate wires the views, looks up the adapter and initializes the service.
 * It then registers a receiver for adapter-state and service scan/connect broadcasts, and picks
 * the first screen from the stored bound-device name and the live connection state. The search
 * button works as a state machine keyed on its own label: each show method rewrites the icon, hint
 * and label, and onClick compares that label to decide whether to scan, unbind, stop or rescan.
 * onDestroy unregisters the receiver and stops any running scan.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
public class BleManActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BleManActivity";
    private static final boolean DEBUG = true;

    /**
     * Filled from BluetoothLeService.getInstance() in onCreate; fields without private are visible
     * to other classes in this package.
     */
    BluetoothLeService bleService = null;
    /**
     * Within this class it is set only in onCreate, from the adapter state at that moment; a null
     * adapter counts as disabled.
     */
    boolean bluetoothEnabled = false;
    private boolean scanning = false;
    /**
     * True after the user unbinds. While it is true, showConnected and showDisconnected change
     * nothing, so a late connect broadcast cannot bring back the bound screen. The search and
     * retry labels clear it.
     */
    boolean dismissed = false;

    /**
     * Constructed with this activity; the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver stateReceiver = new BleManReceiver(this);
    private IntentFilter intentFilter;

    private BluetoothDevice bindDevice;

    private List<BleDevice> devices = new ArrayList<BleDevice>();

    private boolean bluetoothSupported;

    private TextView titleView;
    TextView hintView;
    private TextView searchView;

    private ImageView iconView;
    BluetoothAdapter bluetoothAdapter = null;

    /**
     * Static, so it is shared by all instances of the activity; each onCreate reassigns it.
     */
    private static BluetoothManager bluetoothManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_man);

        findViewById(R.id.header_back).setOnClickListener(this);

        searchView = (TextView) findViewById(R.id.bm_search);
        searchView.setOnClickListener(this);

        hintView = (TextView) findViewById(R.id.bm_hint);
        iconView = (ImageView) findViewById(R.id.bm_img);
        titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getString(R.string.bm_title));

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getAdapter() returns null on hardware without Bluetooth; the null check below records
        // that in bluetoothSupported.
        bluetoothAdapter = bluetoothManager.getAdapter();

        bleService = BluetoothLeService.getInstance();
        // A failed initialization is only logged; the activity keeps using the returned instance
        // either way.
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

        // Listens for adapter on/off changes plus the service's connected, scan
        // start/stop/failure, device-notice and scan-timeout actions.
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_START_SCAN);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_STOP_SCAN);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_FAILED_TO_SCAN);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_NOTICE_DEVICES);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_SCAN_TIMEOUT);
        registerReceiver(stateReceiver, intentFilter);

        // Without an adapter this is false, so such a device shows both the not-supported toast
        // and the enable-Bluetooth toast.
        bluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        if (!bluetoothEnabled) {
            showToast("请您开启蓝牙设备进行连接!");
        }

        // An empty stored name means nothing is bound. A non-empty name with a live target
        // connection shows the connected screen; otherwise it shows the disconnected screen.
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
                // Unsupported hardware ends the click here, before any permission request or scan.
                if (!bluetoothSupported) {
                    showToast(getString(R.string.bm_not_support));
                    break;
                }

                // Disabled Bluetooth only shows a toast; the click still goes on to the permission
                // check and may start a scan.
                if (!bluetoothEnabled) {
                    showToast(getString(R.string.bm_pre_condition));
                }
                // If the permission is missing, the request is issued and the click ends.
                // onRequestPermissionsResult only logs, so the user must tap again after granting.
                if (checkLocationPermission()) {
                    // The button label is the dispatch key, compared with resource strings. For
                    // example, after showScanning with no bound name the label is bm_stopsearch,
                    // so the next tap stops the scan and shows the timeout screen.
                    final String btnText = searchView.getText().toString();
                    if (btnText.equals(getString(R.string.bm_search_device))) {
                        dismissed = false;
                        // Stopping first restarts any scan already in progress instead of
                        // depending on the service's current scan state.
                        bleService.scanLeDevice(false);
                        bleService.scanLeDevice(true);
                    } else if (btnText.equals(getString(R.string.bm_dimiss_device))) {
                        // Blanks both stored values and disconnects. dismissed is then set before
                        // showUnbound, so a connect broadcast that is still queued cannot redraw
                        // the connected screen.
                        BleBindHelper.saveBoundDevice(this, "", "");
                        bleService.disconnect();
                        dismissed = true;
                        showUnbound();
                    } else if (btnText.equals(getString(R.string.bm_bind))) {
                        // Nothing is done for the bind label here.
                    } else if (btnText.equals("重试")) {
                        dismissed = false;
                        bleService.scanLeDevice(false);
                        bleService.scanLeDevice(true);
                    } else if (btnText.equals(getString(R.string.bm_stopsearch)) || btnText.equals(getString(R.string.bm_stopconnect))) {
                        // Covers both scanning labels (with or without a bound name).
                        // showScanTimeout then sets the label to bm_research, which leads to the
                        // rescan branch on the next tap.
                        bleService.scanLeDevice(false);
                        showScanTimeout();
                    } else if (btnText.equals(getString(R.string.bm_research))) {
                        // Stops the scan, shows the spinning scanning screen at once, and posts
                        // ScanStartTask on the button's message queue after 1000 ms.
                        bleService.scanLeDevice(false);
                        showScanning();
                        searchView.postDelayed(new ScanStartTask(this), 1000);
                    }
                }
                break;
        }
    }

    /**
     * The device has been connected.
     */
    final void showConnected() {
        // Redraws only when the target is really connected and the user has not just unbound, so a
        // stale broadcast leaves the current screen alone.
        if(bleService.isTargetConnected() && !dismissed) {
            iconView.clearAnimation();
            iconView.setImageResource(R.drawable.ble_connected);
            hintView.setText(getString(R.string.bm_connected_success));
            searchView.setText(getString(R.string.bm_dimiss_device));
            searchView.setVisibility(View.VISIBLE);
            searchView.setBackgroundResource(R.drawable.ble_search);
        }
    }

    /**
     * The device has been disconnected.
     */
    final void showDisconnected() {
        // Same guard as showConnected, reversed: it applies only while the target is disconnected
        // and no unbind has happened.
        if(!bleService.isTargetConnected()&&!dismissed) {
            iconView.clearAnimation();
            iconView.setImageResource(R.drawable.ble_on);
            hintView.setText(getString(R.string.bm_bind_success));
            searchView.setText(getString(R.string.bm_dimiss_device));
            searchView.setVisibility(View.VISIBLE);
            searchView.setBackgroundResource(R.drawable.ble_search);
        }
    }

    /**
     * Found the device.
     */
    final void showFound() {
        // Changes the screen only when nothing is bound; with a stored name it just stops the icon
        // animation and leaves the hint and label alone.
        String aim = AppUtils.getPreference(this, BleBindHelper.stateNameKey);
        iconView.clearAnimation();
        if (TextUtils.isEmpty(aim)) {
            hintView.setText("成功搜索到设备,点击连接");
            iconView.setImageResource(R.drawable.ble_on);
            searchView.setText(getString(R.string.bm_binding));
            searchView.setVisibility(View.VISIBLE);
            searchView.setBackgroundResource(R.drawable.ble_search);
        }
    }

    /**
     * The label always becomes bm_research, so the next tap goes to the rescan branch. The unbound
     * case also swaps in the error icon; the bound case keeps the current icon with its rotation
     * stopped.
     */
    private void showScanTimeout() {
        String aim = AppUtils.getPreference(this, BleBindHelper.stateNameKey);
        iconView.clearAnimation();
        searchView.setText(getString(R.string.bm_research));
        if (TextUtils.isEmpty(aim)) {
            hintView.setText(getString(R.string.bm_scan_timeout));
            iconView.setImageResource(R.drawable.ble_error);
            searchView.setVisibility(View.VISIBLE);
            searchView.setBackgroundResource(R.drawable.ble_search);
        } else {
            hintView.setText(getString(R.string.bm_scan_timeout));
            searchView.setVisibility(View.VISIBLE);
            searchView.setBackgroundResource(R.drawable.ble_search);
        }
    }

    /**
     * The device is in scanning state.
     */
    final void showScanning() {
        iconView.clearAnimation();
        String deviceName = AppUtils.getPreference(this, BleBindHelper.stateNameKey);
        // With a bound name the label becomes bm_stopconnect, otherwise bm_stopsearch; onClick
        // handles both in its stop branch.
        if (!TextUtils.isEmpty(deviceName)) {
            hintView.setText("您已绑定" + deviceName + ",正在连接...");
            searchView.setText(getString(R.string.bm_stopconnect));
        } else {
            hintView.setText(getString(R.string.bm_scanning));
            searchView.setText(getString(R.string.bm_stopsearch));
        }
        iconView.setImageResource(R.drawable.ble_searching);
        searchView.setBackgroundResource(R.drawable.ble_stop);
        // Turns the icon about its own centre (0.5 of its width and height), 2000 ms per turn, at
        // a constant speed. The repeat count of -1 makes it run until a later clearAnimation call.
        RotateAnimation r = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        r.setRepeatMode(0);
        r.setRepeatCount(-1);
        r.setInterpolator(new LinearInterpolator());
        r.setDuration(2000);
        iconView.startAnimation(r);
    }

    /**
     * Sets the label from R.string.bm_scan_retry, which onClick compares against its literal retry
     * branch.
     */
    final void showScanRetry() {
        iconView.clearAnimation();
        iconView.setImageResource(R.drawable.ble_error);
        hintView.setText(getString(R.string.bm_scan_timeout));
        searchView.setText(R.string.bm_scan_retry);
        searchView.setBackgroundResource(R.drawable.ble_search);
        searchView.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike showScanRetry, it leaves the button's visibility as it was.
     */
    final void showScanFailed() {
        iconView.clearAnimation();
        iconView.setImageResource(R.drawable.ble_error);
        hintView.setText(getString(R.string.bm_scan_failed));
        searchView.setText(R.string.bm_scan_retry);
        searchView.setBackgroundResource(R.drawable.ble_search);
    }

    /**
     * The unbound state.
     */
    private void showUnbound() {
        // Wipes the stored binding every time it runs, even when onCreate reaches it because the
        // name is already empty.
        BleBindHelper.saveBoundDevice(this, "", "");
        iconView.clearAnimation();
        iconView.setImageResource(R.drawable.ble_on);
        hintView.setText(getString(R.string.bm_open_hint));
        searchView.setText(R.string.bm_search_device);
        searchView.setVisibility(View.VISIBLE);
        searchView.setBackgroundResource(R.drawable.ble_search);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Any exception from unregistering or stopping the scan is only logged, so teardown never
        // throws out of onDestroy.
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
     * Returns true when the check yields PERMISSION_GRANTED. Otherwise it issues the request with
     * code 100, also after an earlier denial, and returns false.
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
        // Both branches send the same request with code 100, so the rationale check changes only
        // the log line.
        return ok;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the request code; a grant does not resume the scan that the click was blocked
        // from starting.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "requestCode:" + requestCode);
    }
}
