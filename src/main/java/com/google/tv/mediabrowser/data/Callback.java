package com.google.tv.mediabrowser.data;

/**
 * This interface is implemented by the caller to access results, or to get
 * notified of external communication errors.
 * 
 * @param <T>
 *          the result type of the call
 */
public interface Callback<T> {
  /**
   * Implement this method to receive the result(s) of the method that was
   * called and did not throw an error. The object you get here is allowed to
   * hold a reference on any of the data source provider's cache structures, so
   * make sure you do NOT modify this object but instead CLONE it!
   * 
   * @param result
   *          the requested results, depends on the concrete method called
   */
  public void onSuccess(T result);

  /**
   * Indicates an error in communication while calling the method.
   * 
   * @param error
   *          the error code, describing the error
   */
  public void onError(ErrorCode error);
}
