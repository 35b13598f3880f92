// Stand-in for the game, an engine's activity (not rebuilt here): a plain activity that opens.
package com.khaeon.app;

import android.app.Activity;

public class AndroidPluginActivity extends Activity {
}
