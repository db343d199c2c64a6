package com.fensaria.muse.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Launcher: starts the native Unity activity (classNames[1]) on API 9 and later, else the plain
 * one (classNames[0]), passing its intent's data and extras on, and finishes. A subclass may
 * replace the class names before calling super.onCreate.
 */
public class UnityPlayerProxyActivity extends Activity {
    protected String[] classNames = new String[] {
        UnityPlayerActivity.class.getName(),
        UnityPlayerNativeActivity.class.getName()
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.setClassName(this, classNames[Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? 1 : 0]);
        intent.setData(getIntent().getData());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }
}
