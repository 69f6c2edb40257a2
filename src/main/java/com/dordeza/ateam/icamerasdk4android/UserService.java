package com.dordeza.ateam.icamerasdk4android;

import android.os.Handler;
import android.util.SparseArray;

import com.dordeza.ateam.icamerasdk4android.delegate.ServiceDelegate;
import com.dordeza.ateam.icamerasdk4android.delegate.UserServiceObserver;
import com.dordeza.ateam.icamerasdk4android.interfaces.OnNewCameraChangedListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.OnServiceUpdatedListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.interfaces.ResponseDelivery;
import com.dordeza.ateam.icamerasdk4android.network.NetworkManager;
import com.dordeza.ateam.icamerasdk4android.utils.APIs;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects one user to the cloud over a WebSocket delegate and keeps CameraManager in step with
 * the groups, bound cameras and new cameras reported there. Requests are matched to replies
 * through midTable, keyed by the message id that packAPIMessage returns.
 */
public class UserService {
    private String TAG = "SDK-USERSERVICE";

    private Configuration.User user;
    private CameraManager cm;
    private ServiceDelegate delegate;
    private OnServiceUpdatedListener onServiceUpdatedListener;
    private OnNewCameraChangedListener onNewCameraChangedListener;
    private SparseArray<ResponseDelivery> midTable;
    private boolean isConnected;
    private boolean isReady;

    public UserService(CameraManager cm, Configuration.User userConfig) {
        this.cm = cm;
        this.user = userConfig;
        this.midTable = new SparseArray<ResponseDelivery>();
        this.isConnected = false;
        this.isReady = false;
    }

    /**
     * onServiceUpdatedListener must be set before this call, because onServiceReady is signalled
     * before the delegate even exists. The same delegate is later handed to every camera object,
     * so all of their messages share this connection.
     */
    public void init() {
        /* UserService can be setup without delay */
        onServiceUpdatedListener.onServiceReady();

        // Initialize the delegate, and register onCommand and onEvent callbacks
        delegate = (ServiceDelegate) NetworkManager.createWebSocketMessageDelegate(user.cloud.host + user.cloud.userAgentUri, user.cloud.subprotocols, user.cloud.accessToken, null);
        delegate.registerUserServiceObserver(new UserServiceObserver() {
            @Override
            public void onCommand(int tid, JSONObject payload) {
                Logger.ilog(TAG, "onCommand: " + payload.toString());
                // Replies with an unknown tid are ignored. Each entry is removed after one
                // delivery, so a callback runs at most once per request.
                if(midTable.get(tid) != null) {
                    // A reply without "success" counts as a failure. The code and description are
                    // then read from its "error" object.
                    if(payload.optBoolean("success")) {
                        midTable.get(tid).onDelivered(payload.optJSONObject("data"));
                    } else
                        midTable.get(tid).onFailed(payload.optJSONObject("error").optInt("errorCode"), payload.optJSONObject("error").optString("description"));

                    midTable.remove(tid);
                }
            }

            /*
                Possible events happening in UserService
                    1. a bind camera sent notification, indicates the new camera bind successfully to the client
                    2. a unbind camera sent notification, indicates the camera unbind from the client
                    3. a camera sent newcam notification, indicates a non-bind camera has connected to the cloud (i.e. available camera)
                    4. a camera sent newcamleft notification, indicates a non-bind camera has disconnected from the cloud
                    5. a camera starts the upgrading process
                    6. a camera starts the unbinding process
             */
            @Override
            public void onEvent(JSONObject msg) {
                // optString turns a missing subtype into an empty string, so the switch always has
                // a value to test. Subtypes that match no case are dropped without notice.
                String subtype = msg.optString("subtype");
                JSONObject payload = null;
                String serialno;

                try {
                    // The payload arrives as a JSON string inside msg and is parsed separately. A
                    // parse error is only logged.
                    payload = msg.has("payload") ? new JSONObject(msg.optString("payload")) : null;
                } catch (Exception e) {
                    Logger.ilog(TAG, "onEvent: " + e.toString());
                }

                switch(subtype) {
                    case "newcamerabinding":
                        // occurs when (1) non-bind camera finishes the "binding" process
                        //             (2) non-bind camera requests "resolve" to find itself in cloud database, and "resolve" finds itself in database
                        serialno = payload.optString("ac");
                        onNewCameraChangedListener.onNewCameraBinding(serialno);
                        break;

                    case "newcam":
                        // sent into UserAgent when a non-bind camera is online and its information has been inserted into device table
                        Configuration.Camera config = new Configuration.Camera();
                        config.serialno = payload.optString("ac");

                        JSONObject status = payload.optJSONObject("status");
                        config.privateIP = status.optString("privateIP");
                        config.publicIP = status.optString("publicIP");
                        config.timezone = status.optString("timeZone");

                        NewCamera ncam = new NewCamera(config);
                        ncam.setMessageDelegate(delegate); // give the newly created NewCamera object a delegate to handle message delivery

                        // The camera is added to CameraManager before the listener hears of it, so
                        // the listener can already look it up by serial number.
                        cm.appendNewCamera(ncam); // add this instance of camera into CameraManager
                        onNewCameraChangedListener.onNewCameraJoined(config.serialno);
                        break;

                    case "newcamleft":
                        // sent into UserAgent when a non-bind camera goes offline
                        String newlyNonbindserialno = payload.optString("ac");
                        cm.removeNewCamera(newlyNonbindserialno);
                        onNewCameraChangedListener.onNewCameraLeft(newlyNonbindserialno);
                        break;

                    case "bind":
                        serialno = payload.optString("ac");
                        String cuid = payload.optString("cuid");
                        long groupId = payload.optLong("groupId");

                        // A bound camera is appended and placed in its group before the listener
                        // is told. Ordering matters here, just as it does in updateCameraManager.
                        BindedCamera bcam = new BindedCamera(cuid, groupId);
                        bcam.setMessageDelegate(delegate);

                        cm.appendBindedCamera(bcam);
                        cm.addBindedCameraIntoGroup(bcam, groupId);
                        onNewCameraChangedListener.onNewCameraBinded(serialno, cuid);
                        break;

                    // Only CameraManager is updated here; no listener callback is made for this
                    // event.
                    case "unbinded":
                        // sent into UserAgent when this live room successfully unbound a camera from itself
                        cm.removeBindedCamera(payload.optString("cuid"));
                        break;

                    // Both of these events are accepted but take no action.
                    case "upgrading":
                        // sent into UserAgent when a camera upgrading process started
                        break;

                    case "unbinding":
                        // sent into UserAgent when a camera unbinding process started
                        break;
                }
            }

            @Override
            public void onError(JSONObject payload) {
                onServiceUpdatedListener.onServiceError(null);
            }

            @Override
            public void onNetworkConnected(int code) {
                // Each (re)connection reloads groups and cameras from the cloud. isReady stays as
                // it was until that reload completes.
                updateCameraManager();
            }

            @Override
            public void onNetworkDisconnected(int code) {
                isReady = false;
                // The listener receives true only when the close code is 0.
                onServiceUpdatedListener.onServiceDisconnected(code == 0);
            }
        });
    }

