/*
 * Keeps a camera's cached configuration and turns messages arriving through a MessageDelegate into
 * state changes and listener callbacks. setMessageDelegate registers one observer under the
 * camera's cuid. Command replies are matched by tid to pending deliveries in midTable. Events
 * update online status and the private IP or raise alarms, sync messages refresh cached video
 * settings and forward them, and info messages report system statistics. The private IP stored
 * from an event is what getConnectionMode later contacts over HTTP to choose between LAN and WAN,
 * and base64sha1 is a static helper that hashes a string into Base64 text.
 */
package com.dordeza.ateam.icamerasdk4android;

import android.util.SparseArray;

import com.dordeza.ateam.icamerasdk4android.delegate.CameraObserver;
import com.dordeza.ateam.icamerasdk4android.delegate.MessageDelegate;
import com.dordeza.ateam.icamerasdk4android.interfaces.AlarmEventListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.AlarmEventSyncListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.ImageSyncListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.NetworkSyncListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.OnCameraStatusUpdatedListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.OnInfoListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.interfaces.ResponseDelivery;
import com.dordeza.ateam.icamerasdk4android.utils.APIs;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.HttpRequestAgent;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.security.MessageDigest;

import org.java_websocket.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * An abstract class designed for sharing features and characteristics between BindedCamera and NewCamera classes.
 * */
public abstract class Camera {
    private static String TAG = "SDK-CAMERA";
    /**
     * Cached configuration that the message handlers update in place; subclasses may replace the
     * object built by the constructor, and getCameraConfiguraion hands out this same instance, so
     * changes made outside are seen here.
     */
    protected Configuration.Camera camera;
    /**
     * Stays null until setMessageDelegate is called.
     */
    protected MessageDelegate delegate;

    /**
     * Pending command replies: onCommand uses each entry for at most one reply and removes it
     * afterwards, so a later reply with the same tid is logged as unknown.
     */
    protected SparseArray<ResponseDelivery> midTable = new SparseArray<>();  //Key-value pair of <tid, delivery>

    /**
     * The listeners below are read when each message is handled, so replacing one takes effect
     * from the next message on; onCameraStatusUpdatedListener, alarmEventListener,
     * imageSyncListener and alarmEventSyncListener are called with no null check, so each must be
     * set before the messages that use it arrive.
     */
    protected OnCameraStatusUpdatedListener onCameraStatusUpdatedListener;
    protected AlarmEventListener alarmEventListener;
    protected ImageSyncListener imageSyncListener;
    protected NetworkSyncListener networkSyncListener;
    protected AlarmEventSyncListener alarmEventSyncListener;
    protected OnInfoListener onInfoListener;

    /**
     * Gives every instance a configuration object; NewCamera's constructor replaces it with the
     * one passed in.
     */
    public Camera() {
        camera = new Configuration.Camera();
    }

