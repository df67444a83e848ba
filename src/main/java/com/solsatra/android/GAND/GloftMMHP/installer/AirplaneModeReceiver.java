/*
 * Broadcast receiver that, on each broadcast, reads the current airplane-mode setting and passes
 * it to the installer as a boolean.
 */
package com.solsatra.android.GAND.GloftMMHP.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneModeReceiver extends BroadcastReceiver
{
	private GameInstaller installer;

	public AirplaneModeReceiver(GameInstaller installer)
	{
		super();
		this.installer = installer;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Reads the system setting and ignores the intent's extras; a missing setting counts as 0,
		// meaning off.
		boolean state = Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;

		if (installer != null)
			installer.onAirplaneModeChanged(state);
	}
}
