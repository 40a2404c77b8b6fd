/*
 * Runs Tasks on a thread pool, wrapping each in a FutureTask that is tracked in runningTasks until
 * it ends, so it can be cancelled. submit may count a latch down when the task ends, whereas
 * submitWaiting makes the worker wait on the latch before running. A ReentrantLock guards
 * runningTasks and shutdown, and after shutdown the submit methods only log an error.
 */
package com.midaza.gl.task.executor;

import com.midaza.gl.task.Task;
import com.midaza.gl.task.TaskDispatcher;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.ObjectUtils;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadPoolTaskDispatcher implements TaskDispatcher {

    /**
     * Numbers worker threads upward; the counter is static, so numbering continues across
     * dispatcher instances.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "TaskDispatcher #" + threadCounter.getAndIncrement());
        }
    };

    /**
     * With the default unbounded queue the pool never grows past corePoolSize, since
     * ThreadPoolExecutor adds threads beyond the core only when the queue refuses a task.
     */
    private static int corePoolSize = 5;
    private static int maximumPoolSize = 30;
    private static int keepAliveSeconds = 15;

    private final BlockingQueue<Runnable> workQueue;
    private final ReentrantLock lock;
    private final AtomicBoolean shutDown;

    private ExecutorService executor;

    /**
     * Futures started and not yet finished; done() removes each one, and the cancel methods drain
     * it.
     */
    private final LinkedBlockingQueue<TaskFuture> runningTasks = new LinkedBlockingQueue<TaskFuture>();

    public ThreadPoolTaskDispatcher() {
        this(new LinkedBlockingDeque<Runnable>());
    }

    public ThreadPoolTaskDispatcher(BlockingQueue<Runnable> workQueue) {
        super();
        lock = new ReentrantLock();
        shutDown = new AtomicBoolean(false);
        this.workQueue = workQueue;
        createExecutor();
    }

    /**
     * Exceptions from process are swallowed. A non-waiting future counts a non-null latch down in
     * done(), which FutureTask calls on completion, exception or cancellation, so a waiter is
     * released even when the task is cancelled.
     */
    private <Param> TaskFuture newFuture(final Task<Param> task, final Param param, final CountDownLatch latch, final boolean shouldWait) {
        return new TaskFuture(task, new ParamCallable<Param>(param) {
            public Void runTask() throws Exception {
                if (shouldWait) {
                    // Occupies a pool thread while waiting; with five core threads, five waiting
                    // tasks leave later tasks queued.
                    latch.await();
                }
                try {
                    task.process(param);
                } catch (Exception e) {
                    // 任务异常被忽略
                }
                return null;
            }

            @Override
            public Void call() throws Exception {
                return runTask();
            }
        }) {
            @Override
            protected void done() {
                removeTask(this);
                if (!shouldWait && null != latch) {
                    latch.countDown();
                }
            }
        };
    }

    /**
     * Doing execute and add under one lock makes a fast task's removeTask wait until add has run,
     * so a finished future is not left in runningTasks.
     */
    private void startTask(TaskFuture future) {
        lock.lock();
        try {
            executor.execute(future);
            runningTasks.add(future);
        } finally {
            lock.unlock();
        }
    }

    private void removeTask(TaskFuture task) {
        lock.lock();
        try {
            runningTasks.remove(task);
        } finally {
            lock.unlock();
        }
    }

    private void createExecutor() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveSeconds, TimeUnit.SECONDS, workQueue,
                threadFactory);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    @Override
    public void cancelAll() {
        lock.lock();
        try {
            // cancel(true) interrupts a running worker and runs done() on this thread; the lock is
            // reentrant, so removeTask there proceeds, and the LinkedBlockingQueue iterator
            // tolerates that removal.
            for (TaskFuture running : runningTasks) {
                running.cancel(true);
            }
            runningTasks.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <Param> void submit(Task<Param> task, Param param) {
        if (shutDown.get()) {
            Logger.error("TaskDispatcher is ShutDown.");
        } else {
            startTask(newFuture(task, param, null, false));
        }
    }

    @Override
    public <Param> void submit(Task<Param> task, Param param, CountDownLatch latch) {
        if (shutDown.get()) {
            Logger.error("TaskDispatcher is ShutDown.");
        } else {
            startTask(newFuture(task, param, latch, false));
        }
    }

    @Override
    public void cancelTagged(Object tag) {
        // A null tag cancels everything rather than matching untagged tasks.
        if (null == tag) {
            cancelAll();
        } else {
            lock.lock();
            try {
                for (Iterator<TaskFuture> iterator = runningTasks.iterator(); iterator.hasNext(); ) {
                    TaskFuture future = iterator.next();
                    // getTag() runs here on the caller's thread, while the lock is held.
                    if (ObjectUtils.equal(future.task.getTag(), tag)) {
                        future.cancel(true);
                        iterator.remove();
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void shutdown() {
        lock.lock();
        try {
            // Tracked futures are cancelled first, then shutdownNow interrupts workers and drops
            // queued runnables; the flag is set last, and submits are refused from then on.
            cancelAll();
            executor.shutdownNow();
            shutDown.compareAndSet(false, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <Param> void submitWaiting(Task<Param> task, Param param, CountDownLatch latch) {
        if (shutDown.get()) {
            Logger.error("TaskDispatcher is ShutDown.");
        } else {
            startTask(newFuture(task, param, latch, true));
        }
    }

    /**
     * Carries the parameter for the anonymous callable built in newFuture.
     */
    private abstract static class ParamCallable<Param> implements Callable<Void> {
        final Param param;

        public ParamCallable(Param param) {
            this.param = param;
        }
    }

    /**
     * Keeps the Task beside its future so cancelTagged can read its tag.
     */
    private static class TaskFuture extends FutureTask {
        final Task task;

        private TaskFuture(Task task, Callable callable) {
            super(callable);
            this.task = task;
        }
    }
}
