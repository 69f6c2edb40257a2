/*
 * Defines the request paths used by the SDK as string constants, each built by prefixing the
 * version segment VER_NUM to a path. The constants fall into groups for cloud, video processing,
 * device hardware and system, I/O, events and cloud service. Because the values are computed once
 * when the class initialises, the order of declaration matters and later changes to VER_NUM do not
 * reach the others.
 */
package com.dordeza.ateam.icamerasdk4android.utils;

public class APIs {
	/**
	 * Must stay declared above every other field; a field initialised before it would read null
	 * and yield a path such as "null/groups".
	 */
	public static String VER_NUM = "/v2";
	
	// cloud
	public static String CLOUD_GROUPS = VER_NUM + "/groups";
	/**
	 * These resolve to "/v2/group" and similar; the fields are static but not final, so any code
	 * can overwrite them at runtime.
	 */
	public static String CLOUD_GROUP = VER_NUM + "/group";
	public static String CLOUD_CAMERAS = VER_NUM + "/cameras";
	public static String CLOUD_NEWCAMERAS = VER_NUM + "/newcameras";
	
	// processing
	public static String VIDEO_COMMON_BRIGHTNESS = VER_NUM + "/video/common/brightness";
	/**
	 * Field names drop the underscores that the paths keep: VIDEO_COMMON_BACKLIGHTCOMPENSATION
	 * becomes "/v2/video/common/backlight_compensation".
	 */
	public static String VIDEO_COMMON_CONTRAST = VER_NUM + "/video/common/contrast";
	public static String VIDEO_COMMON_HUE = VER_NUM + "/video/common/hue";
	public static String VIDEO_COMMON_SATURATION = VER_NUM + "/video/common/saturation";
	public static String VIDEO_COMMON_SHARPNESS = VER_NUM + "/video/common/sharpness";
	public static String VIDEO_COMMON_GAMMA = VER_NUM + "/video/common/gamma";
	public static String VIDEO_COMMON_BACKLIGHTCOMPENSATION = VER_NUM + "/video/common/backlight_compensation";
	public static String VIDEO_COMMON_FLIP = VER_NUM + "/video/common/flip";
	public static String VIDEO_COMMON_SETTING = VER_NUM + "/video/common/setting";
	public static String VIDEO_COMMON_DEFAULTSETTING = VER_NUM + "/video/common/default_setting";
	public static String VIDEO_COMMON_CONSTRAINTS = VER_NUM + "/video/common/constraints";
	/**
	 * The avc entries share the "/v2/video/avc/" prefix, e.g. VIDEO_AVC_CLEARALLOSD is
	 * "/v2/video/avc/clear_all_osd".
	 */
	public static String VIDEO_AVC_STREAMS = VER_NUM + "/video/avc/streams";
	public static String VIDEO_AVC_AVAILABLEINTERFACES = VER_NUM + "/video/avc/available_interfaces";
	public static String VIDEO_AVC_CAPTURE = VER_NUM + "/video/avc/capture";
	public static String VIDEO_AVC_STREAM = VER_NUM + "/video/avc/stream";
	public static String VIDEO_AVC_RESOLUTION = VER_NUM + "/video/avc/resolution";
	public static String VIDEO_AVC_FPS = VER_NUM + "/video/avc/fps";
	public static String VIDEO_AVC_BITRATE = VER_NUM + "/video/avc/bitrate";
	public static String VIDEO_AVC_GOP = VER_NUM + "/video/avc/gop";
	public static String VIDEO_AVC_SETTING = VER_NUM + "/video/avc/setting";
	public static String VIDEO_AVC_DEFAULTSETTING = VER_NUM + "/video/avc/default_setting";
	public static String VIDEO_AVC_CONSTRAINTS = VER_NUM + "/video/avc/constraints";
	public static String VIDEO_AVC_CAPABILITIES = VER_NUM + "/video/avc/capabilities";
	public static String VIDEO_AVC_OSD = VER_NUM + "/video/avc/osd";
	public static String VIDEO_AVC_CLEARALLOSD = VER_NUM + "/video/avc/clear_all_osd";
	
