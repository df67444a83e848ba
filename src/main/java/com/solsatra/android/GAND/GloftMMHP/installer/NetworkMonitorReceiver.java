/*
 * Broadcast receiver that asks the installer to recheck Wi-Fi state on every broadcast, ignoring
 * the intent; with a null installer it does nothing.
 */
package com.solsatra.android.GAND.GloftMMHP.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkMonitorReceiver extends BroadcastReceiver
{
	private GameInstaller installer;

	public NetworkMonitorReceiver(GameInstaller installer)
	{
		super();
		this.installer = installer;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (installer != null)
			installer.onWifiStateChanged();
	}
}
