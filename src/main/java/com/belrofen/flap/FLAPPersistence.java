/*
 * Mirrors a private SharedPreferences file in a string map. The constructor copies every stored
 * value in as text. Reads and writes touch only the map, and save rewrites the whole file from it.
 */
package com.belrofen.flap;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A small named key-value store kept on the device. Changes stay in memory until save().
 */
public class FLAPPersistence {
	private final SharedPreferences preferences;
	private final Map<String, String> values = new HashMap<String, String>();

	public FLAPPersistence(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			// Values stored as other types come back as their text, and save writes them back as
			// strings.
			values.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
	}

	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	public String getValue(String key, String defaultValue) {
		String value = values.get(key);
		return null == value ? defaultValue : value;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public void clear() {
		values.clear();
	}

	public void save() {
		// Clearing first makes the file match the map exactly, so keys dropped by clear() also
		// leave the file.
		SharedPreferences.Editor editor = preferences.edit().clear();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
}
