/*
 * Plain mutable holders for user, cloud and camera settings, plus a helper that turns parallel
 * name and value arrays into a JSONObject. The classes are linked by composition: a Camera owns a
 * Video, whose Constraints hold Range min/max pairs and the list of allowed resolutions that
 * getResolutionByName searches. Fields that hold nested objects are created eagerly, so callers
 * can assign into them without null checks.
 */
package com.dordeza.ateam.icamerasdk4android.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Configuration {

	/**
	 * Pairs names[i] with values[i] and skips null values, so JSONWrapper(new String[]{"a","b"},
	 * 1, null) gives {"a":1}. A length mismatch or a failing put returns null rather than a
	 * partial object.
	 */
	public static JSONObject JSONWrapper(String[] names, Object... values) {

		if (names.length != values.length) {
			Logger.dlog(TAG, "JSONWrapper: length not matched.");
			return null;
		}

		JSONObject json = null;
		try {
			json = new JSONObject();
			for (int i=0; i<names.length; i++) {
				if (values[i] != null) {
					json.put(names[i], values[i]);
				}
			}
		} catch (Exception e) {
			Logger.dlog(TAG, "JSONWrapper: " + e.toString());
			json = null;
		}
		return json;
	}

	/**
	 * Declared after JSONWrapper but still set before it runs, because static initializers finish
	 * before any static method is called.
	 */
	private static String TAG = "SDK-CONFIGURATION";

	public static class User {

		public Cloud cloud = new Cloud();

		public String email;
		public String username;
		public String password;
	}

	public static class Cloud {

		public String code;
		public String accessToken;

		public String host;
		public String[] subprotocols;
		public String userAgentUri;

	}

	public static class Video {

		public Common common = new Common();
		/**
		 * Separate sizes for the two encodings, each a name plus width and height.
		 */
		public Resolution resolution_mjpg = new Resolution();
		public Resolution resolution_avc = new Resolution();
		public Constraints constraints = new Constraints();
		public int fps;
		public int bitrate;
		public int gop;

		public static class Common {
			public int backlightCompensation;
			public int brightness;
			public int contrast;
			public int saturation;
			public int sharpness;
			public int gamma;
			public int hue;
			public String flip;
		}

		public static class Resolution {
			public String name;
			public int width;
			public int height;
		}

		public static class Constraints {
			public Range backlightCompensation = new Range();
			public Range brightness = new Range();
			public Range contrast = new Range();
			public Range saturation = new Range();
			public Range sharpness = new Range();
			public Range hue = new Range();
			public Range gamma = new Range();
			public List<String> flipModes = new ArrayList<String>();
			public Range fps = new Range();
			public Range bitrate = new Range();
			public Range gop = new Range();
			public List<Resolution> validResolutions = new ArrayList<Resolution>();
			/**
			 * Linear scan that returns the first entry whose name equals the argument, or null
			 * when none matches.
			 */
			public Resolution getResolutionByName(String name) {
				for (int j=0; j<this.validResolutions.size(); j++) {
					if (this.validResolutions.get(j).name.equals(name)) {
						return this.validResolutions.get(j);
					}
				}
				return null;
			}
		}
		public static class Range {
			public int min;
			public int max;
		}
	}

	public static class Camera {

		public Video videoConfig = new Video();

		public long groupId;
		public String cuid;
		public String name;
		public String key;
		public String registerId;

		public String filename;
		public String timezone;
		public String fileServer;

		public String serialno;
		public String privateIP;
		public String publicIP;
		public boolean isOnline;
		public boolean isLan;
		public boolean isUpgrading;
		public boolean newVersionAvailable;
		public boolean isUnbinding;
	}

}
