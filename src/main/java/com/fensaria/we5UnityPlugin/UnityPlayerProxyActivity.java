/*
 * Overwrites the first two entries of the inherited classNames array with this package's two
 * player activities before the parent's onCreate runs.
 */
package com.fensaria.we5UnityPlugin;

import android.os.Bundle;
import android.util.Log;

public class UnityPlayerProxyActivity extends com.fensaria.muse.unity.UnityPlayerProxyActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.d("Unity", "UnityPlayerProxyActivity onCreate");
		
		classNames[0] = "com.fensaria.we5UnityPlugin.UnityPlayerActivity";
		classNames[1] = "com.fensaria.we5UnityPlugin.UnityPlayerNativeActivity";
		
		super.onCreate( savedInstanceState);
	}
}
