/*
 * Manages a menu bar whose collapsible content is a MuseWebView showing a toolbar page from the
 * server domain. A button toggles that content open and closed with slide animations, and every
 * visibility or animation change goes through runOnUiThread so other threads may call these
 * methods. The bar attaches either to a ViewGroup or to an activity's content view. pushParent and
 * popParent save and restore the current parent and visibility on a stack that holds parents
 * weakly. Hiding, closing, collapsing and restoring a parent all reload the toolbar page.
 */
package com.fensaria.muse.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.fensaria.muse.command.OpenUrlCommand;
import com.fensaria.muse.command.ToBankCommand;
import com.fensaria.muse.internal.MuseInternal;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

public class Menubar {

  private static final String TAG = "MENUBAR";

  /**
   * A no-argument Handler binds to the looper of the thread that constructs the bar, so posts from
   * runOnUiThread reach the UI thread only when the bar is built on the main thread.
   */
  private Handler handler = new Handler();

  private View menuBar;
  private Button icon;
  private MuseWebView menuContent;

  private MuseWebViewController controller;

  private Stack<AttachmentInfo> attachments = new Stack<AttachmentInfo>();
  /**
   * Either the Activity or the ViewGroup the bar was last attached to, or null after detach;
   * pushParent records this value.
   */
  private Object currentParent;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public Menubar(Context context) {

    LayoutInflater inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The inflated layout must provide a Button and a MuseWebView under the ids named below,
    // because the code casts and uses both without null checks.
    int id = MuseInternal.getResourceId(context, "muse_menubar", "layout");
    menuBar = inflater.inflate(id, null);

    id = MuseInternal.getResourceId(context, "muse_menubar_button", "id");
    icon = (Button) menuBar.findViewById(id);
    icon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleMenubar();
      }
    });

    id = MuseInternal.getResourceId(context, "muse_menubar_items", "id");
    menuContent = (MuseWebView) menuBar.findViewById(id);
    menuContent.setVerticalScrollBarEnabled(false);
    menuContent.setHorizontalScrollBarEnabled(true);
    menuContent.setVisibility(View.INVISIBLE);

    controller = new MuseWebViewController(menuContent) {
      @Override
      public void onPageFinished(MuseWebView view, String url) {
        super.onPageFinished(view, url);
        // nudge the scroll position once the page has loaded
        view.scrollTo(1, 1);
      }

      @Override
      public boolean shouldOverrideLoading(MuseWebView view, String url, Uri uri) {
        return view.overrideExtraInfo(url, uri);
      }
    };
    MuseWebView.MuseWebViewClient client = new MuseWebView.MuseWebViewClient(controller);

    // Pages trigger app actions with links on the muse scheme; these names map such links to the
    // commands that the client's executor runs.
    client.registerCommand("ToURL", new OpenUrlCommand());
    client.registerCommand("ToBank", new ToBankCommand());
    menuContent.setWebViewClient(client);

    // Loads the toolbar page right away, so the content is ready before the first open.
    refresh();
  }

  public void runOnUiThread(Runnable run) {
    // On the main thread the runnable runs inline, so the change is done before the call returns;
    // on any other thread it is queued on the handler.
    if ( Thread.currentThread() != Looper.getMainLooper().getThread() ) {
      handler.post(run);
    }
    else {
      run.run();
    }
   }

  public void attachToLayout(ViewGroup group) {
    // Removing the bar from its previous parent first is required, because a view with a parent
    // cannot be added to another group.
    detach();
    group.addView(menuBar);
    currentParent = group;
    requestLayout();
  }

  public void addToContentView(Activity activity) {
    detach();
    activity.addContentView(menuBar,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    currentParent = activity;
    requestLayout();
  }

  /**
   * Asks both the parent and the bar to measure and redraw again; forceLayout marks the bar dirty
   * even when its own layout parameters have not changed.
   */
  public void requestLayout() {
    ViewParent vp = menuBar.getParent();
    if ( vp != null ) {
      vp.requestLayout();
    }
    menuBar.forceLayout();
    menuBar.requestLayout();
    menuBar.invalidate();
  }

  public void detach() {
    ViewGroup parent = (ViewGroup) menuBar.getParent();
    if ( parent != null ) {
      parent.removeView(menuBar);
    }
    currentParent = null;
  }

  public void show() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        menuBar.setVisibility(View.VISIBLE);
        requestLayout();
      }
    });
  }

  public void hide() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.v(TAG, "[hide] run");
        menuBar.setVisibility(View.INVISIBLE);
        // The toolbar page is reloaded while the bar is out of view, so it shows fresh content
        // when it is next shown.
        refresh();
      }
    });
  }

  public boolean isVisible() {
    return menuBar.getVisibility() == View.VISIBLE;
  }

  public boolean isOpened() {
    return menuContent.getVisibility() == View.VISIBLE;
  }

  public void toggleMenubar() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // isShown is false while the bar or any ancestor is not visible, or while the bar is
        // detached, so a toggle does nothing in those states.
        if ( menuBar.isShown() ) {
          if ( Menubar.this.isOpened() ) {
            Menubar.this.close();
          }
          else {
            Menubar.this.open();
          }
        }
      }
    });
  }

  public void open() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.v(TAG, "[open] run");
        if ( menuBar.isShown() ) {
          icon.setSelected(true);
          Context context = menuBar.getContext();
          int id = MuseInternal.getResourceId(context, "muse_menubar_slide_in", "anim");
          Animation anim = AnimationUtils.loadAnimation(context, id);
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
              // The content stays invisible until the slide-in starts, so isOpened becomes true at
              // that point rather than at the moment open is called.
              menuContent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });
          requestLayout();
          menuContent.startAnimation(anim);
        }
      }
    });
  }

  public void close() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.v(TAG, "[close] run");
        if ( menuBar.isShown() ) {
          icon.setSelected(false);
          Context context = menuBar.getContext();
          int id = MuseInternal.getResourceId(context, "muse_menubar_slide_out", "anim");
          Animation anim = AnimationUtils.loadAnimation(context, id);
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // The content is hidden only when the slide-out ends, so isOpened stays true during
              // the animation, and a toggle in that window calls close again.
              menuContent.setVisibility(View.INVISIBLE);
            }
          });
          menuContent.startAnimation(anim);
          refresh();
        }
      }
    });
  }

  /**
   * Unlike open, this shows the content at once without animation and without checking isShown;
   * clearAnimation drops any slide in progress before the visibility is set.
   */
  public void expand() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        icon.setSelected(true);
        menuContent.clearAnimation();
        menuContent.setVisibility(View.VISIBLE);
        requestLayout();
      }
    });
  }

  public void collapse() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refresh();
        icon.setSelected(false);
        menuContent.clearAnimation();
        menuContent.setVisibility(View.INVISIBLE);
      }
    });
  }

  public void refresh() {
    Log.v(TAG, "refresh");
    MuseInternal mi = MuseInternal.getInstance();
    String menubarUrl = "https://app." + mi.getServerDomain() + "/Home/Toolbar";
    controller.loadUrl(menubarUrl);
  }

  /**
   * Records the current parent and whether the bar is visible, for a later popParent to restore.
   */
  public void pushParent() {
    attachments.push(new AttachmentInfo(currentParent, isVisible()));
  }

  public void popParent() {
    AttachmentInfo ai = null;
    // An empty stack leaves ai null, and that case is handled like a parent that no longer exists:
    // the bar is detached.
    try {
      ai = attachments.pop();
    }
    catch (EmptyStackException e) {
    }
    boolean attached = false;
    if ( ai != null ) {
      // The parent is held weakly, so this can be null once it has been collected; anything that
      // is not an Activity or a ViewGroup leaves attached false.
      Object o = ai.parent.get();
      if ( o instanceof Activity ) {
        attached = true;
        addToContentView((Activity) o);
      }
      else if ( o instanceof ViewGroup ) {
        attached = true;
        attachToLayout((ViewGroup) o);
      }
    }
    if ( attached ) {
      if ( ai.visible ) {
        show();
      }
      else {
        hide();
      }
    }
    else {
      detach();
    }
    // Whatever was restored, the toolbar page is reloaded and the content is collapsed without
    // animation.
    refresh();
    collapse();
  }

  /**
   * The WeakReference stops the stack from keeping a discarded activity or layout alive.
   */
  private static class AttachmentInfo {
    AttachmentInfo(Object parent, boolean visible) {
      this.parent = new WeakReference<Object>(parent);
      this.visible = visible;
    }
    public WeakReference<Object> parent;
    public boolean visible;
  }
}
