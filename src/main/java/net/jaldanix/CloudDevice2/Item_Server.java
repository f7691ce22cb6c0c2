/*
 * Describes one device found on the network, in one of two shapes chosen by the constructor: a
 * Wi-Fi access point from a scan, or a bridge described by MAC, model, attribute and version. The
 * type code set by the constructor has no setter. Every other field starts at an empty or false
 * default and is filled in by setters as more information arrives, such as the found flags, IP and
 * port, and the id, device and status values grouped under QP and Hermes.
 */
package net.jaldanix.CloudDevice2;

public class Item_Server
{
	public static final String	TAG						= "Item_Server";
	/**
	 * Server type codes returned by getServerType(); NA is only the field default, since each
	 * constructor sets either WIFI_AP or HERMIOT_BRIDGE.
	 */
	public static final int		TYPE_SERVER_NA			= -1;
	public static final int		TYPE_SERVER_WIFI_AP		= 0;
	public static final int		TYPE_SERVER_HERMIOT_BRIDGE	= 3;
	
	private int			nServerType						= TYPE_SERVER_NA;
	
	/**
	 * One flag for each way the entry can be found; only the Wi-Fi constructor sets one of them
	 * (bFound_WiFiAP) to true, and the others wait for their setters.
	 */
	private boolean		bFound_WiFiAP					= false;
	private boolean		bFound_UDP						= false;
	private boolean		bFound_HDDS						= false;
	
	private String		strIP							= "";
	private String		strPort							= "";
	private String		strMAC							= "";
	private String		strName							= "";
	private String		strModel						= "";
	private String		strAttribute					= "";
	private String		strVersion						= "";
	
	private boolean		bSelected						= false;
	
	private boolean		bQP								= false;
	private String		strQPId							= "";
	private String		strQPDevice_SIDD				= "";
	private String		strQPDevice_AFSS				= "";
	private String		strQPDevice_eMC					= "";
	private String		strQPDevice_MIOSS				= "";
	
	private boolean		bHermesDDS						= false;
	private String		strHermesId						= "";
	private String		strHermesDevice_SIDD			= "";
	private String		strHermesDevice_AFSS			= "";
	private String		strHermesDevice_eMC				= "";
	private String		strHermesDevice_MIOSS			= "";

	/**
	 * Both start at 0 and change only through setHermesStatus() and setBuild().
	 */
	private int			nHermesStatus					= 0;
	private int			nBuild							= 0;

	/**
	 * Scan values filled by the Wi-Fi constructor; with the bridge constructor they stay "" and 0.
	 */
	private String		strSSID							= "";	
	private String		strBSSID						= "";
	private int			nLevel							= 0;
	private String		strCapabilities					= "";
	private boolean		bAllowWifiConfig				= false;

	boolean				bDeviceIsPaired					= false;

	/**
	 * Builds an access-point entry from a scan result; the MAC, IP, name and the other device
	 * strings stay "" until their setters run.
	 */
	public Item_Server(String _strSSID, String _strBSSID, int _level, String _capabilities)
	{
		nServerType = TYPE_SERVER_WIFI_AP;

		bFound_WiFiAP = true;

		strSSID = _strSSID;
		strBSSID = _strBSSID;
		nLevel = _level;
		strCapabilities = _capabilities;
	}

	/**
	 * Builds a bridge entry; the four Wi-Fi scan fields keep their defaults and no found flag is
	 * set.
	 */
	public Item_Server(String _strMAC, String _strModel, String _strAttribute, String _strVersion)
	{
		nServerType = TYPE_SERVER_HERMIOT_BRIDGE;

		strMAC       = _strMAC ;
		strModel     = _strModel ;
		strAttribute = _strAttribute ;
		strVersion   = _strVersion ;
	}
	
	/**
	 * Tells which constructor built the entry, and so which group of fields holds data: the scan
	 * fields for WIFI_AP, or MAC, model, attribute and version for HERMIOT_BRIDGE.
	 */
	public int getServerType()
	{
		return nServerType;
	}

