package com.google.tv.mediabrowser.data;

/**
 * Represents an asynchronous request initiated on the {@link DataSource}. A
 * <code>Request</code> object is returned whenever a request is made. The
 * <code>Request</code> object allows the consumer interface to handle decisions
 * related to the request scheduling in a way that best fits its needs.
 * 
 */
public interface Request {
  /**
   * Cancels the request if still possible. If the request was already carried
   * out completely, there is nothing to cancel and this method has no effect.
   */
  void cancel();
}
