/*
 * Downloads a list of URLs one after another on its own thread into an "icamera" folder on
 * external storage. Every stage is reported to the caller's Handler as a Message whose what is a
 * MEDIA_DOWNLOAD_ code: one CONNECT first, then START, a PROGRESS per chunk read, and COMPLETED or
 * CANCELLED for each file, with ALL_DONE at the end. A non-200 response ends the whole run without
 * ALL_DONE, while an exception only skips to the next URL. Calling interrupt() deletes the file in
 * progress and stops the loop.
 */
package com.dordeza.ateam.icamera.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MediaDownloader extends Thread {
	
	private String TAG = "MEDIA-DOWNLOADER";
	private String[] urls;
	private String[] filenames;
	private Handler handler;
	private String filepath;
	private File outFile;
	
	public static final int MEDIA_DOWNLOAD_CONNECT = 7000;
	public static final int MEDIA_DOWNLOAD_ERROR = 7001;
	public static final int MEDIA_DOWNLOAD_START = 7002;
	public static final int MEDIA_DOWNLOAD_PROGRESS = 7003;
	public static final int MEDIA_DOWNLOAD_CANCELLED = 7004;
	public static final int MEDIA_DOWNLOAD_COMPLETED = 7005;
	public static final int MEDIA_DOWNLOAD_ALL_DONE = 7006;
	
	/**
	 * The arrays are parallel: urls[i] is saved as filenames[i], so filenames needs at least as
	 * many entries as urls.
	 */
	public MediaDownloader(Handler handler, String[] urls, String[] filenames) {
		this.handler = handler;
		this.urls = urls;
		this.filenames = filenames;
	}
	
	public void run() {
		int i;
		DefaultHttpClient httpClient;
		HttpGet httpGet;
		HttpResponse res;
		int fileSize, totalRead;
		File downloadDir;
		BufferedInputStream inStream;
		FileOutputStream fileStream;
		BufferedOutputStream outStream;
		byte[] data;
		int byteRead;
		Message msg;
		
		httpClient = new DefaultHttpClient();
		
		downloadDir = new File(Environment.getExternalStorageDirectory() + "/icamera");
		downloadDir.mkdir();
		
		msg = Message.obtain(handler, MEDIA_DOWNLOAD_CONNECT, 0, 0);
		handler.sendMessage(msg);
		
		for (i = 0; i < urls.length; i++) {
			// Set afresh for each file, so a failure closes and deletes only what this pass opened.
			inStream = null;
			fileStream = null;
			outStream = null;
			outFile = null;
			try {
				httpGet = new HttpGet(urls[i]);
				res = httpClient.execute(httpGet);
				
				if (res.getStatusLine().getStatusCode() == 200) {
					// getContentLength is negative when the server sends no length, and -1 stays
					// -1 after the shifts below, so receivers can see an unknown size.
					fileSize = (int) res.getEntity().getContentLength();
					// Only a label for START, such as "icamera/a.jpg"; the file itself is written
					// under the full external-storage path.
					filepath = downloadDir.getName() + "/" + filenames[i];
					
					// Sizes travel in KiB: shifting right by 10 divides by 1024, so 2,097,152
					// bytes becomes 2048.
					msg = Message.obtain(handler, MEDIA_DOWNLOAD_START, fileSize >> 10, 0, filepath);
					handler.sendMessage(msg);
					
					inStream = new BufferedInputStream(res.getEntity().getContent());
					outFile = new File(downloadDir, filenames[i]);
					
					fileStream = new FileOutputStream(outFile);
					outStream = new BufferedOutputStream(fileStream, 10000000);

					totalRead = 0;
					data = new byte[10000000];
					// The interrupt flag is tested before each read, so a cancel takes effect
					// after at most one more chunk; read returns -1 at end of stream, which ends
					// the loop.
					while (!isInterrupted() && (byteRead = inStream.read(data, 0, data.length)) >= 0) {
						outStream.write(data, 0, byteRead);
						totalRead += byteRead;
						
						msg = Message.obtain(handler, MEDIA_DOWNLOAD_PROGRESS, totalRead >> 10, fileSize >> 10);
						handler.sendMessage(msg);
					}
					
					outStream.close();
					fileStream.close();
					inStream.close();
					
					// The break skips the remaining files, but ALL_DONE is still sent after the
					// loop.
					if (isInterrupted()) {
						outFile.delete();
						msg = Message.obtain(handler, MEDIA_DOWNLOAD_CANCELLED, i, 0);
						handler.sendMessage(msg);
						break;
					}
					else {
						// arg1 is the KiB actually read, arg2 the file's index in urls, obj the
						// saved file name.
						msg = Message.obtain(handler, MEDIA_DOWNLOAD_COMPLETED, totalRead >> 10, i, outFile.getName());
						handler.sendMessage(msg);
					}
				}
				else {
					msg = Message.obtain(handler, MEDIA_DOWNLOAD_ERROR, 0, 0, urls[i] + " connection failed.");
					handler.sendMessage(msg);
					// Shut down here because return skips the shutdown after the loop.
					httpClient.getConnectionManager().shutdown();
					return;
				}
			} catch (FileNotFoundException e) {
				msg = Message.obtain(handler, MEDIA_DOWNLOAD_ERROR, 0, 0, e.toString());
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg = Message.obtain(handler, MEDIA_DOWNLOAD_ERROR, 0, 0, e.toString());
				handler.sendMessage(msg);
				// The partial file of a failed read or write is not kept.
				if (outFile != null) outFile.delete();
			} finally {
				// After a normal pass these are closed already; after a failure they are closed here.
				try {
					if (inStream != null) inStream.close();
					// Closing the buffered stream also closes the FileOutputStream it wraps, so
					// that stream is closed directly only when the wrapper was never created.
					if (outStream != null) outStream.close(); else if (fileStream != null) fileStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		httpClient.getConnectionManager().shutdown();
		
		// arg1 is always urls.length, however many files failed or were cancelled.
		msg = Message.obtain(handler, MEDIA_DOWNLOAD_ALL_DONE, urls.length, 0);
		handler.sendMessage(msg);
	}
}
