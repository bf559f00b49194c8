package com.google.tv.mediabrowser.service.helper;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PooledHttpClientFactoryTest {
  @Test
  public void getsFromLocalServer() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "hello".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    PooledHttpClientFactory factory = new PooledHttpClientFactory(5000);
    try {
      HttpResponse response = factory.getHttpClient().execute(
          new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/x"));
      assertEquals(200, response.getStatusLine().getStatusCode());
      assertEquals("hello", EntityUtils.toString(response.getEntity()));
    } finally {
      factory.shutdown();
      server.stop(0);
    }
  }
}
