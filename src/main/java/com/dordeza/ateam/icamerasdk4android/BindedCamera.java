/*
 * Wraps one camera, keyed by its cuid, as asynchronous requests to cloud camera paths and device
 * endpoints. Each request method builds an optional JSON body and has the inherited delegate pack
 * it into a message, which yields an integer id. It then registers a ResponseDelivery under that
 * id in the inherited midTable; the reply reaches onDelivered or onFailed and is forwarded to the
 * caller's RequestCallback, sometimes after reply fields are copied into the shared camera record.
 * The live-URL methods chain these requests, choosing between a direct URL built from cached
 * credentials and an airport URL built from a fetched ticket.
 */
package com.dordeza.ateam.icamerasdk4android;

import com.dordeza.ateam.icamerasdk4android.interfaces.DeviceAPIs;
import com.dordeza.ateam.icamerasdk4android.interfaces.IOAPIs;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.interfaces.ResponseDelivery;
import com.dordeza.ateam.icamerasdk4android.interfaces.VideoAPIs;
import com.dordeza.ateam.icamerasdk4android.utils.APIs;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.HttpRequestAgent;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the inherited camera record, each instance keeps the direct-access credentials and the
 * last direct stream URLs with their expiry values, so a new instance starts with empty caches and
 * fetches credentials again. Results reach callers only through RequestCallback, except for the
 * two alarm-event URL builders, which return strings at once.
 */
public class BindedCamera extends Camera implements DeviceAPIs, VideoAPIs, IOAPIs {
    /**
     * Log tag passed to Logger.dlog when parsing a constraints reply throws inside its try block.
     */
    private String TAG = "SDK-BINDEDCAMERA";

    /**
     * Writes into super.camera, so the superclass must already have created that record when this
     * body runs. The groupId set here is overwritten by the server's value whenever a profile
     * reply arrives.
     */
    public BindedCamera(String cuid, long groupId) {
        super.camera.cuid = cuid;
        super.camera.groupId = groupId;
    }