    /*
    * Connects camera instance with the message delegate.
    * */
    public void setMessageDelegate(MessageDelegate delegate) {
        // The observer is registered under the cuid held at this moment, and a cuid set later does
        // not move the registration, so the configuration must carry its final cuid before this
        // call.
        this.delegate = delegate;
        this.delegate.registerCameraObserver(camera.cuid, new CameraObserver() {
            @Override
            public void onCommand(int tid, JSONObject payload) {
                Logger.dlog(TAG, "onCommand with tid " + tid + "(" + camera.cuid + "): " + payload.toString());
                // Replies whose tid has no pending delivery are dropped; this also covers a second
                // reply for a tid already served and removed below.
                if(midTable.get(tid) == null) {
                    Logger.dlog(TAG, "onCommand: unknown TID " + tid);
                    return;
                }
                // optBoolean yields false when success is missing, so such a reply goes down the
                // failure branch, which reads errorCode and description from the error object.
                if(payload.optBoolean("success")) {
                    midTable.get(tid).onDelivered(payload.optJSONObject("data"));
                } else {
                    midTable.get(tid).onFailed(payload.optJSONObject("error").optInt("errorCode"), payload.optJSONObject("error").optString("description"));
                }
                // Removing the entry after dispatch makes each delivery fire only once.
                midTable.remove(tid);
            }

            @Override
            public void onEvent(JSONObject message) {
                Logger.dlog(TAG, "onEvent (" + camera.cuid + "): " + message.toString());
                // optString gives an empty string for a missing subtype, which matches no case
                // below, so the event does nothing.
                String subtype = message.optString("subtype");
                JSONObject payload = null;
                try {
                    String payload_string = message.optString("payload");
                    // An empty or missing payload leaves payload null, and malformed JSON is only
                    // printed, which also leaves it null; of the cases below, only privateip reads
                    // payload.
                    if (payload_string == null || payload_string.equals("")) {
                        payload = null;
                    } else {
                        payload = new JSONObject(message.optString("payload"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switch(subtype) {
                    case "push_jpg":
                        break;
                    case "push_video":
                        break;
                    case "bindedcam":
                        // Online state is stored before the listener fires, so a listener that
                        // reads the configuration already sees the new value.
                        camera.isOnline = true;
                        onCameraStatusUpdatedListener.onCameraOnline(camera.cuid);
                        break;
                    case "bindedcamleft":
                        camera.isOnline = false;
                        onCameraStatusUpdatedListener.onCameraOffline(camera.cuid);
                        break;
                    case "airport_connected":
                        break;
                    case "airport_disconnected":
                        break;
                    case "privateip":
                        // The stored address is what getConnectionMode and NewCamera use to build
                        // their local URLs.
                        camera.privateIP = payload.optString("privateIP");
                        break;
                    case "audio_alarm":
                        // Only the cuid is passed on; any payload of an alarm event is ignored.
                        alarmEventListener.onAudio(camera.cuid);
                        break;
                    case "pir_alarm":
                        alarmEventListener.onPIR(camera.cuid);
                        break;
                }
            }
            @Override
            public void onSync(JSONObject payload) {
                Logger.dlog(TAG, "onSync (" + camera.cuid + "): " + payload.toString());
                // The uri decides which cached video fields change: the full-settings uris refresh
                // all eight fields, and each single-setting uri refreshes one field from
                // data.value, or from data.mode for flip.
                String url = payload.optString("uri");
                JSONObject data = payload.optJSONObject("data");

                if(url.equals(APIs.VIDEO_COMMON_SETTING) || url.equals(APIs.VIDEO_COMMON_DEFAULTSETTING)) {
                    // optInt returns 0 for missing keys, so a partial settings payload sets the
                    // absent fields to zero.
                    camera.videoConfig.common.brightness = data.optInt("brightness");
                    camera.videoConfig.common.contrast = data.optInt("contrast");
                    camera.videoConfig.common.hue = data.optInt("hue");
                    camera.videoConfig.common.saturation = data.optInt("saturation");
                    camera.videoConfig.common.sharpness = data.optInt("sharpness");
                    camera.videoConfig.common.gamma = data.optInt("gamma");
                    camera.videoConfig.common.backlightCompensation = data.optInt("backlightCompensation");
                    camera.videoConfig.common.flip = data.optJSONObject("flip").optString("mode");

                    // In every settings branch the listener receives the whole cached set, not
                    // just the field that changed.
                    imageSyncListener.onSync(
                            camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if(url.equals(APIs.VIDEO_COMMON_BRIGHTNESS)) {
                    // Example: a brightness sync with value 60 sets brightness to 60, and the
                    // listener gets 60 with the other seven values as last cached.
                    camera.videoConfig.common.brightness = data.optInt("value");

                    imageSyncListener.onSync(
                            camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if(url.equals(APIs.VIDEO_COMMON_CONTRAST)) {
                    camera.videoConfig.common.contrast = data.optInt("value");

                    imageSyncListener.onSync(
                            camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if(url.equals(APIs.VIDEO_COMMON_HUE)) {
                    camera.videoConfig.common.hue = data.optInt("value");

                    imageSyncListener.onSync(
                            camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if(url.equals(APIs.VIDEO_COMMON_SATURATION)) {
                    camera.videoConfig.common.saturation = data.optInt("value");

                    imageSyncListener.onSync(
                            camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if(url.equals(APIs.VIDEO_COMMON_SHARPNESS)) {
                    camera.videoConfig.common.sharpness = data.optInt("value");

                    imageSyncListener.onSync(camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if (url.equals(APIs.VIDEO_COMMON_GAMMA)) {
                    camera.videoConfig.common.gamma = data.optInt("value");

                    imageSyncListener.onSync(camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if (url.equals(APIs.VIDEO_COMMON_BACKLIGHTCOMPENSATION)) {
                    camera.videoConfig.common.backlightCompensation = data.optInt("value");

                    imageSyncListener.onSync(camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if (url.equals(APIs.VIDEO_COMMON_FLIP)) {
                    camera.videoConfig.common.flip = data.optString("mode");

                    imageSyncListener.onSync(camera.videoConfig.common.brightness,
                            camera.videoConfig.common.contrast,
                            camera.videoConfig.common.hue,
                            camera.videoConfig.common.saturation,
                            camera.videoConfig.common.sharpness,
                            camera.videoConfig.common.gamma,
                            camera.videoConfig.common.backlightCompensation,
                            camera.videoConfig.common.flip
                    );
                } else if(url.equals(APIs.VIDEO_AVC_RESOLUTION)) {
                    // Resolution is cached only; no listener is told.
                    camera.videoConfig.resolution_avc.width = data.optInt("width");
                    camera.videoConfig.resolution_avc.height = data.optInt("height");

                } else if (url.equals(APIs.EVENT_AUDIO_ALARM)) {
                    // optBoolean defaults to false, so a missing enabled flag reports the alarm as
                    // off.
                    alarmEventSyncListener.onAudioToggled(data.optBoolean("enabled"));
                } else if (url.equals(APIs.EVENT_PIR_ALARM)) {
                    alarmEventSyncListener.onPIRToggled(data.optBoolean("enabled"));
                } else if (url.equals(APIs.SERVICE_CLOUD_UNBIND)) {
                    // Only the listener is notified; the cached state is left as it is.
                    onCameraStatusUpdatedListener.onCameraUnbinded(camera.cuid);
                }
            }
            @Override
            public void onInfo(JSONObject message) {
                String subtype = message.optString("subtype");
                JSONObject payload = null;
                try {
                    // Parsing happens before the listener check, so a malformed payload is printed
                    // even when no listener is set, and payload is then left null.
                    payload = new JSONObject(message.optString("payload"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(onInfoListener == null) {
                    return;
                }
                switch(subtype) {
                    case "system_info":
                        JSONObject payload_storage = payload.optJSONObject("storage");
                        JSONObject payload_net = payload.optJSONObject("net");
                        JSONObject payload_cpu = payload.optJSONObject("cpu");
                        JSONObject payload_memory = payload.optJSONObject("mem");
                        // Each figure arrives as a string and is parsed here; a missing key gives
                        // an empty string, and any value that is not a decimal within int range
                        // (or a number, for busy) makes the parse throw NumberFormatException out
                        // of this handler.
                        int storageCapacity = Integer.parseInt(payload_storage.optString("TotalSpace"));
                        int storageRemains = Integer.parseInt(payload_storage.optString("AvailableSpace"));
                        int netRx = Integer.parseInt(payload_net.optString("rx"));
                        int netTx = Integer.parseInt(payload_net.optString("tx"));
                        double cpuBusy = Double.parseDouble(payload_cpu.optString("busy"));
                        int totalRam = Integer.parseInt(payload_memory.optString("MemTotal"));
                        int freeRam = Integer.parseInt(payload_memory.optString("MemFree"));

                        onInfoListener.onSystemInfo(storageCapacity, storageRemains, netRx, netTx, cpuBusy, totalRam, freeRam);
                        break;
                    case "audio_rms_info":
                        break;
                    case "network_info":
                        break;
                }
            }

            @Override
            public void onError(JSONObject message) {

            }
        });
    }

    /**
     * Returns the live configuration, not a copy; CameraManager relies on this when it reads cuid
     * and rewrites groupId.
     */
    public Configuration.Camera getCameraConfiguraion() {
        return camera;
    }

    public void setOnCameraStatusUpdatedListener(OnCameraStatusUpdatedListener listener) {
        this.onCameraStatusUpdatedListener = listener;
    }

    public void setAlarmEventListener(AlarmEventListener listener) {
        this.alarmEventListener = listener;
    }

    public void setImageSyncListener(ImageSyncListener listener) {
        this.imageSyncListener = listener;
    }

    public void setNetworkSyncListener(NetworkSyncListener listener) {
        this.networkSyncListener = listener;
    }

    public void setAlarmEventSyncListener(AlarmEventSyncListener listener) {
        this.alarmEventSyncListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        this.onInfoListener = listener;
    }

    /**
     * Probes the camera's private IP and reports through callback either the parsed timestamp as a
     * string when the camera answers, or "wan" when the request fails.
     */
    public void getConnectionMode(final RequestCallback callback) {
        String targetUrl = "http://" + camera.privateIP + ":446/v2/device/system/timestamp";
        HttpRequestAgent get_mode_req = new HttpRequestAgent(targetUrl, true);

        get_mode_req.commence(3000, new HttpRequestAgent.OnRequestFinishedListener() {
            @Override
            public void onOK(JSONObject response) {
                // isLan is set before parsing, so it stays true even if the response lacks a data
                // object and the callback reports failure.
                camera.isLan = true;
                try {
                    // A data object without timeStamp yields 0, which is reported as "0".
                    long timestamp = response.optJSONObject("data").optLong("timeStamp");
                    callback.onRequestSucceeded(String.valueOf(timestamp));
                } catch (Exception e) {
                    callback.onRequestFailed(-1, "Unable to resolve connection mode: " + e.toString());
                }

            }

            @Override
            public void onFailed(String reason) {
                Logger.dlog(TAG, "getConnectionMode returned no timestamp: " + reason);
                camera.isLan = false;
                // Failing to reach the camera is a valid outcome here, so it is reported as
                // success with the value wan rather than as an error.
                callback.onRequestSucceeded("wan");
            }
        });
    }

    /**
     * Hashes the ASCII bytes of input with SHA-1 and Base64-encodes the 20-byte digest, giving a
     * 28-character string; any exception is logged and null is returned, so callers must check for
     * null, as NewCamera does.
     */
    public static String base64sha1 (String input) {
        String retString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input.getBytes("ASCII"));
            byte[] digestBytes = md.digest();
            retString = new String(Base64.encodeBytes(digestBytes));
        } catch (Exception e) {
            Logger.ilog(TAG, "base64sha1: " + e.toString());
        }
        return retString;
    }
}
