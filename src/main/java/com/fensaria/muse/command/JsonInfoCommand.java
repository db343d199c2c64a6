/*
 * Collects the app, device, locale, time-zone and session values that MuseInternal exposes into
 * one flat JSON object, and answers the page's callback with it.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://JsonInfo?callback=...: answers the app and device facts MuseInternal keeps. */
public class JsonInfoCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    MuseInternal mi = MuseInternal.getInstance();
    // Each key is the name the page sees in the answer. A getter that returns null leaves its key
    // out, because JSONObject.put removes a key that is given null.
    CommandExecutor.answer(controller, uri, CommandExecutor.json(
        "uniqueId", mi.getUniqueId(),
        "carrier", mi.getCarrier(),
        "ipAddress", mi.getIPAddress(),
        "deviceName", mi.getDeviceName(),
        "brand", mi.getDeviceBrand(),
        "model", mi.getDeviceModel(),
        "manufacturer", mi.getManufacturer(),
        "cpu", mi.getCpu(),
        "os", mi.getOs(),
        "osVersion", mi.getOsVersion(),
        "language", mi.getLanguage(),
        "locale", mi.getLocale(),
        "timeZoneId", mi.getTimeZoneId(),
        "timeZoneName", mi.getTimeZoneName(),
        "timeZoneOffset", mi.getTimeZoneOffset(),
        "inDaylightTime", mi.inDaylightTime(),
        "useDaylightTime", mi.useDaylightTime(),
        "packageName", mi.getPackageName(),
        "appName", mi.getAppName(),
        "appVersion", mi.getAppVersion(),
        "sToken", mi.getSToken(),
        "userId", mi.getUserId(),
        "memberNo", mi.getMemberNo()));
  }
}
