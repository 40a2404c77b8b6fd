/*
 * Runs a Bluetooth LE scan through the legacy startLeScan API and parses each advertisement with
 * IBeaconParser into a buffer. A Handler timer hands the buffered batch to the listener once per
 * scan interval. init must run first: it creates the buffer, the timer handler and default
 * options, registers a Bluetooth state receiver and fetches the adapter. Four empty intervals in a
 * row while Bluetooth is on restart the scan. The state receiver stops scanning when Bluetooth
 * turns off and restarts it when Bluetooth turns on again, provided the caller has started.
 */
package com.midaza.positionsdk.positioning.scan.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.midaza.positionsdk.positioning.device.LogUtils;
import com.midaza.positionsdk.positioning.options.BeaconConfig;
import com.midaza.positionsdk.positioning.scan.BeaconScanner;
import com.midaza.positionsdk.positioning.scan.ScanCallback;
import com.midaza.positionsdk.positioning.scan.beacon.Beacon;
import com.midaza.positionsdk.positioning.beacon.IBeaconParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BluetoothScanner implements BeaconScanner {

    private static BluetoothScanner instance;
    private static final String tag = BluetoothScanner.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Filled from the scan callback and drained by ScanHandler; being a Vector, its add locks the
     * same monitor the handler holds while copying and clearing, so no beacon added in between is
     * lost.
     */
    private List<Beacon> beacons;
    private BeaconConfig scanOptions;
    private Handler handler;
    /**
     * scanning mirrors whether a scan is actually running, while started records the caller's
     * startScan/stopScan intent; internal stops and restarts change only scanning, which lets the
     * state receiver resume after Bluetooth returns.
     */
    private boolean scanning = false;
    private boolean started = false;
    private Context context;
    private ScanCallback listener;
    private StateReceiver stateReceiver;
    /**
     * Counts consecutive empty intervals seen while the adapter is on; any non-empty batch resets
     * it.
     */
    private int invalidCount = 0;

    private BluetoothScanner() {

    }

    private void notifyError(int state) {
        LogUtils.info(tag, "notifyError: " + state);

        if (listener != null) {
            listener.onError(state);
        }
    }

    private void addBeacon(Beacon beacon) {
        if (beacon != null) {
            beacons.add(beacon);
        }
    }

    private void notifyBeacons(List<Beacon> beacons) {
        if (listener != null) {
            listener.onBeaconsScanned(beacons);
        }
    }

    public static BluetoothScanner getInstance() {
        if (instance == null) {
            synchronized (BluetoothScanner.class) {
                if (instance == null) {
                    instance = new BluetoothScanner();
                }
            }
        }
        return instance;
    }

    private void onValidScan() {
        LogUtils.debug(tag, "updateValidData: ");
        resetInvalidCount();
    }

    /**
     * True on the fourth consecutive empty interval: counts 1, 2 and 3 return false, and 4 returns
     * true.
     */
    private boolean onInvalidScan() {
        invalidCount++;
        LogUtils.debug(tag, "updateInValidData: count " + invalidCount);
        return invalidCount >= 4;
    }

    private void resetInvalidCount() {
        invalidCount = 0;
    }

    /**
     * Stopping first clears scanning and removes pending timer messages, so the start really calls
     * startLeScan again instead of returning early, and only one collection timer stays queued.
     */
    private void restartScan() {
        LogUtils.info(tag, "reset: ");
        stopScanInternal();
        startScanInternal();
    }

    /**
     * 内部开始，和停止使用，out的startScan 和 stopScan 数据不做处理
     */
    private boolean startScanInternal() {
        // Checks run in order: no adapter reports 10001, adapter off reports 10000, and a missing
        // permission reports 10003; each of these returns false. Relies on init having set handler
        // and scanOptions.
        boolean result = false;
        LogUtils.info(tag, "startInner: ");
        if (bluetoothAdapter == null) {
            LogUtils.warn(tag, "startInner: mBluetoothAdapter == null ");
            notifyError(10001);
        } else if (!bluetoothAdapter.isEnabled()) {
            result = false;
            LogUtils.warn(tag, "startInner: false 蓝牙未打开");
            notifyError(10000);
        } else if (!checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN)) {
            result = false;
            LogUtils.error(tag, "startInner: false 无权限");
            notifyError(10003);
        } else {
            // An existing scan counts as success without starting a second scan or queuing a
            // second timer.
            if (!scanning) {
                if (bluetoothAdapter != null) {
                    result = bluetoothAdapter.startLeScan(getLeScanCallback());
                    scanning = result;
                    // A refused start reports 10004 and leaves scanning false.
                    if (!result) {
                        notifyError(10004);
                    } else {
                        // 按扫描间隔定时汇总扫描结果
                        handler.sendEmptyMessageDelayed(10001, scanOptions.getScanInterval());
                    }
                } else {
                    notifyError(10001);
                }

            } else {
                result = true;
            }
            LogUtils.info(tag, "startInner: " + result);
        }

        return result;
    }

    /**
     * Only a running scan is stopped, and all queued timer messages are removed so no batch
     * arrives afterwards. Returns true even when nothing was running. Buffered beacons are kept,
     * so the next batch may include readings from before the stop.
     */
    private boolean stopScanInternal() {
        boolean result = false;
        LogUtils.info(tag, "stopInner: ");
        try {
            if (scanning) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(getLeScanCallback());
                }
                scanning = false;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Created once and reused, so stopLeScan receives the same callback object that startLeScan
     * was given; addBeacon drops null parse results.
     */
    private BluetoothAdapter.LeScanCallback getLeScanCallback() {
        if (leScanCallback == null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    Beacon beacon = IBeaconParser.parseIBeacon(device, rssi, scanRecord);
                    addBeacon(beacon);
                }
            };
        }
        return leScanCallback;
    }

    @Override
    public void setScanListener(ScanCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setScanOptions(BeaconConfig options) {
        // A null argument keeps the current options. init replaces them with a new BeaconConfig,
        // so options set before init are lost.
        if (options != null) {
            this.scanOptions = options;
        }
    }

    /**
     * 开始扫描
     *
     * @return true 扫描中 false 失败
     */
    @Override
    public synchronized boolean startScan() {
        LogUtils.info(tag, "start: ");
        // started is set before the attempt, so a start that fails because Bluetooth is off still
        // resumes when the state receiver sees Bluetooth turn on.
        started = true;
        return startScanInternal();
    }

    @Override
    public boolean init(Context context) {
        // The application context is kept for the receiver registration. ScanHandler uses the
        // default Handler constructor, so init must run on a thread with a Looper, and batches are
        // delivered on that thread.
        this.context = context.getApplicationContext();
        scanOptions = new BeaconConfig();
        beacons = new Vector<>();
        handler = new ScanHandler(this);
        stateReceiver = new StateReceiver();
        // The receiver is registered before the adapter check, so it stays registered even when
        // init returns false.
        registerStateReceiver(this.context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Bluetooth isn't supported by this device.
            return false;
        } else {
            // Bluetooth is supported; enable it if it is off
            if (!bluetoothAdapter.isEnabled()) {
                // enable only requests the switch; the resulting STATE_ON broadcast restarts the
                // scan if started is set.
                bluetoothAdapter.enable();
            }
        }
        return true;
    }

    private void registerStateReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    public boolean checkPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean stopScan() {
        LogUtils.info(tag, "stop: ");
        // Clearing started keeps a later STATE_ON broadcast from restarting the scan.
        started = false;
        return stopScanInternal();
    }


    @Override
    public boolean release() {
        // Stops the scan whether or not one is running and drops the adapter, so a later start
        // fails with 10001. On a second call, unregistering the already-removed receiver throws,
        // which skips the remaining steps and returns false.
        boolean result = false;
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(getLeScanCallback());
                bluetoothAdapter = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (context != null && stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
            }
            scanning = false;
            beacons.clear();
            leScanCallback = null;
            scanOptions = null;
            listener = null;
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //扫描结果
    private static class ScanHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the scanner alive; once the scanner is
         * collected, messages do nothing.
         */
        private WeakReference<BluetoothScanner> scannerRef;

        private ScanHandler(BluetoothScanner scanner) {
            this.scannerRef = new WeakReference<>(scanner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (scannerRef == null) {
                return;
            }
            BluetoothScanner scanner = this.scannerRef.get();
            if (scanner == null) {
                return;
            }

            List<Beacon> data;
            if (!scanner.beacons.isEmpty()) {
                data = new ArrayList<>();
                synchronized (scanner.beacons) {
                    data.addAll(scanner.beacons);
                    scanner.beacons.clear();
                }

                // The error branch runs only if the buffer was emptied between the isEmpty check
                // and the copy.
                if (data != null && !data.isEmpty()) {
                    scanner.notifyBeacons(data);
                    scanner.onValidScan();
                } else {
                    scanner.notifyError(10007);
                }
                sendEmptyMessageDelayed(10001, scanner.scanOptions.getScanInterval());

            } else {
                // An empty interval reports 10006. Only while the adapter is on does it count as
                // invalid and re-queue the timer; otherwise the loop pauses until a restart queues
                // a new message.
                scanner.notifyError(10006);
                if (scanner.bluetoothAdapter != null && scanner.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    if (scanner.onInvalidScan()) {
                        //大于最大无效扫描次数
                        LogUtils.info(tag, "无效数据次数超限: ");
                        scanner.resetInvalidCount();
                        // The restart removes queued messages and, if it succeeds, queues a fresh
                        // first collection.
                        scanner.restartScan();
                    } else {
                        sendEmptyMessageDelayed(10001, scanner.scanOptions.getScanInterval());
                    }
                }
            }
        }
    }

    //接收蓝牙状态广播
    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.info(tag, "onReceive: " + action);

            if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogUtils.info(tag, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogUtils.info(tag, "STATE_ON 手机蓝牙开启，此时重新开始扫描  开关 " + started);
                        if (started) {
                            restartScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogUtils.info(tag, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        LogUtils.info(tag, "STATE_OFF 手机蓝牙关闭,此时停止扫描即可，但是状态不要转换  开关 " + started);
                        if (started) {
                            // Only the internal stop runs, so started stays true and the STATE_ON
                            // case can resume the scan.
                            stopScanInternal();
                        }
                        break;
                }
            }
        }
    }

}
