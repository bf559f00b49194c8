package com.google.tv.mediabrowser.service.helper;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side of Android's HttpClient: its default SSL socket factory wraps the default one of
 * HttpsURLConnection as the host has set it (to trust a stand-in server), where the platform class
 * would keep the first one each Robolectric sandbox saw.
 */
@Implements(SSLSocketFactory.class)
public class ShadowSSLSocketFactory {
  @Implementation
  protected static SSLSocketFactory getSocketFactory() {
    return new SSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
  }
}
