/*
 * Immutable record of one Wi-Fi scan entry: SSID, BSSID, signal level, capability string and a
 * frequency label.
 */
package net.jaldanix.CloudDevice2;

public class Item_WiFi
{
	public static final String	TAG				= "Item_WiFi";
	
	private String	strSSID					= "";	
	private String	strBSSID				= "";
	private int		nLevel					= 0;
	private String	strCapabilities			= "";
	/**
	 * The constructor always replaces the "2.4G" default, so getFreq() returns exactly what the
	 * caller passed, null included.
	 */
	private String	strFreq					= "2.4G";
	
	public Item_WiFi(String _strSSID, String _strBSSID, int _level, String _capabilities, String _strFreq)
	{
		strSSID = _strSSID;
		strBSSID = _strBSSID;
		nLevel = _level;
		strCapabilities = _capabilities;
		strFreq = _strFreq;
	}

	public String getSSID()
	{
		return strSSID;
	}
	
	public String getBSSID()
	{
		return strBSSID;
	}
	
	public int getLevel()
	{
		return nLevel;
	}
	
	public String getCapabilities()
	{
		return strCapabilities;
	}
	
	public String getFreq()
	{
	    return strFreq;
	}
}
