/*
 * Runs data requests for a bound Android service off the binder thread and reports each outcome to
 * a callback under the caller's request id. Item lookups, thumbnails and item updates go to a pool
 * of small-task threads. Photo retrieval goes to a single big-task thread whose queue orders work
 * by priority and then by creation order. Each request is recorded under a (session id, request
 * id) pair before it is enqueued, so cancelRequest can find and interrupt it, and the record is
 * cleared once a final result or error has been sent. Subclasses supply the data through the
 * abstract getters, the executors are built in onCreate and shut down in onDestroy, and requests
 * that arrive after shutdown are dropped without any callback.
 */
package com.google.tv.mediabrowser.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.ErrorCode.ErrorType;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;

import java.io.InterruptedIOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Partial implementation for {@code IDataService}.
 * The service implements the asynchronous communication style and handles ordering
 * and execution of the different service calls.
 *
 * {@code AbstractDataService} should be preferred over implementing the
 * {@code IDataService} interface. It deals with the housekeeping of the service,
 * so that the sub-class can focus on data specific aspects of the service.
 */
public abstract class AbstractDataService extends Service implements IDataService {
    public static final int DEFAULT_MAX_RESULTS = 40;

    public static final int DEFAULT_MAX_BIG_RESULTS = 3;

    private static final String TAG = "DataService-";

    public static final int BIG_PRIORITY = 5;

    public static final int SMALL_PRIORITY = 5;

    protected volatile ScheduledExecutorService smallTaskExecutorService;

    protected volatile ExecutorService bigTaskExecutorService;

    /**
     * Tracks in-flight tasks by (session id, request id) and is only touched inside synchronized
     * methods. A second request with the same pair replaces the earlier entry, so only the latest
     * of the two can then be cancelled.
     */
    private final LinkedHashMap<Pair<Integer,Integer>,Future<?>> requests = Maps.newLinkedHashMap();
    
    private final Map<Pair<Integer,Integer>,Runnable> liveRequestHandlers = Maps.newHashMap();

    /**
     * Size of the scheduled small-task pool; it is used only when no small executor was injected
     * before onCreate.
     */
    private final int smallTaskThreadCount;

    public AbstractDataService(int smallTaskThreadCount) {
        this.smallTaskThreadCount = smallTaskThreadCount;
    }

