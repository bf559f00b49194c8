/*
 * Builds HttpClient instances that all share one thread-safe connection pool and one set of
 * parameters fixed at construction. Each getHttpClient call wraps the same pool, so connections
 * are reused across clients. Calling shutdown closes that pool for every client already handed
 * out, so none of them should be used after it.
 */
package com.google.tv.mediabrowser.service.helper;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * A factory that produces http client by pooling client connections.
 */
public class PooledHttpClientFactory implements HttpClientFactory {
  public static final long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
  public static final long TRANSFER_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
  private static final String USER_AGENT = "GoogleTV Photos; gzip";

  private final HttpParams httpParams;
  private final ClientConnectionManager clientConnectionManager;

  /**
   * The timeout must be below 40000 ms or an IllegalArgumentException is thrown, which also keeps
   * the int casts below from overflowing. It serves both as the socket read timeout and as the
   * time to wait for a free pooled connection, while the connect timeout stays fixed at
   * CONNECTION_TIMEOUT.
   */
  public PooledHttpClientFactory(long timeout) {
    Preconditions.checkArgument(timeout < TimeUnit.SECONDS.toMillis(40), "Timeout too big: " +
        timeout);
    httpParams = new BasicHttpParams();
    HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
    // Connection timeout = 5 sec, socket timeout as given.
    HttpConnectionParams.setConnectionTimeout(httpParams, (int) CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParams, (int) timeout);
    // Follow redirects.
    HttpClientParams.setRedirecting(httpParams, true);
    HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);

    //set timeout for getting connection
    ConnManagerParams.setTimeout(httpParams, (int) timeout);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    // Only http on port 80 and https on port 443 are registered with this pool.
    clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
  }

  @Override
  public HttpClient getHttpClient() {
    return new DefaultHttpClient(clientConnectionManager, httpParams);
  }

  @Override
  public void shutdown() {
    clientConnectionManager.shutdown();
  }
}
