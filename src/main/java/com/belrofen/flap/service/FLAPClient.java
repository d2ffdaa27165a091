package com.belrofen.flap.service;

import java.util.HashMap;
import java.util.Map;

/**
 * A client of a {@link FLAPService}. Each client is registered under its own nonzero number, which
 * an intent carries to the service; the service looks the client up by it and cleans it afterwards.
 */
public class FLAPClient {
	private static final Map<Long, FLAPClient> clients = new HashMap<Long, FLAPClient>();
	private static long lastLookup = 0;

	private final long lookupValue;

	public FLAPClient() {
		synchronized (clients) {
			lookupValue = ++lastLookup;
			clients.put(lookupValue, this);
		}
	}

	public long getLookupValue() {
		return lookupValue;
	}

	public static FLAPClient doLookup(long lookup) {
		synchronized (clients) {
			return clients.get(lookup);
		}
	}

	public static void clean(long lookup) {
		synchronized (clients) {
			clients.remove(lookup);
		}
	}
}
