/*
 * Forwards each click to the installer by view id; an exception from the handler is printed and
 * does not leave onClick.
 */
package com.solsatra.android.GAND.GloftMMHP.installer;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener
{
	private GameInstaller installer;

	public ButtonClickListener(GameInstaller installer)
	{
		super();
		this.installer = installer;
	}

	@Override
	public void onClick(View v)
	{
		if (installer != null)
		{
			try
			{
				installer.handleButtonClick(v.getId());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
