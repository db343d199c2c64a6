package it.dorlatro.sdk.compress;

import java.util.Map;

/** A named event with its parameters. */
public final class Event {

	public final String name;
	public final Map<String, String> parameters;

	public Event(String name, Map<String, String> parameters) {
		this.name = name;
		this.parameters = parameters;
	}
}
