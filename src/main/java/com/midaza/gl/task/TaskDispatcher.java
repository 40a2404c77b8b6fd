/*
 * Contract for running Tasks off the caller's thread, optionally tied to a CountDownLatch, and for
 * cancelling them by tag, all at once or through shutdown.
 */
package com.midaza.gl.task;

import java.util.concurrent.CountDownLatch;

/**
 * Description:
 * 任务执行器
 */
public interface TaskDispatcher {

    public <Param> void submit(Task<Param> task, Param param);

    public <Param> void submit(Task<Param> task, Param param, CountDownLatch latch);

    public <Param> void submitWaiting(Task<Param> task, Param param, CountDownLatch latch);

    void cancelAll();

    void cancelTagged(Object tag);

    void shutdown();
}
