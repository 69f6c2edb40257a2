/*
 * Gives a camera that is not yet bound a way to get stream and snapshot URLs on its local network.
 * getNewCameraMJPGURL first fetches the camera's timestamp from its private IP. It then shifts
 * that timestamp, hashes a fixed string plus the shifted value with base64sha1, and puts both the
 * token and the timestamp into the stream URL's query. getNewCameraSnapshot reuses that URL and
 * swaps the stream path segment for the snapshot one.
 */
package com.dordeza.ateam.icamerasdk4android;

import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.HttpRequestAgent;

import org.json.JSONObject;

public class NewCamera extends Camera {
    private String TAG = "SDK-NEWCAMERA";

    /**
     * Uses the given configuration object itself in place of the default made by Camera's
     * constructor, so the caller and this camera share the same object.
     */
    public NewCamera( Configuration.Camera camConfig) {
        camera = camConfig;
    }

    public void getNewCameraMJPGURL(final RequestCallback callback) {
        HttpRequestAgent getConnectionModeReq = new HttpRequestAgent("http://" + camera.privateIP + ":446/v2/device/system/timestamp", true);

        getConnectionModeReq.commence(3000, new HttpRequestAgent.OnRequestFinishedListener() {
            @Override
            public void onOK(JSONObject result) {
                long timestamp;
                try {
                    timestamp = result.optJSONObject("data").optLong("timeStamp");
                } catch (Exception e) {
                    callback.onRequestFailed(-1, "Cannot obtain timestamp for this new camera: " + e.toString());
                    return;
                }

                //The timestamp is shifted by two hours (7200000 ms).
                String ts = String.valueOf(timestamp + 7200000);

                // Example: a timeStamp of 1000 gives ts "7201000", which is hashed into hv and
                // also sent as ts.
                String accessToken = base64sha1("adminadmin" + ts);
                String mjpgurl = "http://" + camera.privateIP + ":8888/v2/video/mjpgstream" + "?hv=" + accessToken + "&ts=" + ts + "&cid=admin";

                // Failure is reported when timeStamp is absent or zero, or when hashing returned
                // null; the URL is built first but is only delivered on success.
                if(timestamp == 0 || accessToken == null) {
                    callback.onRequestFailed(-1, "Cannot obtain MJPG URL for this new camera.");
                } else {
                    callback.onRequestSucceeded(mjpgurl);
                }
            }

            @Override
            public void onFailed(String reason) {
                callback.onRequestFailed(-1, "Cannot connect to the camera (hence cannot get timestamp).");
            }
        });
    }

    public void getNewCameraSnapshot(final RequestCallback callback){
            getNewCameraMJPGURL(new RequestCallback() {
                @Override
                public void onRequestSucceeded(Object payload) {
                    String mjpgurl = (String)payload;
                    // The replacement turns the stream path into the snapshot path on the same
                    // host, port and query; errors from the stream lookup are passed through
                    // unchanged below.
                    if(mjpgurl.contains("mjpgstream")) {
                        String snapshoturl = mjpgurl.replace("mjpgstream", "snapshot");
                        callback.onRequestSucceeded(snapshoturl);
                    } else {
                        callback.onRequestFailed(-1, "Cannot obtain snapshot URL for this new camera.");
                    }
                }

                @Override
                public void onRequestFailed(int errno, String errmsg) {
                    callback.onRequestFailed(errno, errmsg);
                }
            });
    }

}
