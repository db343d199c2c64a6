package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/**
 * A page command: a muse://Name?param=... link the web view hands over instead of loading.
 */
public interface Command {
  void execute(MuseWebViewController controller, Uri uri);
}
