/*
 * Runs one SDK job on its own thread, and the constructor used picks the job: the start handshake,
 * a single int or String event, or an Event object. The start job fetches setup over HTTP, stores
 * status, SSL and hashed identifiers in Config, and enables the Tracker only on full success. The
 * event jobs send only when SdkUtils.isReady() is true, then disable the Tracker.
 */
package it.dorlatro.sdk.compress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventTask extends Thread {

	/**
	 * 1 is the start job, 2 an int or String event, and 3 an Event; each constructor sets it.
	 */
	private int taskType = 0;
	private int intPayload = 0;
	private String stringPayload = null;
	private Event eventPayload = null;

	public EventTask() {
		taskType = 1;
	}

	public EventTask(Event eventPayload) {
		taskType = 3;
		this.eventPayload = eventPayload;
	}

	public EventTask(int intPayload) {
		taskType = 2;
		this.intPayload = intPayload;
	}

	public EventTask(String stringPayload) {
		taskType = 2;
		this.stringPayload = stringPayload;
	}

	@Override
	public final void run() {
		
		switch (taskType) {
		
			case 1://run start
				Tracker.send("start_event");
				
				HttpRequest request = new HttpRequest(SdkUtils.readAsset("i.json"), SdkUtils.build(null));
				request.execute();
				
				// A 4xx reply such as 403 sets status 0 and ends without enabling the tracker,
				// while a 503 falls to the next branch.
				if (request.statusCode >= 400 && request.statusCode < 500) {

					SdkUtils.log("Failed to initialize request");
					SdkUtils.log("Please check APP_ID, APP_KEY, and PartTrack's settings your application");

					Config.status = 0;
					
					return;
					
				} else if (request.statusCode != 200) {
					
					SdkUtils.log("Failed to initialize request");
					SdkUtils.log("Please check your device could connect internet");
					SdkUtils.log("Another case, DorlaTro server might be buzy, so please check later or contact us");
					
					Tracker.send("start_event");
					return;
					
				} else {
					
					try {
						
						JSONObject jObject = new JSONObject(request.body);
					
						Config.status = jObject.getInt("status");
					
						// Any status other than 1 stops the tracker before ssl or identifiers are
						// read.
						if (Config.status != 1) {
						
							SdkUtils.log("Invalid app status received");
							SdkUtils.log("Please cehck your app status about PartyTack");

							Tracker.stop();
							return;
							
						}
						
						// Only an explicit ssl value of 0 turns SSL off; a missing key leaves the
						// setting as it was.
						if (jObject.has("ssl") && jObject.getInt("ssl") == 0) {
							Config.sslEnabled = false;
						}
						
						JSONArray jArray = jObject.getJSONArray("identifiers");
						
						for (int i = 0; i < jArray.length(); ++i) {

							String key = jArray.getString(i);
							String value = Hasher.hash(key);

							if (value.length() > 0) Config.identifiers.put(key, value);
							
						}
						
					} catch (JSONException e) {
						
						e.printStackTrace();
					
						// A malformed body or missing field sets status 0, but identifiers stored
						// before the error remain.
						Config.status = 0;
						
						return;
						
					}
					
				}
				
				Tracker.setEnabled(true);//start the tracker
					
				break;
				
			case 2://run send single event
				if (SdkUtils.isReady()) {
					
					// Zero counts as no int, so new EventTask(0) sends nothing.
					if (intPayload != 0) {
						
						Tracker.send(intPayload);
						Tracker.setEnabled(false);
						
					} else if (stringPayload != null) {
						
						Tracker.send(stringPayload);
						Tracker.setEnabled(false);
						
					}
					
				}
				break;
			
			case 3://run send event message
				if (SdkUtils.isReady()) {
				
					if (eventPayload != null) {
						
						Tracker.send(eventPayload);
						Tracker.setEnabled(false);
							
					}
					
				}
				break;
		}
	}
}