	// hw_sys
	public static String DEVICE_HARDWARE_DEVICEINFO = VER_NUM + "/device/hardware/device_info";
	/**
	 * Hardware paths sit under "/v2/device/hardware/" and system paths under "/v2/device/system/",
	 * e.g. DEVICE_SYSTEM_FWDOWNLOAD is "/v2/device/system/fw_download".
	 */
	public static String DEVICE_HARDWARE_FWINFO = VER_NUM + "/device/hardware/fw_info";
	public static String DEVICE_HARDWARE_CAPABILITIES = VER_NUM + "/device/hardware/capabilities";
	public static String DEVICE_HARDWARE_STATUS = VER_NUM + "/device/hardware/status";
	public static String DEVICE_SYSTEM_SYSINFO = VER_NUM + "/device/system/sys_info";
	public static String DEVICE_SYSTEM_NVRAM = VER_NUM + "/device/system/nvram";
	public static String DEVICE_SYSTEM_DATETIME = VER_NUM + "/device/system/datetime";
	public static String DEVICE_SYSTEM_SETTINGS = VER_NUM + "/device/system/settings";
	public static String DEVICE_SYSTEM_FWDOWNLOAD = VER_NUM + "/device/system/fw_download";
	public static String DEVICE_SYSTEM_FWUPGRADE = VER_NUM + "/device/system/fw_upgrade";
	public static String DEVICE_SYSTEM_TIMESTAMP = VER_NUM + "/device/system/timestamp";
	public static String DEVICE_SYSTEM_PUSHINFO = VER_NUM + "/device/system/push_info";
	public static String DEVICE_SYSTEM_REBOOT = VER_NUM + "/device/system/reboot";
	public static String DEVICE_SYSTEM_COMMAND = VER_NUM + "/device/system/command";
	public static String DEVICE_SYSTEM_FACTORYRESET = VER_NUM + "/device/system/factory_reset";
	
	//io
	public static String IO_PT_SUPPORT = VER_NUM + "/io/pt/support";
	/**
	 * Here the name keeps its underscores, so IO_PT_TAG_LIST maps directly to "/v2/io/pt/tag_list"
	 * and IO_PT_NAVIGATE_TO to "/v2/io/pt/navigate_to".
	 */
	public static String IO_PT_ROTATE = VER_NUM + "/io/pt/rotate";
	public static String IO_PT_STOP = VER_NUM + "/io/pt/stop";
	public static String IO_PT_TAG_LIST = VER_NUM + "/io/pt/tag_list";
	public static String IO_PT_TAG = VER_NUM + "/io/pt/tag";
	public static String IO_PT_TAG_DELETE = VER_NUM + "/io/pt/tag_delete";
	public static String IO_PT_TAG_REPLACE = VER_NUM + "/io/pt/tag_replace";
	public static String IO_PT_TAG_LIST_CLEAR = VER_NUM + "/io/pt/tag_list_clear";
	public static String IO_PT_NAVIGATE = VER_NUM + "/io/pt/navigate";
	public static String IO_PT_NAVIGATE_TO = VER_NUM + "/io/pt/navigate_to";
	public static String IO_PT_CALIBRATE = VER_NUM + "/io/pt/calibrate";
	public static String IO_PT_RESET = VER_NUM + "/io/pt/reset";
	/**
	 * Single-segment I/O items follow the same shape: IO_ALS_LUX is "/v2/io/als/lux".
	 */
	public static String IO_LED_STATUS = VER_NUM + "/io/led/status";
	public static String IO_PIR_STATUS = VER_NUM + "/io/pir/status";
	public static String IO_ALS_LUX = VER_NUM + "/io/als/lux";
	public static String IO_IR_STATUS = VER_NUM + "/io/ir/status";
	
	// event
	public static String EVENT_AUDIO_ALARM = VER_NUM + "/event/audio/alarm";
	/**
	 * Event paths sit under "/v2/event/", e.g. EVENT_RECORD_RETENTION is
	 * "/v2/event/record/retention".
	 */
	public static String EVENT_AUDIO_RMS = VER_NUM + "/event/audio/rms";
	public static String EVENT_PIR_ALARM = VER_NUM + "/event/pir/alarm";
	public static String EVENT_PIR_TRIGGER = VER_NUM + "/event/pir/trigger";
	public static String EVENT_RECORD_DURATION = VER_NUM + "/event/record/duration";
	public static String EVENT_RECORD_RETENTION = VER_NUM + "/event/record/retention";
	
	//事件回報結束
	
	// service
	public static String SERVICE_CLOUD_CONNECTION = VER_NUM + "/service/cloud/connection";
	/**
	 * Service paths sit under "/v2/service/cloud/", e.g. SERVICE_CLOUD_WEBSOCKETINFO is
	 * "/v2/service/cloud/websocket_info".
	 */
	public static String SERVICE_CLOUD_SETTING = VER_NUM + "/service/cloud/setting";
	public static String SERVICE_CLOUD_WEBSOCKETINFO = VER_NUM + "/service/cloud/websocket_info";
	public static String SERVICE_CLOUD_UPDATEFS = VER_NUM + "/service/cloud/update_fs";
	public static String SERVICE_CLOUD_AUTH = VER_NUM + "/service/cloud/auth";
	public static String SERVICE_CLOUD_DEAUTH = VER_NUM + "/service/cloud/deauth";
	/**
	 * Like the others, this value is fixed when the class loads and does not change if VER_NUM is
	 * reassigned later.
	 */
	public static String SERVICE_CLOUD_UNBIND = VER_NUM + "/service/cloud/unbind";
	//系統印證結束  
}
