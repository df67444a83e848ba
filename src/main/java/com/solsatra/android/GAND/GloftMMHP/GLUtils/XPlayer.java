package com.solsatra.android.GAND.GloftMMHP.GLUtils;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Asks the config server which network the data download may use. sendWifiModeRequest() sends
 * the request on its own thread; isDone() is true once it was answered or failed, and getWHTTP().response then holds the
 * answer's text (null when there is none).
 */
public class XPlayer
{
    private static final String WIFI_MODE_URL = "http://config.example/wifi_mode.php";

    public static class WHTTP
    {
        public String response;
    }

    private static WHTTP sWHTTP = new WHTTP();
    private static int sLastErrorCode = 0;
    private volatile boolean mDone = false;

    public XPlayer(Device device)
    {
    }

    public static WHTTP getWHTTP()
    {
        return sWHTTP;
    }

    /**
     * 0 when the last request was answered, the HTTP status when it was refused, -1 when it
     * failed.
     */
    public static int getLastErrorCode()
    {
        return sLastErrorCode;
    }

    public void sendWifiModeRequest()
    {
        sWHTTP.response = null;
        mDone = false;
        new Thread(new Runnable()
        {
            public void run()
            {
                request();
                mDone = true;
            }
        }).start();
    }

    public boolean isDone()
    {
        return mDone;
    }

    private void request()
    {
        try
        {
            String url = WIFI_MODE_URL + "?game=" + Device.ValidateStringforURL(Device.getDemoCode())
                + "&operator=" + Device.ValidateStringforURL(Device.getNetworkOperator())
                + "&sim=" + Device.ValidateStringforURL(Device.getSimOperator())
                + "&country=" + Device.ValidateStringforURL(Device.getNetworkCountryIso())
                + "&model=" + Device.ValidateStringforURL(Device.getPhoneModel())
                + "&roaming=" + Device.ValidateStringforURL(Device.getIsRoaming());
            Carrier carrier = Device.getCarrier();
            HttpURLConnection connection = (HttpURLConnection) (carrier.hasProxy()
                ? new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(carrier.getProxyHost(), carrier.getProxyPort())))
                : new URL(url).openConnection());
            connection.setRequestProperty("User-Agent", Device.getUserAgent());
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                sLastErrorCode = status;
                connection.disconnect();
                return;
            }
            sWHTTP.response = SUtils.read(connection.getInputStream());
            sLastErrorCode = 0;
        }
        catch (Exception exception)
        {
            sLastErrorCode = -1;
        }
    }
}
