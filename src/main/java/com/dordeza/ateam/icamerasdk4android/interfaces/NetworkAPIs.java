package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Callback-based network queries: ping, plus interfaces, IP setting, DNS, IP and statistics. Every
 * method here, including the setter, takes only a RequestCallback.
 */
public interface NetworkAPIs {

	public void ping(RequestCallback callback);	
	public void getNetworkManagementInterfaces(RequestCallback callback);	
	public void setNetworkManagementIPSetting(RequestCallback callback);	
	public void getNetworkManagementIPSetting(RequestCallback callback);	
	public void getNetworkManagementDNS(RequestCallback callback);	
	public void getNetworkManagementIP(RequestCallback callback);	
	public void getNetworkManagementStatistics(RequestCallback callback);
}