    public void setOnServiceUpdatedListener(OnServiceUpdatedListener listener) {
        onServiceUpdatedListener = listener;
    }

    public void setOnNewCameraChangedListener(OnNewCameraChangedListener listener) {
        onNewCameraChangedListener = listener;
    }

    /**
     * Groups are loaded before cameras because each camera is attached to a group by groupId, and
     * that group has to exist in CameraManager first. isReady becomes true and onServiceConnected
     * fires only when both steps succeed. Any failure reports onServiceError and leaves isReady
     * false.
     */
    public void updateCameraManager() {
        // get all groups from Cloud and store inside CameraManager
        getGroups(new RequestCallback() {
            @Override
            public void onRequestSucceeded(Object data) {
                // get all cameras from Cloud and store inside CameraManager
                getCameras(new RequestCallback() {
                    @Override
                    public void onRequestSucceeded(Object data) {
                        // establish linkage between BindedCamera object and CameraGroup object by giving the same groupId
                        try {
                            JSONArray cameras = ((JSONObject)data).optJSONArray("cameras");
                            for(int i = 0; i < cameras.length(); i++) {
                                String cuid = cameras.getJSONObject(i).optString("cuid");
                                long groupId = cameras.getJSONObject(i).optLong("groupId");

                                // getCameras has already appended a BindedCamera for every cuid
                                // before this callback runs. This loop only links those objects to
                                // their groups.
                                BindedCamera bcam = cm.getBindedCameraByCUID(cuid);
                                cm.addBindedCameraIntoGroup(bcam, groupId);
                                Logger.dlog(TAG, "updateCameraManager: put " + cuid + " into group " + cm.getCameraGroupName(groupId));
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            onServiceUpdatedListener.onServiceError("Failed to update CameraManager (getCameras).");
                            return;
                        }

                        isReady = true;
                        onServiceUpdatedListener.onServiceConnected();
                    }

                    @Override
                    public void onRequestFailed(int errorCode, String reason) {
                        onServiceUpdatedListener.onServiceError("Failed to update CameraManager (getCameras).");
                    }
                });
            }

            @Override
            public void onRequestFailed(int errorCode, String reason) {
                onServiceUpdatedListener.onServiceError("Failed to update CameraManager (getGroups).");
            }
        });
    }

    public void reinitialize(long delay) {
        Logger.dlog(TAG, "Reinitialize attempt...");

        // Clearing first drops every pending entry in midTable, so callbacks of requests still in
        // flight are never called. CameraManager is also emptied before the new connection reloads
        // it.
        finalize();
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, usually the main thread. init() then runs on that thread after delay
        // milliseconds.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                init();
            }
        }, delay);
    }

    @Override
    public void finalize() {
        // This overrides Object.finalize, so the garbage collector may also run it, long after a
        // newer UserService has connected. It empties CameraManager and pending requests, then
        // finalizes this service's own message delegate only.
        isReady = false;
        cm.clearAllCameras(); // clear all data of cameras in CameraManager
        midTable.clear();

        NetworkManager.finalizeMessageDelegate(user.cloud.accessToken);
    }

    public Configuration.User getUserConfiguration() {
        return user;
    }

    /**
     * Get all groups of current param 'username'
     * @param callback when request is delivered, or there is an error in request
     */
    public void getGroups(final RequestCallback callback) {
        // pack "getGroup" into message format
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_GROUPS, true, null);

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // update groups of current CameraManager instance
                try {
                    JSONArray groups = data.optJSONArray("groups");
                    for(int i = 0; i < groups.length(); i++)
                        cm.createCameraGroup(groups.getJSONObject(i).getLong("groupId"), groups.getJSONObject(i).getString("groupName"));

                    // deliver valid response to callback
                    callback.onRequestSucceeded(data);
                } catch(Exception e) {
                    Logger.dlog(TAG, "getGroups: " + e.toString());
                    e.printStackTrace();
                    callback.onRequestFailed(-1, "Exception in getGroup");
                }
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * Add one more group into this param 'username'
     * @param groupName the custom group name to insert into the database
     * @param callback when request is delivered, or there is an error in request
     */
    public void addGroup(final String groupName, final RequestCallback callback) {
        // pack "addGroup" into message format
        JSONObject param = Configuration.JSONWrapper(new String[]{"groupName"}, groupName);
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_GROUPS, false, param, "POST");

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // create the new group in cm
                try {
                    // The reply carries the new group as a single object under "groups". If an
                    // exception occurs here, it is logged and the callback is told of the failure.
                    JSONObject group = data.optJSONObject("groups");
                    cm.createCameraGroup(group.optLong("groupId"), group.optString("groupName"));
                    callback.onRequestSucceeded(data);
                } catch(Exception e) {
                    Logger.dlog(TAG, "addGroup: " + e.toString());
                    e.printStackTrace();
                    callback.onRequestFailed(-1, "Exception in addGroup");
                }
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * Rename one camera group and change the group name inside cm
     * @param groupName the target name of the group
     * @param groupId the groupId to search for in the database
     * @param callback when request is delivered, or there is an error in request
     */
    public void renameGroup(final long groupId, final String groupName, final RequestCallback callback) {
        // pack "renameGroup" into message format
        final JSONObject param = Configuration.JSONWrapper(new String[]{"groupId", "groupName"}, groupId, groupName);
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_GROUPS + "/" + groupId, false, param, "POST");

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // update the group name of cm
                cm.renameCameraGroup(groupId, data.optJSONObject("groups").optString("groupName"));

                // deliver valid response to callback
                callback.onRequestSucceeded(data);
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * Delete a camera group from the database, and remove corresponding data from CameraManager
     * @param groupId the groupId to search for in the database
     * @param callback when request is delivered, or there is an error in request
     */
    public void deleteGroup(final long groupId, final RequestCallback callback) {
        // pack "deleteGroup" into message format
        final JSONObject param = Configuration.JSONWrapper(new String []{"method"}, "delete");
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_GROUPS + "/" + groupId, false, param, "DELETE");

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // remove the camera group of cm
                cm.removeCameraGroup(groupId);

                // deliver valid response to callback
                callback.onRequestSucceeded(data);
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * Retrieve all registered non-bind cameras from the database, and store information in cm
     * @param callback when request is delivered, or there is an error in request
     */
    public void getNewCameras(final RequestCallback callback) {
        // pack "getNewCamera" into message format
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_NEWCAMERAS, true, null);

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // create NewCamera instance and store inside cm of current param 'username'
                try {
                    JSONArray newcameras = data.optJSONArray("newCameras");
                    for(int i = 0; i < newcameras.length(); i++) {
                        Configuration.Camera config = new Configuration.Camera();
                        // Status fields that are absent become empty strings through optString. A
                        // camera with no "status" object at all ends up in the catch block, and
                        // onRequestFailed(-1, ...) is called. Cameras appended earlier in the loop
                        // remain in CameraManager.
                        config.serialno = newcameras.getJSONObject(i).optString("ac");

                        JSONObject status = newcameras.getJSONObject(i).optJSONObject("status");
                        config.publicIP = status.optString("publicIP");
                        config.privateIP = status.optString("privateIP");
                        config.registerId = status.optString("registerId");
                        config.key = status.optString("key");
                        config.timezone = status.optString("timeZone");

                        NewCamera ncam = new NewCamera(config); // create NewCamera object with Configuration.Camera object as constructor parameter
                        ncam.setMessageDelegate(delegate); // give the newly created NewCamera object a delegate to handle message delivery
                        cm.appendNewCamera(ncam); // update data of CameraManager
                    }

                    // deliver valid response to callback
                    callback.onRequestSucceeded(data);
                } catch(Exception e) {
                    Logger.dlog(TAG, "getNewCameras: " + e.toString());
                    e.printStackTrace();
                    callback.onRequestFailed(-1, "Exception in getNewCameras");
                }
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * Change serialno status to be bind camera in the database
     * @param camName the custom name the user choose to give the camera
     * @param groupId the groupId the user choose to put this new bind camera
     * @param timezone the timeZone data to set for this camera
     * @param callback when request is delivered, or there is an error in request
     */
    public void bindNewCamera(String serialno, String camName, long groupId, String timezone, final RequestCallback callback) {
        // pack "bindNewCamera" into message format
        JSONObject param = Configuration.JSONWrapper(new String[]{"nickname", "groupId", "timeZone"}, camName, groupId, timezone);
        // The serial number goes into the path unescaped, and groupId travels both in the body
        // and, once bound, in the "bind" event.
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_NEWCAMERAS + "/" + serialno + "/binding", false, param);

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // do not change CameraManager data here; the "bind" event received in onEvent
                // appends the BindedCamera into CameraManager

                // deliver valid response to callback
                callback.onRequestSucceeded(data);
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * Retrieve all cameras under this param 'username' (they must have been binded), and update CameraManager with this data
     * @param callback when request is delivered, or there is an error in request
     */
    public void getCameras(final RequestCallback callback) {
        // pack "getCamera" into message format
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_CAMERAS, true, null);

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // create BindedCamera instance and store inside cm of current param 'username'
                try {
                    // Only BindedCamera objects are created here, each with its groupId. Putting
                    // them into groups happens in updateCameraManager or on a "bind" event.
                    JSONArray cameras = data.optJSONArray("cameras");
                    for(int i = 0; i < cameras.length(); i++) {
                        BindedCamera bcam = new BindedCamera(cameras.getJSONObject(i).optString("cuid"), cameras.getJSONObject(i).optLong("groupId"));
                        bcam.setMessageDelegate(delegate); // give the newly created BindedCamera object a delegate to handle message delivery
                        cm.appendBindedCamera(bcam);
                    }

                    // deliver valid response to callback
                    callback.onRequestSucceeded(data);
                } catch(Exception e) {
                    Logger.dlog(TAG, "getCameras: " + e.toString());
                    e.printStackTrace();
                    callback.onRequestFailed(-1, "Exception in getCameras");
                }
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * Post one upgrading request to camera with given cuid, with the designated filename
     * @param cuid cuid of the camera to perform the upgrading request
     * @param filename unique filename on file server to download for upgrading purpose
     * @param callback when request is delivered, or there is an error in request
     */
    public void upgradeCamera(String cuid, String filename, final RequestCallback callback) {
        // pack "upgradeCamera" into message format
        final JSONObject param = Configuration.JSONWrapper(new String[]{"filename"}, filename);
        // The reply is passed straight to the callback. Upgrade progress shows up later as an
        // "upgrading" event, which this class ignores.
        int mid = delegate.packAPIMessage(true, null, APIs.CLOUD_CAMERAS + "/" + cuid + "/upgrade", false, param);

        // map mid with Request object; the Request object can later be retrieved with mid in callbacks
        midTable.put(mid, new ResponseDelivery() {
            @Override
            public void onDelivered(JSONObject data) {
                // deliver valid response to callback
                callback.onRequestSucceeded(data);
            }

            @Override
            public void onFailed(int errorCode, String reason) {
                // deliver error message to callback
                callback.onRequestFailed(errorCode, reason);
            }
        });
    }

    /**
     * This is true only from a completed updateCameraManager until the next disconnect or
     * finalize.
     */
    public boolean isInitReady() {
        return isReady;
    }

    public String getServiceAccessToken() {
        return user.cloud.accessToken;
    }

    public String getServiceHostUrl() {
        return user.cloud.host;
    }
}
