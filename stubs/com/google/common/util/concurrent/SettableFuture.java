/*
 * Stand-in for Guava's SettableFuture (Guava is the maker's library): a future completed once by
 * set (null allowed) or setException, or cancelled.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Completes once through a one-count latch: set, setException and cancel succeed only while it is
 * up; get waits on it, then throws for cancellation or a stored exception, else returns the value.
 */
public final class SettableFuture<V> implements ListenableFuture<V> {
  private final CountDownLatch done = new CountDownLatch(1);
  private V value;
  private Throwable exception;
  private boolean cancelled;

  private SettableFuture() {}

  public static <V> SettableFuture<V> create() {
    return new SettableFuture<V>();
  }

  public synchronized boolean set(V newValue) {
    if (isDone()) {
      return false;
    }
    value = newValue;
    done.countDown();
    return true;
  }

  public synchronized boolean setException(Throwable throwable) {
    if (isDone()) {
      return false;
    }
    exception = throwable;
    done.countDown();
    return true;
  }

  @Override
  public synchronized boolean cancel(boolean mayInterruptIfRunning) {
    if (isDone()) {
      return false;
    }
    cancelled = true;
    done.countDown();
    return true;
  }

  @Override
  public synchronized boolean isCancelled() {
    return cancelled;
  }

  @Override
  public boolean isDone() {
    return done.getCount() == 0;
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    done.await();
    return result();
  }

  @Override
  public V get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    if (!done.await(timeout, unit)) {
      throw new TimeoutException();
    }
    return result();
  }

  private synchronized V result() throws ExecutionException {
    if (cancelled) {
      throw new CancellationException();
    }
    if (exception != null) {
      throw new ExecutionException(exception);
    }
    return value;
  }
}
