/*
 * Keeps three registries in memory: new cameras keyed by serial number, binded cameras keyed by
 * cuid, and camera groups keyed by group id, each holding its own cuid map of binded cameras. A
 * binded camera is expected in both the binded map and one group, and the remove methods update
 * both. Group 0 serves as the default group: cameras whose group is missing are placed in it, and
 * cameras of a removed group are moved into it. Lists are returned as fresh ArrayLists that hold
 * the live objects.
 */
package com.dordeza.ateam.icamerasdk4android;

import android.util.LongSparseArray;

import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Management class for newly discovered and binded cameras, handles CRUD camera groups and cameras.
 * */
public class CameraManager {
    private String TAG = "SDK-CAMERAMANAGER";
    /**
     * Keyed by serialno; appending another camera with the same serialno replaces the earlier one.
     */
    private Map<String, NewCamera> newCameras = new HashMap<>();
    /**
     * Keyed by cuid; each camera here is also meant to sit in the cams map of one group.
     */
    private Map<String, BindedCamera> bindedCameras = new HashMap<>();
    /**
     * addBindedCameraIntoGroup and removeCameraGroup read group 0 without a null check, so group 0
     * must be created through createCameraGroup before cameras are grouped.
     */
    private LongSparseArray<CameraGroup> camGroups = new LongSparseArray<>();

    /**
     * Returns a new list on each call, so callers may change the list without touching the
     * registry; the cameras in it are the live objects.
     */
    public ArrayList<NewCamera> getAllNewCameras() {
        return new ArrayList<>(newCameras.values());
    }

    public NewCamera getNewCameraBySerialNo(String serialNo) {
        return newCameras.get(serialNo);
    }

    public void appendNewCamera(NewCamera newCam) {
        newCameras.put(newCam.getCameraConfiguraion().serialno, newCam);
    }

    public void removeNewCamera(String serialNo) {
        if(newCameras.remove(serialNo) == null) {
            Logger.dlog(TAG, "removeNewCamera: no NewCamera with serialno " + serialNo);
        }
    }

    public void removeAllNewCameras() {
        newCameras.clear();
    }

    public ArrayList<BindedCamera> getAllBindedCameras() {
        return new ArrayList<>(bindedCameras.values());
    }

    public BindedCamera getBindedCameraByCUID(String cuid) {
        return bindedCameras.get(cuid);
    }

    /**
     * Only registers the camera by cuid; placing it in a group takes a separate
     * addBindedCameraIntoGroup call.
     */
    public void appendBindedCamera(BindedCamera binCam) {
        bindedCameras.put(binCam.getCameraConfiguraion().cuid, binCam);
    }

    public void removeBindedCamera(String cuid) {
        //First remove binded cam from its camera group.
        BindedCamera bindedCam = getBindedCameraByCUID(cuid);
        // The group is found from the camera's stored groupId, so this lookup must run while the
        // camera is still in the map.
        if(bindedCam != null)
            removeBindedCameraFromGroup(cuid, bindedCam.getCameraConfiguraion().groupId);
        //Then remove binded cam from binded cam list.
        if(bindedCameras.remove(cuid) == null) {
            Logger.dlog(TAG, "removeBindedCamera: no BindedCamera with cuid " + cuid);
        }
    }

    /**
     * Groups, including group 0, are kept and only emptied; clearAllCameras drops the groups as
     * well.
     */
    public void removeAllBindedCameras() {
        bindedCameras.clear();
        for(int i = 0; i < camGroups.size(); i++)
            camGroups.valueAt(i).cams.clear();
    }

    /**
     * After this call the default group 0 is gone and must be created again before cameras are
     * added to groups.
     */
    public void clearAllCameras() {
        newCameras.clear();
        bindedCameras.clear();
        camGroups.clear();
    }

    public ArrayList<BindedCamera> getBindedCamerasFromGroup(long groupId) {
        CameraGroup cg = camGroups.get(groupId);
        return cg != null ? new ArrayList<>(cg.cams.values()) : new ArrayList<BindedCamera>();
    }

    /**
     * Replaces any existing group with the same id, and the cameras it held are dropped from
     * grouping.
     */
    public void createCameraGroup(long groupId, String groupName) {
        camGroups.put(groupId, new CameraGroup(groupId, groupName));
    }

    public void renameCameraGroup(long groupId, String groupName) {
        CameraGroup cg = camGroups.get(groupId);
        if(cg != null) {
            cg.groupName = groupName;
        } else {
            Logger.dlog(TAG, "renameCameraGroup: no CameraGroup with groupId " + groupId);
        }
    }

    /**
     * Each camera of the removed group has its configuration reset to groupId 0 and is moved into
     * group 0 before the group itself is dropped.
     */
    public void removeCameraGroup(long groupId) {
        if(camGroups.get(groupId) != null) {
            for(BindedCamera bindedCam : camGroups.get(groupId).cams.values()) {
                bindedCam.getCameraConfiguraion().groupId = 0;
                addBindedCameraIntoGroup(bindedCam, 0);
            }
            camGroups.remove(groupId);
        } else {
            Logger.dlog(TAG, "removeCameraGroup: no CameraGroup with groupId " + groupId);
        }
    }

    public void addBindedCameraIntoGroup(BindedCamera bindedCam, long groupId) {
        CameraGroup cg = camGroups.get(groupId);
        if(cg != null) {
            cg.cams.put(bindedCam.getCameraConfiguraion().cuid, bindedCam);
        } else {
            //If camera group doesn't exist, add it into default camera group.
            camGroups.get(0).cams.put(bindedCam.getCameraConfiguraion().cuid, bindedCam);
        }
    }

    public void removeBindedCameraFromGroup(String cuid, long groupId) {
        //A camera whose group doesn't exist was added into the default camera group.
        CameraGroup cg = camGroups.get(groupId, camGroups.get(0));
        if(cg == null || cg.cams.remove(cuid) == null) {
            Logger.dlog(TAG, "removeBindedCameraFromGroup: no such cuid in group " + groupId);
        }
    }

    public String getCameraGroupName(long groupId) {
        CameraGroup cg = camGroups.get(groupId);
        return cg != null ? cg.groupName : null;
    }

    /**
     * The list is new, but the CameraGroup objects in it are the live ones, so editing their cams
     * or groupName changes this manager's state.
     */
    public ArrayList<CameraGroup> getAllCameraGroupInfo() {
        ArrayList<CameraGroup> clone = new ArrayList<>();
        for(int i = 0; i < camGroups.size(); i++) {
            clone.add(camGroups.valueAt(i));
        }
        return clone;
    }

    /**
     * This is an inner, non-static class, so each group keeps a reference to the manager that
     * created it.
     */
    public class CameraGroup {
        public long groupId;
        public String groupName;
        public Map<String, BindedCamera> cams; //Key is cuid, value is BindedCamera object.

        public CameraGroup(long groupId, String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.cams = new HashMap<>();
        }
    }
}