    @Override
    public IBinder asBinder() {
        // Each call wraps this service in a new stub, and onBind hands that stub to the binding
        // client.
        return new DataServiceStub(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.d(TAG + getName(), "OnBind: " + intent);
        return asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.d(TAG + getName(), "Creating service");
        // Each executor is built only when its field is still null, so an executor injected
        // through a setter before onCreate is kept.
        if (smallTaskExecutorService == null) {
            smallTaskExecutorService = Executors.newScheduledThreadPool(smallTaskThreadCount,
                    buildThreadFactory(getName() + "-small", SMALL_PRIORITY));
        }
        if (bigTaskExecutorService == null) {
            // Orders the big-task queue by priority, highest first, and breaks a tie between two
            // prioritized tasks by the smaller id, which is the earlier-created task. Runnables
            // that are not PrioritizedFutureTask count as LOWEST_PRIORITY. For example, priorities
            // 20 and 10 give (20 - 10) * -1 = -10, so the 20 runs first. Two priority-20 tasks
            // with ids 7 and 9 give 7 - 9 = -2, so id 7 runs first.
            Comparator<Runnable> comparator = new Comparator<Runnable>() {
                @Override
                public int compare(Runnable o1, Runnable o2) {
                    boolean o1Prioritized = o1 instanceof PrioritizedFutureTask;
                    boolean o2Prioritized = o2 instanceof PrioritizedFutureTask;
                    int o1Priority = (o1Prioritized) ? ((PrioritizedFutureTask<?>)o1).getPriority() :
                        PrioritizedFutureTask.LOWEST_PRIORITY;
                    int o2Priority = (o2Prioritized) ? ((PrioritizedFutureTask<?>)o2).getPriority() :
                        PrioritizedFutureTask.LOWEST_PRIORITY;
                    int result;
                    if (o1Priority == o2Priority && o1Prioritized && o2Prioritized) {
                        // Give preference to the job that was enqueued before (FIFO)
                        result = ((PrioritizedFutureTask<?>)o1).getId()
                                - ((PrioritizedFutureTask<?>)o2).getId();
                    } else {
                        result = (o1Priority - o2Priority) * -1;
                    }
                    return result;
                }
            };
            // With one core and one maximum thread, photo tasks run strictly one at a time. The
            // priority queue is unbounded, since 10 is only its initial capacity, so the pool
            // never grows past one thread and execute never rejects a task for lack of room.
            bigTaskExecutorService = new ThreadPoolExecutor(1,1,0L,TimeUnit.SECONDS, 
                    new PriorityBlockingQueue<Runnable>(10,comparator), 
                    buildThreadFactory(getName() + "-big", BIG_PRIORITY));
        }
    }

    /**
     * Threads are named from the given prefix plus a per-factory counter, such as getName() +
     * "-big-0", then "-big-1", and are daemons. The uncaught-exception handler only logs. Tasks
     * submitted by this class are FutureTasks, which keep any exception from their body inside the
     * future instead of passing it to this handler.
     */
    private ThreadFactory buildThreadFactory(final String name, final int executionPriority) {
        return new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {
                Thread result = new Thread(r, name + "-" + counter.getAndIncrement());
                // Both pools run at Java thread priority 5, because BIG_PRIORITY and
                // SMALL_PRIORITY are equal.
                result.setPriority(executionPriority);
                result.setDaemon(true);
                result.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        Log.e(TAG, "Uncaught exception in " + thread.getName() + ":", ex);
                    }
                });
                return result;
            }
        };
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG + getName(), "Destroying service");
        // Both executors are shut down here; running tasks are not interrupted and may
        // still send callbacks.
        smallTaskExecutorService.shutdown();
        bigTaskExecutorService.shutdown();
        super.onDestroy();
    }

    /**
     * Return the session id of the caller on whose behalf a call is made.
     * This method is called out of the {@link #requestItems(DataItemRequest, IResultCallback)},
     * {@link #updateDataItem(DataItem, Map, int, IResultCallback)} and
     * {@link #requestPhoto(DataItem, int, int, int, IResultCallback)} methods
     * that are called in response to an incoming request from a calling service.
     * The method needs to be overriden when the sub-service can be called from multiple
     * callers. This is to prevent a request to fail just because another caller issued the
     * request with the same id.
     * @return the requester's session id - by default always returns 0
     */
    protected int getSessionId() {
        return 0;
    }
    
    @Override
    public synchronized boolean cancelRequest(int requestId) {
        boolean found = true;
        Pair<Integer, Integer> keyPair = Pair.create(getSessionId(), requestId);
        liveRequestHandlers.remove(keyPair);
        Future<?> future = requests.remove(keyPair);
        if (future != null) {
            future.cancel(true);
        } else {
            found = false;
        }
        return found;
    }
    
    /**
     * Called for each final result or error. Removing an absent pair does nothing, so this is
     * harmless after cancelRequest has already removed the record. It is protected, so subclasses
     * can call it as well.
     */
    protected synchronized void requestCompleted(int source, int id) {
        Pair<Integer, Integer> keyPair = Pair.create(source, id);
        requests.remove(keyPair);
        liveRequestHandlers.remove(keyPair);
    }

    private synchronized void requestStarted(int source, int id, Future<?> future) {
        requests.put(Pair.create(source, id),future);
    }

    /**
     * Picks the callback method from the runtime type of the result: DataItem, Bitmap, byte[],
     * AuthenticationToken or Boolean. A null result is reported as a NOT_AVAILABLE error. Any
     * other type throws IllegalArgumentException, which the catch below only logs, so the caller
     * gets no callback for it. A failure inside the callback itself is also just logged, and the
     * request is still marked complete.
     */
    private void sendResponseBack(int source, int id, IResultCallback cb, Object result, boolean isProgress) {
        try {
            if (result == null) {
                cb.errorOccured(id, new ErrorCode(ErrorType.NOT_AVAILABLE, "Null pointer"));
            } else if (result instanceof DataItem) {
                cb.receivedDataItem(id, (DataItem)result);
            } else  if (result instanceof Bitmap) {
                cb.receivedBitmap(id, (Bitmap)result);
            } else if (result instanceof byte[]) {
                cb.receivedByteArray(id, (byte[])result);
            } else if (result instanceof AuthenticationToken) {
                cb.receivedAuthenticationToken(id, (AuthenticationToken)result);
            } else if (result instanceof Boolean) {
                cb.receivedBoolean(id, (Boolean)result);
            } else {
                throw new IllegalArgumentException("Unknown result");
            }
        } catch (Exception ex) {
            Log.e(TAG + getName(), "Unable to send callback", ex);
        }
        // A progress result leaves the request recorded, so further results and cancellation can
        // still reach it. Every call in this class passes false.
        if (!isProgress) {
            requestCompleted(source, id);
        }
    }

    /**
     * Follows the same completion rule as sendResponseBack: the error is delivered first, and the
     * record is cleared afterwards even if delivery threw.
     */
    private void sendErrorBack(int source, int id, IResultCallback cb, ErrorCode code, boolean isProgress) {
        try {
            cb.errorOccured(id, code);
        } catch (Exception ex) {
            Log.e(TAG + getName(), "Unable to send callback", ex);
        }
        if (!isProgress) {
            requestCompleted(source, id);
        }
    }

    @Override
    public void requestItems(final DataItemRequest request, final IResultCallback callback) {
        // Once onDestroy has shut the small pool down, the request is dropped silently: nothing is
        // recorded and the callback is never called.
        if (smallTaskExecutorService.isShutdown() || smallTaskExecutorService.isTerminated()) return;
        final int source = getSessionId();
        // The task body turns its single outcome into one callback attempt: either the item from
        // getDataItem, or an ErrorCode built from the exception.
        FutureTask<?> future = new PrioritizedFutureTask<Object>(PrioritizedFutureTask.HIGHEST_PRIORITY, new Runnable() {
            @Override
            public void run() {
                DataItem ret = null;
                boolean error = false;
                ErrorCode code = null;
                try {
                    ret = getDataItem(request);
                } catch (ServiceException e) {
                    // A ServiceException already carries an ErrorCode, which is passed on
                    // unchanged. NOT_AVAILABLE and INTERRUPTED are not logged as errors, since
                    // INTERRUPTED arises, for instance, after cancelRequest.
                    ErrorType type = e.getErrorCode().getType();
                    if ((type != ErrorType.NOT_AVAILABLE) &&
                            (type != ErrorType.INTERRUPTED)) {
                        Log.e(TAG + getName(), "Exception while invoking getDataItem:", e);
                    }
                    error = true;
                    code = e.getErrorCode();
                } catch (InterruptedException e) {
                    // An interruption, for example from cancelRequest, is reported as INTERRUPTED
                    // with the exception text and stack trace, and is not logged.
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (InterruptedIOException e) {
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (Exception e) {
                    // Any other failure is logged and reported as INTERNAL, carrying the exception
                    // text and stack trace.
                    Log.e(TAG + getName(), "Exception while invoking getDataItem:", e);
                    error = true;
                    code = new ErrorCode(ErrorType.INTERNAL, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                }
                if (!error) {
                    sendResponseBack(source, request.id, callback, ret, false);
                } else {
                    sendErrorBack(source, request.id, callback, code, false);
                }
            }
        },null);
        // The task is recorded before it is enqueued, so a very fast task's requestCompleted
        // always finds and removes its entry.
        requestStarted(source, request.id, future);
        smallTaskExecutorService.execute(future);
    }

    @Override
    public void requestPhoto(final DataItem dataItem, final int desiredWidth, final int desiredHeight, final int requestId,
            final IResultCallback callback) {
        // This executor is shut down in onDestroy, after which requests are dropped, and
        // its threads are daemons.
        if (bigTaskExecutorService.isShutdown() || bigTaskExecutorService.isTerminated()) return;
        // The session id is captured here on the calling thread and carried into the task, because
        // the worker thread runs later, outside the incoming call.
        final int source = getSessionId();
        // All photo tasks get HIGHEST_PRIORITY here, so among photo tasks the big-task queue falls
        // back to creation order.
        FutureTask<?> future = new PrioritizedFutureTask<Object>(PrioritizedFutureTask.HIGHEST_PRIORITY, new Runnable() {
            @Override
            public void run() {
                Object ret = null;
                boolean error = false;
                ErrorCode code = null;
                try {
                    // A non-null result must be one of the types sendResponseBack dispatches, such
                    // as Bitmap or byte[]; any other type leaves the callback without a reply.
                    ret = getPhoto(dataItem, desiredWidth, desiredHeight);
                } catch (ServiceException e) {
                    ErrorType type = e.getErrorCode().getType();
                    if ((type != ErrorType.NOT_AVAILABLE) &&
                            (type != ErrorType.INTERRUPTED)) {
                        Log.e(TAG + getName(), "Exception while invoking getDataItem:", e);
                    }
                    error = true;
                    code = e.getErrorCode();
                } catch (InterruptedException e) {
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (InterruptedIOException e) {
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (Exception e) {
                    Log.e(TAG + getName(), "Exception while invoking getPhoto:", e);
                    error = true;
                    code = new ErrorCode(ErrorType.INTERNAL, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                }
                if (!error) {
                    sendResponseBack(source, requestId, callback, ret, false);
                } else {
                    sendErrorBack(source, requestId, callback, code, false);
                }
            }
        },null);
        requestStarted(source, requestId, future);
        // The single big thread takes the next task from the priority queue, so a task queued
        // later with a higher priority can run before older ones. A task that is already running
        // is not preempted.
        bigTaskExecutorService.execute(future);
    }

    @Override
    public void requestThumbnail(final DataItem dataItem, final int desiredWidth, final int desiredHeight, final int requestId,
            final IResultCallback callback) {
        if (smallTaskExecutorService.isShutdown() || smallTaskExecutorService.isTerminated()) return;
        final int source = getSessionId();
        // A plain future, so this request carries no priority or id of its own.
        FutureTask<?> future = new FutureTask<Object>(new Runnable() {
            @Override
            public void run() {
                Object ret = null;
                boolean error = false;
                ErrorCode code = null;
                try {
                    // Runs on a small-task thread, so up to smallTaskThreadCount thumbnails can
                    // load at the same time.
                    ret = getThumbnail(dataItem, desiredWidth, desiredHeight);
                } catch (ServiceException e) {
                    ErrorType type = e.getErrorCode().getType();
                    if ((type != ErrorType.NOT_AVAILABLE) &&
                            (type != ErrorType.INTERRUPTED)) {
                        Log.e(TAG + getName(), "Exception while invoking getThumbnail:", e);
                    }
                    error = true;
                    code = e.getErrorCode();
                } catch (InterruptedException e) {
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (InterruptedIOException e) {
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (Exception e) {
                    Log.e(TAG + getName(), "Exception while invoking getThumbnail:", e);
                    error = true;
                    code = new ErrorCode(ErrorType.INTERNAL, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                }
                if (!error) {
                    sendResponseBack(source, requestId, callback, ret, false);
                } else {
                    sendErrorBack(source, requestId, callback, code, false);
                }
            }
        }, null);
        requestStarted(source, requestId, future);
        smallTaskExecutorService.execute(future);
    }
    
    /**
     * The default update hook returns the item unchanged, and the caller receives that as the
     * result. An override's return value is sent back in the same way.
     */
    protected DataItem updateDataItem(DataItem item, Map<String,String> data) throws Exception {
        return item;
    }

    @Override
    public void updateDataItem(final DataItem item, final Map data, final int requestId,
            final IResultCallback callback) {
        if (smallTaskExecutorService.isShutdown() || smallTaskExecutorService.isTerminated()) return;
        final int source = getSessionId();
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                DataItem ret = null;
                boolean error = false;
                ErrorCode code = null;
                try {
                    // Because the call has two arguments, it resolves to the protected
                    // two-argument overload, not to this method.
                    ret = updateDataItem(item, data);
                } catch (ServiceException e) {
                    ErrorType type = e.getErrorCode().getType();
                    if ((type != ErrorType.NOT_AVAILABLE) &&
                            (type != ErrorType.INTERRUPTED)) {
                        Log.e(TAG + getName(), "Exception while invoking updateDataItem:", e);
                    }
                    error = true;
                    code = e.getErrorCode();
                } catch (InterruptedException e) {
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (InterruptedIOException e) {
                    error = true;
                    code = new ErrorCode(ErrorType.INTERRUPTED, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                } catch (Exception e) {
                    Log.e(TAG + getName(), "Exception while invoking updateDataItem:", e);
                    error = true;
                    code = new ErrorCode(ErrorType.INTERNAL, e.toString(),
                            ServiceHelper.getStrackTrace(e));
                }
                if (!error) {
                    sendResponseBack(source, requestId, callback, ret, false);
                } else {
                    sendErrorBack(source, requestId, callback, code, false);
                }
            }
        };
        // A plain FutureTask is enough here, since it can still be interrupted by cancelRequest
        // like the other requests.
        FutureTask<?> future = new FutureTask<Object>(handler, null);
        requestStarted(source, requestId, future);
        smallTaskExecutorService.execute(future);
    }

    /**
     * A FutureTask that carries a priority and a creation id for the big-task comparator. Higher
     * values run first: HIGHEST_PRIORITY is 20, MEDIUM_PRIORITY is 10 and LOWEST_PRIORITY is 1.
     * Ids come from one static counter shared by every instance, so they rise in creation order
     * across all services in the process.
     */
    protected static class PrioritizedFutureTask<T> extends FutureTask<T> {
        public static final int HIGHEST_PRIORITY = 20;
        public static final int LOWEST_PRIORITY = 1;
        public static final int MEDIUM_PRIORITY = 10;
        private static final AtomicInteger counter = new AtomicInteger();
        private final int priority;
        private final int id;
        public PrioritizedFutureTask(int priority, Runnable task, T result) {
            super(task, result);
            this.priority = priority;
            this.id = counter.getAndIncrement();
        }
        
        public PrioritizedFutureTask(int priority, Callable<T> task) {
            super(task);
            this.priority = priority;
            this.id = counter.getAndIncrement();
        }
        public int getPriority() {
            return priority;
        }
        public int getId() {
            return id;
        }
    }

    /**
     * Runs on a small-task thread for each requestItems call. A returned item is sent to the
     * caller, null becomes a NOT_AVAILABLE error, and a thrown exception is mapped to an error
     * code as in requestItems.
     */
    public abstract DataItem getDataItem(DataItemRequest request) throws Exception;
    
    /**
     * onCreate calls this to name the worker threads, so it must return a usable value as soon as
     * the service is created; it also suffixes the log tags.
     */
    @Override
    public abstract String getName();

    /**
     * Runs on the single big-task thread, one photo at a time; its result is dispatched by type in
     * sendResponseBack.
     */
    public abstract Object getPhoto(DataItem item, int desiredWidth, int desiredHeight) throws Exception;

    /**
     * Runs on a small-task thread, and its result follows the same dispatch rules as getPhoto.
     */
    public abstract Object getThumbnail(DataItem item, int desiredWidth, int desiredHeight) throws Exception;

    /**
     * Use this method to inject different ScheduledExecutorService implementations that are
     * used as the executor service for small tasks (e.g. everything except retrieving photos).
     * Use this method with great care as it can lead to non
     * responsive behavior in case of deadlocks, ...
     * @param executor new executor service
     */
    protected void setSmallTaskExecutorService(ScheduledExecutorService executor) {
        // Replacing the executor after onCreate affects only later requests. Tasks already queued
        // stay in the old executor, which onDestroy does not shut down because it only shuts down
        // the executors held at that time.
        smallTaskExecutorService = executor;
    }

    /**
     * Analogous to setSmallTaskExecutorService, use this method to modify the ExecutorService
     * that is called in case to long running tasks (photo retrieval). Note that this
     * executor service uses a priority queue for scheduling tasks, thus passing in implementations
     * that do not use a priority queue is currently not supported.
     * @param executor new executor service
     */
    protected void setBigTaskExecutorService(ExecutorService executor) {
        // The comparator built in onCreate is not applied to an executor passed in here, and
        // already queued photo tasks stay with the old executor.
        bigTaskExecutorService = executor;
    }

}
