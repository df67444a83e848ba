package com.solsatra.android.GAND.GloftMMHP;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the GLive portal (the maker's sign-in and social service), which is not part of
 * this project: a plain screen saying so, with the language that Game.OpenGLive passed.
 */
public class GLiveMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("GLive portal stand-in, language " + getIntent().getIntExtra("language", -1));
		setContentView(text);
	}
}
