/*
 * Extends Unity's player activity so that each lifecycle callback runs Unity's own handling
 * through super first and then notifies Muse. onResume and onActivityResult pass this activity, so
 * Muse receives the running game activity.
 */
package com.fensaria.muse.unity;

import android.content.Intent;
import android.os.Bundle;

import com.fensaria.muse.Muse;

/**
 * The game's Unity activity, handing Android's lifecycle to Muse.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    @Override
    protected void onResume() {
        super.onResume();
        Muse.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Muse.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Muse.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from this one, such as a buy flow, reach Muse only through
        // this call.
        Muse.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Muse.onSaveInstanceState(outState);
    }
}
