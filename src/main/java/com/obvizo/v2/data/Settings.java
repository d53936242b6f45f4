/*
 * Answers per-section feature questions from a JSON asset that is parsed on first use and cached
 * in a static field. Each getter looks up its section through getSection, which turns an unknown
 * section into an empty object, so the getters fall back to false or null. GBApplication must have
 * run onCreate before the first call, since the asset is opened through its context.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from the settings file shipped in the assets: a JSON object of sections by id.
 */
public class Settings
{
	private static JSONObject sSections;

	/**
	 * Synchronized so that concurrent first calls parse the file only once; a failed read leaves
	 * sSections null, so the next call tries again.
	 */
	private static synchronized JSONObject getSection(String sectionId) {
		if (sSections == null) {
			try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
				// The \\A delimiter makes the whole stream a single token, read with one next().
				sSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("settings.json cannot be read", e);
			}
		}
		JSONObject section = sSections.optJSONObject(sectionId);
		return section != null ? section : new JSONObject();
	}

	public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
		return getSection(sectionId).optBoolean("disablenotificationplayer");
	}

	public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
		return getSection(sectionId).optBoolean("livenobufferwhenstopped");
	}

	public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
		String type = getSection(sectionId).optString("type", null);
		// The string must name a ModuleType constant exactly, for example LIVE; any other value
		// makes valueOf throw IllegalArgumentException.
		return type != null ? SettingsConstants.ModuleType.valueOf(type) : null;
	}
}
