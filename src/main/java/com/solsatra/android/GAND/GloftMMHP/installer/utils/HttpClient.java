package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP download connection at a time. A socket timeout makes the installer call
 * incrementConnectionTimeout, so that the next connections wait longer.
 */
public class HttpClient
{
  private static int connectionTimeout = 10000;
  private HttpURLConnection connection;
  
  public static void incrementConnectionTimeout()
  {
    connectionTimeout += 5000;
  }
  
  public InputStream openConnection(String url)
    throws IOException
  {
    return openConnection(url, 0L, 0L, 0L);
  }
  
  /**
   * The body from byte offset on, asked for with a Range header. The first and the last long are
   * 0 at every caller and not used.
   */
  public InputStream openConnection(String url, long unused, long offset, long unusedLength)
    throws IOException
  {
    close();
    this.connection = (HttpURLConnection)new URL(url).openConnection();
    this.connection.setConnectTimeout(connectionTimeout);
    this.connection.setReadTimeout(connectionTimeout);
    if (offset > 0L) {
      this.connection.setRequestProperty("Range", "bytes=" + offset + "-");
    }
    int status = this.connection.getResponseCode();
    if (status != (offset > 0L ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
      throw new IOException("HTTP " + status + " for " + url);
    }
    return this.connection.getInputStream();
  }
  
  public void close()
  {
    if (this.connection != null)
    {
      this.connection.disconnect();
      this.connection = null;
    }
  }
}