    public void getCameraStatus(final RequestCallback callback) {
        // The first flag is true for the cloud paths built from APIs.CLOUD_CAMERAS and false for
        // the device endpoints throughout this class. The fourth is true for reading calls and
        // false for writing ones, and is also false for the airport and fileserver requests. The
        // returned id is what ties the eventual reply to the handler stored next.
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/status", true, null);
        // The handler is stored under the id just returned, so a reply carrying that id is routed
        // to it and then to this call's callback. As in every handler registered in this class,
        // onFailed passes the code and message through unchanged.
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                // optString and optBoolean fall back to "" and false for absent keys, so a reply
                // missing a field resets that camera field instead of keeping the old value. The
                // privateIP stored here is the host used by the direct MJPG and AVC URLs.
                BindedCamera.this.camera.privateIP = message.optString("privateIP");
                BindedCamera.this.camera.publicIP = message.optString("publicIP");
                BindedCamera.this.camera.isOnline = message.optBoolean("online");
                BindedCamera.this.camera.newVersionAvailable = message.optBoolean("newVersionAVBL");
                BindedCamera.this.camera.isUpgrading = message.optBoolean("upgrading");
                BindedCamera.this.camera.isUnbinding = message.optBoolean("unbinding");
                BindedCamera.this.camera.filename = message.optString("filename");
                // The caller receives the raw reply after the camera record has been updated, so
                // it can read either one inside its callback.
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public void getCameraProfile(final RequestCallback callback) {
        // Same profile path as setCameraProfile; only the fourth flag and the absent body differ.
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/profile", true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                BindedCamera.this.camera.name = message.optString("nickname");
                // optLong yields 0 for an absent groupId, which replaces the value given to the
                // constructor.
                BindedCamera.this.camera.groupId = message.optLong("groupId");
                BindedCamera.this.camera.timezone = message.optString("timeZone");
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public void setCameraProfile(String nickname, String timezone, long groupId, final RequestCallback callback) {
        // The values follow the key order, giving a body with nickname, timeZone and groupId. The
        // reply fields, not these arguments, are what end up in the camera record.
        JSONObject body = Configuration.JSONWrapper(new String[]{"nickname", "timeZone", "groupId"}, nickname, timezone, groupId);
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/profile", false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                // Storing the reply keeps the local record equal to what the server returned,
                // which may differ from the arguments sent.
                BindedCamera.this.camera.name = message.optString("nickname");
                BindedCamera.this.camera.groupId = message.optLong("groupId");
                BindedCamera.this.camera.timezone = message.optString("timeZone");
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    /**
     * Client id and key from the direct request. Both the MJPG and AVC direct paths use them, only
     * getCameraDirect fills them, and they stay null until a direct request succeeds.
     */
    private String cached_clientId;
    private String cached_key;

    public void getCameraDirect(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/direct", true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                // Unlike the other handlers, this one checks for a null reply and reports it as a
                // failure with code -1.
                if (message != null) {
                    cached_clientId = message.optString("clientId");
                    cached_key = message.optString("key");
                    // optString returns "" for absent keys, so a reply lacking either clientId or
                    // key reaches the else branch. Both values must be non-empty for the caller to
                    // see success.
                    if (!(cached_clientId == null || cached_key == null || cached_clientId.equals("") || cached_key.equals("")))
                        callback.onRequestSucceeded(message);
                    else {
                        // Resetting both to null makes the next live-URL request see
                        // cached_clientId as null and fetch direct credentials again, rather than
                        // signing with empty values.
                        cached_clientId = null;
                        cached_key = null;
                        callback.onRequestFailed(-1, "Direct returned null.");
                    }
                } else
                    callback.onRequestFailed(-1, "camera/direct returns nothing.");
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    /**
     * This class calls it with "mjpg" or "avc". The reply is passed through whole so the airport
     * attempt methods can read the base URI, clientId, key and ticketUri from it.
     */
    public void getCameraAirport(String type, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"type"}, type);
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/airport", false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public void getCameraEvents(int day, long timestamp, final RequestCallback callback) {
        // Sends day and timestamp in the body while using the reading flag. The reply is returned
        // untouched and nothing is cached.
        JSONObject body = Configuration.JSONWrapper(new String[]{"day", "timestamp"}, day, timestamp);
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/events", true, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public void getCameraFileServer(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/fileserver", false, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                // The stored url is the prefix of every alarm-event snapshot and video URL built
                // further down; an absent key stores "".
                BindedCamera.this.camera.fileServer = message.optString("url");
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public void enablePushSystemInfo(boolean enabled, final RequestCallback callback) {
        // The body is {"enabled": enabled}, and the reply is passed on without touching the camera
        // record.
        JSONObject body = Configuration.JSONWrapper(new String[]{"enabled"}, enabled);
        int mid = super.delegate.packAPIMessage(true, super.camera.cuid, APIs.CLOUD_CAMERAS + "/" + super.camera.cuid + "/sys_info", false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    /**
     * Last URLs built by the direct paths, one per stream type. Each is returned again while its
     * matching expiry is still ahead of the current timestamp.
     */
    private String cached_mjpg_url;
    private String cached_avc_url;
    /**
     * Because the expiries start at zero, the first direct attempt with a non-negative timestamp
     * always builds a fresh URL.
     */
    private long exp_mjpg_timestamp = 0;
    private long exp_avc_timestamp = 0;

    @Override
    public void getDeviceHardwareInfo(final RequestCallback callback) {
        // Device endpoints pass false as the first flag and use fixed constants from APIs instead
        // of a cuid-based path. The cuid still goes in as the second argument.
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.DEVICE_HARDWARE_DEVICEINFO, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void getDeviceHardwareFWInfo(final RequestCallback callback) {

    }

    @Override
    public void getDeviceHardwareCapabilities(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.DEVICE_HARDWARE_CAPABILITIES, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void getDeviceHardwareStatus(final RequestCallback callback) {

    }

    @Override
    public void enableDeviceSystemInfo(final RequestCallback callback) {

    }

    @Override
    public void getDeviceSystemNvram(final RequestCallback callback) {

    }

    @Override
    public void getDeviceSystemDatetime(final RequestCallback callback) {

    }

    @Override
    public void getDeviceSystemSettings(final RequestCallback callback) {

    }

    @Override
    public void downloadDeviceSystemFW(final RequestCallback callback) {

    }

    @Override
    public void upgradeDeviceSystemFW(final RequestCallback callback) {

    }

    @Override
    public void getDeviceSystemTimestamp(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.DEVICE_SYSTEM_TIMESTAMP, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void rebootDeviceSystem(final RequestCallback callback) {

    }

    @Override
    public void factoryResetDeviceSystem(final RequestCallback callback) {

    }

    @Override
    public void getAlarmEventAudioStatus(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.EVENT_AUDIO_ALARM, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableAlarmEventAudio(boolean enable, final RequestCallback callback) {
        // Each enable-style device setter sends a single-key body {"enabled": enable} and forwards
        // the reply without updating local state.
        JSONObject body = Configuration.JSONWrapper(new String[]{"enabled"}, enable);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.EVENT_AUDIO_ALARM, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableAlarmEventAudioRMS(boolean enable, final RequestCallback callback) {

    }

    @Override
    public void getAlarmEventPIRStatus(final RequestCallback callback) {
        // Reads from the same endpoint that enableAlarmEventPIR writes to; only the fourth flag
        // and the body differ.
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.EVENT_PIR_ALARM, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableAlarmEventPIR(boolean enable, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"enabled"}, enable);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.EVENT_PIR_ALARM, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableMJPGCapture(boolean enable, final RequestCallback callback) {

    }

    @Override
    public void enableMJPGStream(boolean enable, final RequestCallback callback) {

    }

    @Override
    public void getMJPGResolution(final RequestCallback callback) {

    }

    @Override
    public void setMJPGResolution(int width, int height, final RequestCallback callback) {

    }

    @Override
    public void getMJPGFps(final RequestCallback callback) {

    }

    @Override
    public void setMJPGFps(int fps, final RequestCallback callback) {

    }

    @Override
    public void getAVCStreams(final RequestCallback callback) {

    }

    @Override
    public void getAVCCaptureStatus(final RequestCallback callback) {
        // Same endpoint as enableAVCCapture; only the reading flag and the absent body set the two
        // apart.
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_AVC_CAPTURE, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableAVCCapture(boolean enable, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"enabled"}, enable);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_AVC_CAPTURE, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableAVCStream(boolean enable, final RequestCallback callback) {

    }

    @Override
    public void getAVCResolution(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_AVC_RESOLUTION, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setAVCResolution(int width, int height, final RequestCallback callback) {
        // Width and height go as separate integer keys. The validResolutions list filled by
        // getAVCConstraints is not consulted here, so callers must check values against it
        // themselves.
        JSONObject body = Configuration.JSONWrapper(new String[]{"width", "height"}, width, height);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_AVC_RESOLUTION, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void getAVCFps(final RequestCallback callback) {

    }

    @Override
    public void setAVCFps(int fps, final RequestCallback callback) {

    }

    @Override
    public void getAVCBitrate(final RequestCallback callback) {

    }

    @Override
    public void setAVCBitrate(int bitrate, final RequestCallback callback) {

    }

    @Override
    public void getAVCConstraints(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_AVC_CONSTRAINTS, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                JSONArray resolution = message.optJSONArray("resolution");
                // The resolution list is rebuilt, not merged. Clearing it first means resolutions
                // the camera no longer reports do not linger.
                BindedCamera.this.camera.videoConfig.constraints.validResolutions.clear();
                try {
                    // If the reply lacks a resolution array, resolution is null and the loop
                    // throws at once; the exception is logged, leaving the list empty after the
                    // clear above. If a bad entry throws partway through, the entries added before
                    // it stay in the list.
                    for (int i = 0; i < resolution.length(); i++) {
                        Configuration.Video.Resolution newReso = new Configuration.Video.Resolution();
                        newReso.name = resolution.getJSONObject(i).optString("name");
                        newReso.width = resolution.getJSONObject(i).optInt("width");
                        newReso.height = resolution.getJSONObject(i).optInt("height");
                        BindedCamera.this.camera.videoConfig.constraints.validResolutions.add(newReso);
                    }
                } catch (Exception e) {
                    Logger.dlog(TAG, "getAVCConstraints: " + e.toString());
                }
                // optInt gives 0 for an absent min or max, so a range object without those keys is
                // cached as 0 to 0.
                JSONObject fps = message.optJSONObject("fps");
                BindedCamera.this.camera.videoConfig.constraints.fps.min = fps.optInt("min");
                BindedCamera.this.camera.videoConfig.constraints.fps.max = fps.optInt("max");
                JSONObject bitrate = message.optJSONObject("bitrate");
                BindedCamera.this.camera.videoConfig.constraints.bitrate.min = bitrate.optInt("min");
                BindedCamera.this.camera.videoConfig.constraints.bitrate.max = bitrate.optInt("max");
                JSONObject gop = message.optJSONObject("gop");
                BindedCamera.this.camera.videoConfig.constraints.gop.min = gop.optInt("min");
                BindedCamera.this.camera.videoConfig.constraints.gop.max = gop.optInt("max");
                // The caller is notified only after every constraint field has been written, so it
                // can read them from the camera record inside its callback.
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void getVideoBrightness(final RequestCallback callback) {

    }

    @Override
    public void getVideoContrast(final RequestCallback callback) {

    }

    @Override
    public void getVideoHue(final RequestCallback callback) {

    }

    @Override
    public void getVideoSaturation(final RequestCallback callback) {

    }

    @Override
    public void getVideoSharpness(final RequestCallback callback) {

    }

    @Override
    public void getVideoGamma(final RequestCallback callback) {

    }

    @Override
    public void getVideoBacklightCompensation(final RequestCallback callback) {

    }

    @Override
    public void getVideoFlip(final RequestCallback callback) {

    }

    @Override
    public void getVideoSetting(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_SETTING, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                // optInt returns 0 for absent keys, so a missing filter value is cached as 0.
                BindedCamera.this.camera.videoConfig.common.brightness = message.optInt("brightness");
                BindedCamera.this.camera.videoConfig.common.contrast = message.optInt("contrast");
                BindedCamera.this.camera.videoConfig.common.hue = message.optInt("hue");
                BindedCamera.this.camera.videoConfig.common.saturation = message.optInt("saturation");
                BindedCamera.this.camera.videoConfig.common.sharpness = message.optInt("sharpness");
                BindedCamera.this.camera.videoConfig.common.gamma = message.optInt("gamma");
                BindedCamera.this.camera.videoConfig.common.backlightCompensation = message.optInt("backlightCompensation");
                // flip arrives as a nested object whose mode string is cached. setVideoSetting
                // sends the same shape.
                BindedCamera.this.camera.videoConfig.common.flip = message.optJSONObject("flip").optString("mode");
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoBrightness(int brightness, final RequestCallback callback) {
        // Each single-filter setter sends {"value": n} to its own endpoint and leaves
        // videoConfig.common unchanged. The cached values stay stale until getVideoSetting runs
        // again.
        JSONObject body = Configuration.JSONWrapper(new String[]{"value"}, brightness);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_BRIGHTNESS, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoContrast(int contrast, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"value"}, contrast);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_CONTRAST, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoHue(int hue, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"value"}, hue);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_HUE, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoSaturation(int saturation, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"value"}, saturation);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_SATURATION, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoSharpness(int sharpness, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"value"}, sharpness);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_SHARPNESS, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoGamma(int gamma, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"value"}, gamma);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_GAMMA, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoBacklightCompensation(int backlightCompensation, final RequestCallback callback) {
        JSONObject body = Configuration.JSONWrapper(new String[]{"value"}, backlightCompensation);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_BACKLIGHTCOMPENSATION, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoFlip(String flipMode, final RequestCallback callback) {
        // Among the filter setters, only the flip setter sends a string under "mode" instead of an
        // integer under "value".
        JSONObject body = Configuration.JSONWrapper(new String[]{"mode"}, flipMode);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_FLIP, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoSetting(int brightness, int contrast, int hue, int saturation, int sharpness, int gamma, int backlightCompensation, String flipMode, final RequestCallback callback) {
        // The eight values follow the key order. flip is wrapped as {"mode": flipMode} so the body
        // has the same shape that getVideoSetting reads back.
        JSONObject body = Configuration.JSONWrapper(new String[]{
                "brightness", "contrast", "hue", "saturation", "sharpness", "gamma", "backlightCompensation", "flip"
        }, brightness, contrast, hue, saturation, sharpness, gamma, backlightCompensation, Configuration.JSONWrapper(new String[]{"mode"}, flipMode));
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_SETTING, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void setVideoSettingToDefault(final RequestCallback callback) {
        // Sends no body. Like the single setters, it leaves the cached settings untouched until
        // getVideoSetting is called.
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_DEFAULTSETTING, false, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void getVideoConstraints(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.VIDEO_COMMON_CONSTRAINTS, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                // Each filter entry is an object holding min and max, and optInt turns an absent
                // bound into 0. The values overwrite the shared constraints object in place.
                JSONObject filter = message.optJSONObject("filter");
                Configuration.Video.Constraints constraints = BindedCamera.this.camera.videoConfig.constraints;
                constraints.sharpness.max = filter.optJSONObject("sharpness").optInt("max");
                constraints.sharpness.min = filter.optJSONObject("sharpness").optInt("min");
                constraints.contrast.max = filter.optJSONObject("contrast").optInt("max");
                constraints.contrast.min = filter.optJSONObject("contrast").optInt("min");
                constraints.brightness.max = filter.optJSONObject("brightness").optInt("max");
                constraints.brightness.min = filter.optJSONObject("brightness").optInt("min");
                constraints.gamma.max = filter.optJSONObject("gamma").optInt("max");
                constraints.gamma.min = filter.optJSONObject("gamma").optInt("min");
                constraints.saturation.max = filter.optJSONObject("saturation").optInt("max");
                constraints.saturation.min = filter.optJSONObject("saturation").optInt("min");
                constraints.hue.max = filter.optJSONObject("hue").optInt("max");
                constraints.hue.min = filter.optJSONObject("hue").optInt("min");
                constraints.backlightCompensation.max = filter.optJSONObject("backlightCompensation").optInt("max");
                constraints.backlightCompensation.min = filter.optJSONObject("backlightCompensation").optInt("min");
                // The two failure cases differ. With no flip object, the chain throws before
                // clear, so the previous flipModes survive. With a flip object but no mode array,
                // clear runs and then mode.length() throws, leaving the list empty. Either
                // exception is logged, and success is still reported.
                try {
                    JSONArray mode = filter.optJSONObject("flip").optJSONArray("mode");
                    constraints.flipModes.clear();
                    for (int i = 0; i < mode.length(); i++)
                        constraints.flipModes.add(mode.getString(i));
                } catch (Exception e) {
                    Logger.dlog(TAG, "getVideoConstraints: " + e.toString());
                }
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableAudioMic(boolean enable, final RequestCallback callback) {

    }

    @Override
    public void enableAudioSpeaker(boolean enable, final RequestCallback callback) {

    }

    @Override
    public void playAudioSpeaker(String filename, final RequestCallback callback) {

    }

    @Override
    public void getAudioSpeakerFiles(final RequestCallback callback) {

    }

    @Override
    public void getAudioSpeakerVolume(final RequestCallback callback) {

    }

    @Override
    public void setAudioSpeakerVolume(int volume, final RequestCallback callback) {

    }

    @Override
    public void getPTSupportStatus(final RequestCallback callback) {

    }

    @Override
    public void setPTRotate(int pan, int tilt, final RequestCallback callback) {

    }

    @Override
    public void stopPT(final RequestCallback callback) {

    }

    @Override
    public void getLEDStatus(final RequestCallback callback) {

    }

    @Override
    public void enableLED(boolean enable, final RequestCallback callback) {

    }

    @Override
    public void getIRLEDStatus(final RequestCallback callback) {
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.IO_IR_STATUS, true, null);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    @Override
    public void enableIRLED(boolean enable, String mode, final RequestCallback callback) {
        // The body carries both enabled and mode, written to the same endpoint that getIRLEDStatus
        // reads.
        JSONObject body = Configuration.JSONWrapper(new String[]{"enabled", "mode"}, enable, mode);
        int mid = super.delegate.packAPIMessage(false, super.camera.cuid, APIs.IO_IR_STATUS, false, body);
        super.midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject message) {
                callback.onRequestSucceeded(message);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public void getMJPGLiveURL(final RequestCallback callback) { // callback.onRequestSucceeded() returns a valid URL String while callback.onRequestFailed() returns a message String.
        // The connection-mode callback delivers a String. "wan" selects the airport path, and any
        // other value is parsed as a long timestamp for the direct path. A failed mode lookup also
        // falls back to the airport path.
        getConnectionMode(new RequestCallback() {
            @Override
            public void onRequestSucceeded(Object object) {
                if (!((String) object).equals("wan")) {
                    // Long.parseLong throws NumberFormatException on a non-numeric mode string.
                    // The value is final so the nested callback can capture it.
                    final long timestamp = Long.parseLong((String) object);
                    // Credentials are fetched only when no client id is cached. If that fetch
                    // fails, the airport path is tried instead of reporting an error.
                    if (cached_clientId == null) {
                        getCameraDirect(new RequestCallback() {
                            @Override
                            public void onRequestSucceeded(Object object) {
                                attemptDirectMJPG(timestamp, callback);
                            }

                            @Override
                            public void onRequestFailed(int errorCode, String message) {
                                attemptAirportMJPG(callback);
                            }
                        });
                    } else
                        attemptDirectMJPG(timestamp, callback);
                } else
                    attemptAirportMJPG(callback);
            }

            @Override
            public void onRequestFailed(int errorCode, String message) {
                attemptAirportMJPG(callback);
            }
        });
    }

    private void attemptDirectMJPG(long timestamp, final RequestCallback callback) {
        // The comparison is strict. With exp_mjpg_timestamp at 7,201,000, a timestamp of 7,200,999
        // returns the cached URL, while 7,201,000 rebuilds it.
        if (timestamp < exp_mjpg_timestamp)
            callback.onRequestSucceeded(cached_mjpg_url);
        else {
            // The new expiry is 7,200,000 past the given timestamp, so a timestamp of 1,000 gives
            // 7,201,000.
            exp_mjpg_timestamp = timestamp + 7200_000;
            if (cached_clientId == null || cached_key == null)
                callback.onRequestFailed(-1, "No cached client ID and key, please request \"direct\" first.");
            else {
                String ts = String.valueOf(exp_mjpg_timestamp);
                // The token is base64sha1 over client id, key and expiry string concatenated, so
                // the URL's ts value is the expiry, not the current timestamp. With ts "7201000",
                // the signed text is clientId + key + "7201000".
                String accessToken = base64sha1(cached_clientId + cached_key + ts);
                // Combines the privateIP stored by getCameraStatus and port 8888 with the token,
                // expiry and client id as query parameters.
                String mjpgurl = "http://" + super.camera.privateIP + ":8888/v2/video/mjpgstream?hv=" + accessToken + "&ts=" + ts + "&cid=" + cached_clientId;
                if (accessToken != null) {
                    // Only a URL whose token is non-null is cached and returned.
                    cached_mjpg_url = mjpgurl;
                    callback.onRequestSucceeded(mjpgurl);
                } else
                    callback.onRequestFailed(-1, "Cannot obtain valid acccess token for MJPG stream.");
            }
        }
    }

    private void attemptAirportMJPG(final RequestCallback callback) { // callback.onRequestSucceeded() returns a valid URL String while callback.onRequestFailed() returns a message String.
        // Unlike the direct path, nothing here is cached: each call fetches a new airport reply
        // and a new ticket.
        getCameraAirport("mjpg", new RequestCallback() {
            @Override
            public void onRequestSucceeded(Object object) {
                final JSONObject temp = (JSONObject) object;
                final String targetUri = temp.optString("targetUri");
                final String clientId = temp.optString("clientId");
                final String key = temp.optString("key");
                // The ticket URI comes from the airport reply. onOK receives the ticket reply as
                // JSON, and the reason from onFailed is passed on with code -1.
                new HttpRequestAgent(temp.optString("ticketUri"), true).commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {
                    @Override
                    public void onOK(JSONObject object) {
                        String ticket = object.optString("ticket");
                        // The ticket takes the place the expiry has on the direct path. It is
                        // appended after clientId and key as base64sha1's input and is also sent
                        // as ts.
                        String hv = base64sha1(clientId + key + ticket);
                        // The airport URL names the camera through a cuid parameter, which the
                        // direct URL leaves out, and is based on targetUri rather than privateIP.
                        String mjpgurl = targetUri + "/v2/video/mjpgstream?cuid=" + BindedCamera.this.camera.cuid + "&hv=" + hv + "&cid=" + clientId + "&ts=" + ticket;
                        if (hv != null)
                            callback.onRequestSucceeded(mjpgurl);
                        else
                            callback.onRequestFailed(-1, "Error while getting ticket.");
                    }

                    @Override
                    public void onFailed(String reason) {
                        callback.onRequestFailed(-1, reason);
                    }
                });
            }

            @Override
            public void onRequestFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public void getCameraSnapshotURL(final RequestCallback callback) { // callback.onRequestSucceeded() returns a valid URL String while callback.onRequestFailed() returns a message String.
        // Resolves the MJPG URL through the full direct-or-airport choice, so snapshot URLs follow
        // the same caching and fallback rules.
        getMJPGLiveURL(new RequestCallback() {
            @Override
            public void onRequestSucceeded(Object object) {
                String mjpgurl = (String) object;
                if (mjpgurl.contains("mjpgstream"))
                    callback.onRequestSucceeded(mjpgurl.replace("mjpgstream", "snapshot"));
                else
                    callback.onRequestFailed(-1, "Cannot resolve MJPG URL for snapshot.");
            }

            @Override
            public void onRequestFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    public String getAlarmEventSnapshotURL(String eventId) {
        // Built synchronously from fileServer and cuid, so getCameraFileServer must have stored
        // fileServer first. With fileServer F, cuid C and eventId E, the result is F/C/E/0.jpg.
        return super.camera.fileServer + "/" + super.camera.cuid + "/" + eventId + "/0.jpg";
    }

    public String[] getAlarmEventVideoURLs(String eventId) {
        // Returns two URLs for sub-paths 0 and 1 of the event, in that order: F/C/E/0/video.mp4
        // and F/C/E/1/video.mp4.
        return new String[]{
                super.camera.fileServer + "/" + super.camera.cuid + "/" + eventId + "/0/video.mp4",
                super.camera.fileServer + "/" + super.camera.cuid + "/" + eventId + "/1/video.mp4"
        };
    }

    public void getAVCLiveURL(final RequestCallback callback) { // callback.onRequestSucceeded() returns a valid URL String while callback.onRequestFailed() returns a message String.
        // Follows the same decision flow as getMJPGLiveURL but ends in the AVC attempt methods.
        getConnectionMode(new RequestCallback() {
            @Override
            public void onRequestSucceeded(Object object) {
                if (!((String) object).equals("wan")) {
                    final long timestamp = Long.parseLong((String) object);
                    // The client id cache is shared with the MJPG path, so credentials fetched for
                    // either stream let the other skip getCameraDirect.
                    if (cached_clientId == null)
                        getCameraDirect(new RequestCallback() {
                            @Override
                            public void onRequestSucceeded(Object object) {
                                attemptDirectAVC(timestamp, callback);
                            }

                            @Override
                            public void onRequestFailed(int errorCode, String message) {
                                attemptAirportAVC(callback);
                            }
                        });
                    else
                        attemptDirectAVC(timestamp, callback);
                } else
                    attemptAirportAVC(callback);
            }

            @Override
            public void onRequestFailed(int errorCode, String message) {
                // As with MJPG, a failed connection-mode lookup goes straight to the airport path
                // instead of reporting the error.
                attemptAirportAVC(callback);
            }
        });
    }

    private void attemptDirectAVC(long timestamp, final RequestCallback callback) {
        // Uses its own expiry field, so an unexpired MJPG URL does not keep an AVC URL alive, nor
        // the reverse.
        if (timestamp < exp_avc_timestamp)
            callback.onRequestSucceeded(cached_avc_url);
        else {
            // Uses the same offset as the MJPG path: a timestamp of 1,000 sets an expiry of
            // 7,201,000.
            exp_avc_timestamp = timestamp + 7200_000;
            if (cached_clientId == null || cached_key == null)
                callback.onRequestFailed(-1, "No cached client ID and key, please request \"direct\" first.");
            else {
                String ts = String.valueOf(exp_avc_timestamp);
                String accessToken = base64sha1(cached_clientId + cached_key + ts);
                // Unlike the MJPG URL, this rtsp URL names no port and ends at avmuxstream. Its
                // query parameters are signed the same way.
                String avcurl = "rtsp://" + super.camera.privateIP + "/v2/video/avmuxstream?hv=" + accessToken + "&ts=" + ts + "&cid=" + cached_clientId;
                if (accessToken != null) {
                    cached_avc_url = avcurl;
                    callback.onRequestSucceeded(avcurl);
                } else
                    callback.onRequestFailed(-1, "Cannot obtain parameters for AVC stream.");
            }
        }
    }

    private void attemptAirportAVC(final RequestCallback callback) { // callback.onRequestSucceeded() returns a valid URL String while callback.onRequestFailed() returns a message String.
        getCameraAirport("avc", new RequestCallback() {
            @Override
            public void onRequestSucceeded(Object object) {
                final JSONObject temp = (JSONObject) object;
                // The AVC airport reply gives its base under streamer instead of targetUri.
                final String targetUri = temp.optString("streamer");
                final String clientId = temp.optString("clientId");
                final String key = temp.optString("key");
                // The ticket fetch matches the MJPG airport path, with the same arguments and the
                // same -1 code on failure.
                new HttpRequestAgent(temp.optString("ticketUri"), true).commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {
                    @Override
                    public void onOK(JSONObject object) {
                        String ticket = object.optString("ticket");
                        String hv = base64sha1(clientId + key + ticket);
                        // The path places the cuid after "avc:" instead of in a cuid parameter,
                        // giving <streamer>/v2/video/avc:C?hv=T&cid=I&ts=S.
                        String avcurl = targetUri + "/v2/video/avc:" + BindedCamera.this.camera.cuid + "?hv=" + hv + "&cid=" + clientId + "&ts=" + ticket;
                        if (hv != null)
                            callback.onRequestSucceeded(avcurl.replace("rtmp", "rtsp"));
                        else
                            callback.onRequestFailed(-1, "Error while getting ticket.");
                    }

                    @Override
                    public void onFailed(String reason) {
                        callback.onRequestFailed(-1, reason);
                    }
                });
            }

            @Override
            public void onRequestFailed(int errorCode, String message) {
                callback.onRequestFailed(errorCode, message);
            }
        });
    }
}
