package com.google.tv.mediabrowser.service.helper;

import org.apache.http.client.HttpClient;

/**
 * Generic http client factory interface.
 */
public interface HttpClientFactory {
  /**
   * Returns an HttpClient
   */
  HttpClient getHttpClient();

  /**
   * Shut down any connections that may have been opened by the client connection manager.
   */
  void shutdown();
}
