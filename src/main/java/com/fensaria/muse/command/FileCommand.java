package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import org.json.JSONObject;

/**
 * muse://File?mode=write|read|has|info&fileName=...&text=...&callback=...: a file of the app's
 * files directory. Answers {written} (write), {text} (read; no text when missing), {exists} (has) or
 * the file information (info).
 */
public class FileCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    MuseInternal mi = MuseInternal.getInstance();
    String mode = uri.getQueryParameter("mode");
    String fileName = uri.getQueryParameter("fileName");
    JSONObject json = new JSONObject();
    if ( "write".equals(mode) ) {
      json = CommandExecutor.json("written", mi.writeFile(fileName, uri.getQueryParameter("text")));
    }
    else if ( "read".equals(mode) ) {
      json = CommandExecutor.json("text", mi.readFile(fileName));
    }
    else if ( "has".equals(mode) ) {
      json = CommandExecutor.json("exists", mi.hasFile(fileName));
    }
    else if ( "info".equals(mode) ) {
      json = mi.getFileInformation(fileName);
    }
    CommandExecutor.answer(controller, uri, json);
  }
}
