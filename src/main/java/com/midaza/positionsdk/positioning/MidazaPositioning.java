/*
 * Runs the positioning pipeline as a process-wide singleton. Bluetooth beacon scan results are
 * turned into JSON and sent through a position client, and the client's answers are parsed into
 * Position objects on a dedicated result thread. init must run first; addOpitions then sets
 * timeouts, the server address, beacon filters and whether listeners are called, and it throws if
 * init has not run. The latest valid position is kept for polling through getResult, and a delayed
 * message resets it to the origin when no valid result arrives in time. stop and release cancel
 * that timer and tear down the result thread, which is created again on the next callback.
 */
package com.midaza.positionsdk.positioning;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.midaza.positionsdk.positioning.client.PositionListener;
import com.midaza.positionsdk.positioning.client.PositionClient;
import com.midaza.positionsdk.positioning.client.http.NoHttpPositionClient;
import com.midaza.positionsdk.positioning.device.LogUtils;
import com.midaza.positionsdk.positioning.device.PositionJsonBuilder;
import com.midaza.positionsdk.positioning.options.BeaconConfig;
import com.midaza.positionsdk.positioning.options.MidazaPositioningOptions;
import com.midaza.positionsdk.positioning.scan.BeaconScanner;
import com.midaza.positionsdk.positioning.scan.ScanCallback;
import com.midaza.positionsdk.positioning.scan.beacon.Beacon;
import com.midaza.positionsdk.positioning.scan.bluetooth.BluetoothScanner;
import com.midaza.positionsdk.positioning.scan.motion.MotionSensor;
import com.midaza.positionsdk.positioning.sup.OnPositioningListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MidazaPositioning {

    public static final String TAG = MidazaPositioning.class.getSimpleName();

    private static MidazaPositioning sInstance;

    private MidazaPositioning() {
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock keeps two threads
     * that both saw null from each creating an object.
     */
    public static MidazaPositioning get() {
        if (sInstance == null) {
            synchronized (MidazaPositioning.class) {
                if (sInstance == null) {
                    sInstance = new MidazaPositioning();
                }
            }
        }
        return sInstance;
    }

    /**
     * 是否初始化
     */
    private boolean mInitialized = false;

    /**
     * scan
     * 蓝牙
     */
    private BeaconScanner mBleScanImp;
    /**
     * 请求
     * 网络请求抽象
     */
    private PositionClient mRequest;

    private Context mContext;

    private List<OnPositioningListener> mListeners;

    private Position mPosition;

    private boolean mUseCallback = false;

    /**
     * 加一个数据更新，处理数据中断的情况
     */
    private int mInvalidTime;
    /**
     * Default data lifetime in milliseconds, used when the options carry no valid time.
     */
    private static final int DELAY_INVALID_DATA = 5 * 1000;

    /**
     * Other check time invalid
     * 处理计时
     */
    private static final int MSG_INVALID_DATA = 0x2711;

    /**
     * Built with the looper of the thread that first constructs the singleton, so the timeout
     * reset runs on that thread rather than on the result thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INVALID_DATA:
                    LogUtils.info(TAG, "");
                    // Data timed out, reset the position
                    mPosition = new Position(0.0 , 0.0 , "");
                    break;
            }
        }
    };

    /**
     * 处理多线程的单一线程
     */
    private HandlerThread mResultThread = null;

    /**
     * 处理多线程的handler
     */
    private Handler mResultHandler = null;

    /**
     * The handler and thread are created on first use, and again after stop or release set them to
     * null, so callbacks that arrive later still have a thread to run on.
     */
    private Handler getResultHandler() {
        if (mResultHandler == null) {
            mResultHandler = new Handler(getResultThread().getLooper());
        }
        return mResultHandler;
    }

    private HandlerThread getResultThread() {
        if (mResultThread == null) {
            mResultThread = new HandlerThread("ResultThread");
            mResultThread.start();
        }
        return mResultThread;
    }

    /**
     * Wires the scanner and client callbacks to this object before marking it initialized; calling
     * it again replaces the listener list, so earlier registrations are lost.
     */
    public void init(Context context) {
        mContext = context;

        mBleScanImp = BluetoothScanner.getInstance();
        mBleScanImp.init(context);
        mBleScanImp.setScanListener(mOnBleScanResultListener);

        mRequest = new NoHttpPositionClient();
        mRequest.init(context);
        mRequest.setListener(mOnNetResultListener);

        mListeners = new CopyOnWriteArrayList<>();

        mInitialized = true;
        mPosition = new Position(0.0 , 0.0 , "");

        // The motion sensor starts listening here rather than in startBlePosition, and only
        // release stops it.
        MotionSensor.getInstance().init(context);
        MotionSensor.getInstance().startListening();
    }


    /**
     *  API
     */

    public void addOpitions(MidazaPositioningOptions opitions) {
        if (!mInitialized) {
            // 未初始化
            throw new RuntimeException("");
        }

        // A null options object changes nothing; most missing fields fall back to fixed defaults,
        // e.g. no port gives 40000 and no period gives a 1000 ms scan interval.
        if (opitions != null) {

            // 数据失效的Time
            mInvalidTime = opitions.hasValidTime() == true ? opitions.getInvalidTime() : DELAY_INVALID_DATA;

            mRequest.setTimeout(opitions.hasOverdue() == true ? opitions.getOverdue() : 2000);
            mRequest.setPort(opitions.hasPort() == true ? opitions.getPort() : 40000);
            mRequest.setHost(opitions.hasUrl() == true ? opitions.getUrl() : "http://rtls1.positioning.example:");
            if (opitions.hasBase() == true) {
                MotionSensor.getInstance().setThreshold(opitions.getBase());
            }

            // A new BeaconConfig is built on every call, with -10000 for major and minor and an
            // empty UUID when those are not given.
            BeaconConfig config = new BeaconConfig();
            config.setMinor((opitions.hasMinor() == true ? opitions.getMinor() : -10000));
            config.setMajor((opitions.hasMajor() == true ? opitions.getMajor() : -10000));
            config.setUuid((opitions.hasUUID() == true ? opitions.getUuid() : ""));
            config.setScanInterval((opitions.hasPeriod() == true ? opitions.getPeriod() : 1000));
            mBleScanImp.setScanOptions(config);

            // Listeners are notified only when this flag is true; otherwise results reach callers
            // only through getResult.
            if (opitions.hasUseCallback() == true) {
                mUseCallback = opitions.isUseCallback();
            }
        }
    }

    /**
     * 启动蓝牙定位
     * Start Ble Positioning
     */
    public boolean startBlePosition() {
        if (!mInitialized) {
            LogUtils.warn(TAG, "startBlePosition: false 未初始化");
            return false;
        }

        // Returns whatever the scanner reports; results then arrive through
        // mOnBleScanResultListener.
        return mBleScanImp.startScan();
    }

    /**
     * 停止蓝牙定位
     * Stop Ble Posiontioning
     */
    public boolean stopBlePositioning() {
        if (!mInitialized) {
            LogUtils.warn(TAG, "stopBlePositioning: false 未初始化");
            return false;
        }

        LogUtils.debug(TAG, "stopBlePositioning: ");

        mBleScanImp.stopScan();

        return false;
    }


    /**
     *  获取结果，轮询获取
     */
    public Position getResult() {
        return mPosition;
    }

    /**
     *  注册监听回调
     */
    public boolean registerListener(OnPositioningListener listener) {
        // Returns false before init, when there is no list yet, for a listener that is already
        // present, or when the add fails; the copy-on-write list lets the notify loops iterate
        // while other threads register or remove listeners.
        return mListeners != null && !mListeners.contains(listener) && mListeners.add(listener);
    }

    /**
     *  删除监听回调
     */
    public void unRegisterListener(OnPositioningListener listener) {
        if (mListeners != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public boolean release() {
        stopTimer(); // 停止计时
        MotionSensor.getInstance().stopListening();
        // Each part is released even when another fails
        boolean released = mBleScanImp.release() & mRequest.release();
        // The thread is asked to quit after its queued work, and any callbacks still pending on
        // the handler are dropped.
        if (mResultThread != null) {
            mResultThread.quitSafely();
        }
        if (mResultHandler != null) {
            mResultHandler.removeCallbacksAndMessages(null);
        }
        mResultThread = null;
        mResultHandler = null;
        return released;
    }

    public boolean stop() {
        stopTimer(); // 停止计时
        // With && the client is not stopped when stopScan returns false, and in that case the
        // result thread and handler are kept.
        boolean stopped = mBleScanImp.stopScan() && mRequest.stop();
        if (stopped) {
            if (mResultThread != null) {
                mResultThread.quitSafely();
            }
            if (mResultHandler != null) {
                mResultHandler.removeCallbacksAndMessages(null);
            }
            mResultThread = null;
            mResultHandler = null;
        }
        return stopped;
    }


    /**
     * 蓝牙 扫描结果
     */
    private ScanCallback mOnBleScanResultListener = new ScanCallback() {
        @Override
        public void onError(final int error) {
            // Scanner errors are passed on unchanged, but posted to the result thread so listeners
            // see errors and results on one thread.
            getResultHandler().post(new Runnable() {
                @Override
                public void run() {
                    notifyError(error);
                }
            });
        }

        @Override
        public void onBeaconsScanned(List<Beacon> beacons) {
            // Runs on the scanner's calling thread: an empty list sends nothing, and any exception
            // while building or sending is reported as a network failure, which becomes error
            // 10005.
            try {
                if (!beacons.isEmpty()) {
                    String beaconJson = PositionJsonBuilder.buildJsonString(beacons, mContext);
                    if (!TextUtils.isEmpty(beaconJson)) {
                        mRequest.send(beaconJson);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mOnNetResultListener.onFailure();
            }
        }
    };

    /**
     * 网络 请求结果
     */
    private PositionListener mOnNetResultListener = new PositionListener() {
        @Override
        public void onFailure() {
            getResultHandler().post(new Runnable() {
                @Override
                public void run() {
                    notifyError(10005);
                }
            });
        }

        @Override
        public void onSuccess(String result) {
            try {
                // Parsing and the validity check happen on the result thread, not on the thread
                // that delivered the response.
                getResultHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(result);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A result is valid when it has a non-empty floor id or a non-zero x. For example, x 12.5 with
     * an empty floor is kept. An x of 0 with an empty floor leaves the stored position unchanged,
     * and listeners get error 10008; an empty response parses to exactly that case.
     */
    private void notifyResult(String result) {
        Position position = new Position(result);
        boolean valid = false;

        //当返回值为空时，认为定位错误
        if (!TextUtils.isEmpty(position.getFloorId()) || position.getX() != 0) {
            //有效值，重置timer
            updateValidResult();
            // Only valid results replace the stored position, so getResult keeps returning the
            // previous one until the timeout resets it.
            mPosition = position;
            valid = true;
        } else {
            //数据异常更新。data invalid
            updateInvalidResult();
        }

        if (mUseCallback) {
            for (OnPositioningListener listener : mListeners) {
                if (listener != null) {
                    if (valid) {
                        // Listeners receive the shared stored object, not a copy.
                        listener.onPositioningResult(mPosition);
                    } else {
                        listener.onError(10008);
                    }
                }
            }
        }
    }

    private void notifyError(int error) {
        // Errors are dropped when callbacks are disabled.
        if (mUseCallback) {
            for (OnPositioningListener listener : mListeners) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }
    }


    /**
     * 有效值，重置timer
     */
    private void updateValidResult() {
        LogUtils.debug(TAG, "updateValidResult: ");
        startTimer();
    }

    /**
     * 数据异常更新。data invalid
     */
    private void updateInvalidResult() {
        LogUtils.debug(TAG, "updateInvalidResult: ");
    }

    /**
     * Removing the pending message before posting a new one makes the reset fire only mInvalidTime
     * ms after the latest valid result; with 5000 ms, valid results arriving every second never
     * trigger it.
     */
    private void startTimer() {
        LogUtils.debug(TAG, "startTimer: ");
        stopTimer();
        mHandler.sendEmptyMessageDelayed(MSG_INVALID_DATA, mInvalidTime);
    }

    private void stopTimer() {
        // Does nothing when no timeout message is pending.
        if (mHandler != null && mHandler.hasMessages(MSG_INVALID_DATA)) {
            mHandler.removeMessages(MSG_INVALID_DATA);
        }
    }

}
