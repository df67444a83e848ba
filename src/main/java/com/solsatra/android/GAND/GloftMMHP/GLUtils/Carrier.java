/*
 * Holds HTTP proxy settings, which start empty and disabled. setProxy stores host and port and
 * turns the proxy on only when both are usable.
 */
package com.solsatra.android.GAND.GloftMMHP.GLUtils;

public class Carrier
{

    public Carrier()
    {
        mUseProxy = false;
        mProxyHost = "";
        mProxyPort = 0;
    }

    public boolean hasProxy()
    {
        return mUseProxy;
    }

    public String getProxyHost()
    {
        return mProxyHost;
    }

    public int getProxyPort()
    {
        return mProxyPort;
    }

    public void setProxy(String host, int port)
    {
        mProxyHost = host;
        mProxyPort = port;
        // Proxy is on only when host is non-null and non-empty and port is positive; a null host
        // stops the check before length() is called.
        mUseProxy = (host != null && mProxyHost.length() > 0) && mProxyPort > 0;
    }

    private boolean mUseProxy;
    private String mProxyHost;
    private int mProxyPort;
}