	public void setFound_WiFiAP(boolean _bFound)
	{
		bFound_WiFiAP = _bFound;
    }

    public void setFound_UDP(boolean _bFound)
    {
        bFound_UDP = _bFound;
    }

	public void setFound_HDDS(boolean _bFound)
	{
		bFound_HDDS = _bFound;
	}
	
	public boolean getFound_WiFiAP()
	{
		return bFound_WiFiAP;
	}

    public boolean getFound_UDP()
    {
        return bFound_UDP;
    }

    public boolean getFound_HDDS()
    {
        return bFound_HDDS;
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

	public boolean getAllowWifiConfig()
	{
		return bAllowWifiConfig;
	}

	public void setAllowWifiConfig(boolean bVal)
	{
		bAllowWifiConfig = bVal;
	}

	public boolean getDeviceIsPaired()
	{
		return bDeviceIsPaired;
	}

	public void setDeviceIsPaired(boolean bVal)
	{
		bDeviceIsPaired = bVal;
	}
	
	public String getIP()
	{
		return  strIP;
	}
	
	public String getPort()
	{
		return  strPort;
	}
	
	public String getMAC()
	{
		return  strMAC;
	}
	
	public String getName()
	{
		return  strName;
	}
	
	public String getModel()
	{
		return  strModel;
	}

	public String getAttribute()
	{
		return  strAttribute;
	}
	
	public String getVersion()
	{
		return  strVersion;
	}
	
	public void setIP(String _value)
	{
		strIP = _value;
	}

	public void setPort(String _value)
	{
		strPort = _value;
	}
	
	public void setMAC(String _value)
	{
		strMAC = _value;
	}
	
	public void setName(String _value)
	{
		strName = _value;
	}
	
	public void setSelected(boolean _value)
	{
		bSelected = _value;
	}
	
	public boolean getSelected()
	{
		return bSelected;
	}

	public boolean getQP()
	{
		return bQP;
	}
	
	public String getQPId()
	{
		return strQPId;
	}
	
	public String getQPDevice_AFSS()
	{
		return strQPDevice_AFSS;
	}
	
	public String getQPDevice_eMC()
	{
		return strQPDevice_eMC;
	}
	
	public String getQPDevice_MIOSS()
	{
		return strQPDevice_MIOSS;
	}
	
	public void setQPId(String _value)
	{
		strQPId = _value;
	}
	
	public void setQPDevice_AFSS(String _value)
	{
		strQPDevice_AFSS = _value;
	}
	
	public void setQPDevice_eMC(String _value)
	{
		strQPDevice_eMC = _value;
	}
	
	public void setQPDevice_MIOSS(String _value)
	{
		strQPDevice_MIOSS = _value;
	}
	
	public boolean getHermesDDS()
	{
		return bHermesDDS;
	}
	
	public String getHermesId()
	{
		return strHermesId;
	}
	
	public String getHermesDevice_AFSS()
	{
		return strHermesDevice_AFSS;
	}

	public String getHermesDevice_eMC()
	{
		return strHermesDevice_eMC;
	}

	public String getHermesDevice_MIOSS()
	{
		return strHermesDevice_MIOSS;
	}

	public int getHermesStatus()
	{
		return nHermesStatus;
	}

	public void setHermesId(String _value)
	{
		strHermesId = _value;
	}

	public void setHermesStatus(int _value)
	{
		nHermesStatus = _value;
	}

	public void setHermesDevice_AFSS(String _value)
	{
		strHermesDevice_AFSS = _value;
	}

	public void setHermesDevice_eMC(String _value)
	{
		strHermesDevice_eMC = _value;
	}

	public void setHermesDevice_MIOSS(String _value)
	{
		strHermesDevice_MIOSS = _value;
	}

	public void setBuild(int _value)
	{
		nBuild = _value;
	}
	
	public int getBuild()
	{
		return nBuild;
	}	
}
