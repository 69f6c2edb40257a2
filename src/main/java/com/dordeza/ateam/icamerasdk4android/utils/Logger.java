/*
 * Sends debug and info messages to Logcat and appends them to icamera/log.file on external
 * storage, with a static flag for each destination. Logcat messages longer than 4000 characters
 * are split into slices that are logged in order. The file always receives the whole message in
 * one append. The file location is resolved lazily on the first write and reused afterwards.
 */
package com.dordeza.ateam.icamerasdk4android.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Logger {

	// control panel
	// enable - whether to pipe logs to Logcat
	private static boolean enable = true;
	// enableLogFileWriting - whether to write logs to icamera/log.file on external storage
	private static boolean enableLogFileWriting = true;

	// the log file itself
	private static File logFile;
	private static boolean isLogFileCreated = false;

	public static void ilog(String tag, String msg) {
		if (enable) {
			if (msg.length() > 4000) {
				List<String> slices = TruncateLogs(msg);
				for (int i=0; i<slices.size(); i++) {
					Log.i(tag, slices.get(i));
				}
			} else {
				Log.i(tag, msg);
			}
		}
		if (enableLogFileWriting) {
			WriteLogToFile(tag, msg);
		}
	}

	public static void dlog(String tag, String msg) {
		if (enable) {
			if (msg.length() > 4000) {  
				List<String> slices = TruncateLogs(msg);
				for (int i=0; i<slices.size(); i++) {
					Log.d(tag, slices.get(i));
				}
			} else {
				Log.d(tag, msg);
			}  
		}
		if (enableLogFileWriting) {
			WriteLogToFile(tag, msg);
		}
	}

	/**
	 * Cuts msg into consecutive 4000-character pieces, the last one shorter: a 9500-character
	 * message gives [0,4000), [4000,8000) and [8000,9500).
	 */
	private static List<String> TruncateLogs(String msg) {
		int maxLogSize = 4000;
		List<String> logSliceList = new ArrayList<String>();
		for(int i = 0; i * maxLogSize < msg.length(); i++) {
			int start = i * maxLogSize;
			int end = (i+1) * maxLogSize;
			end = end > msg.length() ? msg.length() : end;
			logSliceList.add(msg.substring(start, end));
		}
		return logSliceList;
	}

	private static void CreateLogFile() {
		// The mkdir result is ignored; the IOException that createNewFile below may throw is only
		// printed.
		File dir = new File(Environment.getExternalStorageDirectory() + "/icamera");
		dir.mkdir();
		logFile = new File(Environment.getExternalStorageDirectory() + "/icamera/log.file");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void WriteLogToFile(String tag, String msg) {

		// logFile is set once and never reset, so CreateLogFile runs only on the first write in
		// the process.
		if (logFile == null) {
			CreateLogFile();
		}

		BufferedWriter buf = null;
		try {
			// Append mode keeps earlier entries; each call opens the file, writes "tag -> msg" and
			// a newline, then closes it.
			buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(tag + " -> " + msg);
			buf.newLine();
			buf.close();
		} catch (Exception ecp) {
			ecp.printStackTrace();
		}
	}

}
