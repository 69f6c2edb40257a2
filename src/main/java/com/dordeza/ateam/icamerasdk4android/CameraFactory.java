/*
 * Creates the two camera kinds and logs each one: a NewCamera that wraps a configuration
 * identified by its serial number, or a BindedCamera built from a cuid and the id of its group.
 */
package com.dordeza.ateam.icamerasdk4android;

import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

/**
 * Factory design pattern used to get Camera instances with different types.
 * */
public class CameraFactory {
    private static String TAG = "SDK-CAMERAFACTORY";

    public static NewCamera createNewCamera(Configuration.Camera camConfig) {
        Logger.ilog(TAG, "createNewCamera: serialno " + camConfig.serialno);
        return new NewCamera(camConfig);
    }

    public static BindedCamera createBindedCamera(String cuid, long groupId) {
        Logger.ilog(TAG, "createBindedCamera: cuid " + cuid + " in group " + groupId);
        return new BindedCamera(cuid, groupId);
    }
}
