/*
 * Builds a full-screen, non-cancelable loading overlay for an activity. It looks up a loading
 * layout by resource name; when that layout exists it can start a spin animation on a ring view
 * each time the dialog is shown, and otherwise it falls back to a centered stock ProgressBar. The
 * window background comes from a named color resource, or from a dark translucent platform
 * drawable when that color is absent.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fensaria.muse.internal.MuseInternal;

public class LoadingDialog extends Dialog {

  private static final String TAG = "LoadingDialog";

  public LoadingDialog(Activity activity) {
    super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    setCancelable(false);
    View v;
    final View loadingRing;
    // MuseInternal.getResourceId yields 0 for a missing resource, and each lookup below checks for
    // 0, so a partial set of resources still gives a usable dialog; for example, a layout without
    // a ring view or without the spin animation simply shows without animating.
    int id = MuseInternal.getResourceId(activity, "muse_loading", "layout");
    if ( id != 0 ) {
      v = activity.getLayoutInflater()
                  .inflate(id, null);
      id = MuseInternal.getResourceId(activity, "muse_loading_ring", "id");
      if ( id != 0 ) {
        loadingRing = v.findViewById(id);
        if ( loadingRing != null ) {
          id = MuseInternal.getResourceId(activity, "muse_loading_spin", "anim");
          if ( id != 0 ) {
            final Animation anim = AnimationUtils.loadAnimation(activity, id);
            if ( anim != null ) {
              // Starting the animation from the show listener means it begins each time the dialog
              // appears, not once at construction before the view is on screen.
              setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                  loadingRing.startAnimation(anim);
                }
              });
            }
          }
        }
      }
    }
    else {
      RelativeLayout ppv = new RelativeLayout(activity);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      ProgressBar pb = new ProgressBar(activity);
      ppv.addView(pb, lp);
      v = ppv;
    }
    // Either content view is sized to fill the whole window, so the background set below covers
    // the screen around the spinner.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.MATCH_PARENT);
    setContentView(v, lp);
    id = MuseInternal.getResourceId(activity, "muse_loading_background_color", "color");
    if ( id == 0 ) {
      Log.e(TAG, "could not load muse loading background color");
      id = android.R.drawable.screen_background_dark_transparent;
    }
    getWindow().setBackgroundDrawableResource(id);
  }
}
