package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Callback-based controls for the LED, IR LED, speaker, microphone and pan-tilt. Each result
 * arrives through RequestCallback's failure or success method.
 */
public interface IOAPIs {

	public void getLEDStatus(RequestCallback callback);
	public void enableLED(boolean enabled, RequestCallback callback);
	public void getIRLEDStatus(RequestCallback callback);
	/**
	 * Unlike enableLED, this call also passes a mode string along with the flag.
	 */
	public void enableIRLED(boolean enabled, String mode,RequestCallback callback);
	public void getAudioSpeakerVolume(RequestCallback callback);
	public void setAudioSpeakerVolume(int volume,RequestCallback callback);
	public void getAudioSpeakerFiles(RequestCallback callback);
	public void playAudioSpeaker(String id, RequestCallback callback);
	public void enableAudioMic(boolean enabled, RequestCallback callback);
	public void enableAudioSpeaker(boolean enabled,RequestCallback callback);
	public void getPTSupportStatus(RequestCallback callback);
	/**
	 * Pan and tilt are given together as ints in one call; stopPT takes only the callback.
	 */
	public void setPTRotate(int pan,int tilt,RequestCallback callback);
	public void stopPT(RequestCallback callback);
}
