/*
 * Singleton that listens to the gyroscope. On every event it passes the raw values to registered
 * listeners, then sets the moving flag by comparing the vector's length with a threshold and
 * passes that flag on as well. init must run first: it creates the listener list and looks up the
 * sensor, and registerListener and startListening do nothing before it. isMove reads the last flag
 * computed.
 */
package com.midaza.positionsdk.positioning.scan.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.midaza.positionsdk.positioning.device.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 调用 init 和 startListening 后，即可调用{@link #isMove()}方法判断是否运动
 */
public class MotionSensor {

    private static MotionSensor instance;
    public static final String tag = MotionSensor.class.getSimpleName();

    private SensorManager sensorManager;
    private Sensor gyroscope;
    private boolean initialized = false;
    private boolean moving = false;
    /**
     * Created in init and null before it; a CopyOnWriteArrayList, so listeners may register or
     * unregister while a notification loop is iterating.
     */
    private List<MotionListener> listeners;

    //阈值
    private double threshold = 0.48d;

    public static MotionSensor getInstance() {
        if (instance == null) {
            synchronized (MotionSensor.class) {
                if (instance == null) {
                    instance = new MotionSensor();
                }
            }
        }
        return instance;
    }

    private MotionSensor() {

    }

    /**
     * 通知运动状态变化
     */
    private void notifyMoveState(boolean moving) {
        for (MotionListener listener : this.listeners) {
            if (listener != null) {
                listener.onMoveStateChanged(moving);
            }
        }
    }

    /**
     * 通知传感器数值变化
     */
    private void notifyAcceleration(float[] values) {
        for (MotionListener listener : this.listeners) {
            if (listener != null) {
                listener.onAccelerationChanged(values);
            }
        }
    }

    public boolean registerListener(MotionListener listener) {
        // Returns false before init or when the listener is already registered.
        return listeners != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public void unRegisterListener(MotionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Calling init again replaces the list, dropping every registered listener.
     */
    public void init(Context context) {
        LogUtils.info(tag, "init: ");
        listeners = new CopyOnWriteArrayList<>();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Reads the gyroscope, so the values handed to onAccelerationChanged are angular rates.
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        initialized = true;
    }

    public void startListening() {
        if (!initialized) {
            LogUtils.warn(tag, "startWorking: 未初始化，开始工作失败");
            return;
        }
        LogUtils.debug(tag, "startWorking: 开始工作");
        sensorManager.registerListener(sensorListener, gyroscope,
                SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * moving keeps its last value after stopping, so isMove then reports the last state seen.
     */
    public void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * After init but before the first event this returns false, the initial value of moving.
     */
    public boolean isMove() {
        LogUtils.debug(tag, "isMove: " + this.moving);
        if (!initialized) {
            // 未初始化时默认视为移动
            return true;
        } else {
            return this.moving;
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {


        // Also writes moving, so the stored flag always matches what was just sent; a magnitude
        // equal to the threshold counts as moving.
        private boolean isAboveThreshold(float[] values) {
            float squareSum = 0;

            for (float value : values) {
                squareSum += value * value;
            }

            if (Math.sqrt(squareSum) >= threshold) {
                MotionSensor.this.moving = true;
                return true;
            } else {
                MotionSensor.this.moving = false;
                return false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            LogUtils.info(MotionSensor.tag, "onAccuracyChanged: ");
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float[] values = sensorEvent.values;

            // Raw values go out before the moving flag is recomputed, so during
            // onAccelerationChanged isMove still reports the previous event's state.
            MotionSensor.this.notifyAcceleration(values);

            MotionSensor.this.notifyMoveState(isAboveThreshold(values));

        }
    };
}
