/*
 * Holds the state of one controllable entry for a list: a name, model, device number and a type
 * code, plus per-type values (on/off readings, two text values, a three-way state) and display
 * flags. The int constants give the codes that callers compare against getType(), the on/off
 * getters and getTriState(). Nothing in the class checks a stored value against those codes, so
 * any int passes through the setters unchanged. Every field is set either by the constructor or by
 * a setter, and no method derives one value from another.
 */
package net.jaldanix.CloudDevice2;

public class Item_Control
{
    /**
     * Type codes returned by getType(); NONE (-1) is only the field default, since the constructor
     * overwrites it with whatever code the caller passes.
     */
    public static final int    DEVICE_TYPE_NONE     = -1;
    public static final int    DEVICE_TYPE_DI       = 0;
    public static final int    DEVICE_TYPE_DO       = 1;
    public static final int    DEVICE_TYPE_TI       = 2;
    public static final int    DEVICE_TYPE_TO       = 3;
    public static final int    DEVICE_TYPE_SCH      = 4;

    /**
     * Three-way state values, kept apart from the on/off values; getTriState() returns
     * TRISTATE_STATUS_NONE until setTriState() is called, because the constructor never sets it.
     */
    public static final int    DEVICE_TYPE_TRISTATE = 5;
    public static final int    TRISTATE_STATUS_NONE = -1;
    public static final int    TRISTATE_STATUS_O    = 0;
    public static final int    TRISTATE_STATUS_I    = 1;
    public static final int    TRISTATE_STATUS_II   = 2;

    public static final int    DEVICE_TYPE_MORE     = 6;


    /**
     * Shared by the DI and DO values: 1 is on, 0 is off and -1 is unknown.
     */
    public static final int    DIDO_STATUS_NONE     = -1; // unknown
    public static final int    DIDO_STATUS_ON       = 1;
    public static final int    DIDO_STATUS_OFF      = 0;

    private String             TAG                  = "Item_Control";
    private String             str_Name;
    private String             str_Model            = "";
    private int                n_device_number;

    private int                nType                = DEVICE_TYPE_NONE;
    /**
     * The constructor takes no DO argument, so getDO() returns DIDO_STATUS_NONE (-1) until setDO()
     * is called.
     */
    private int                n_DO_value           = DIDO_STATUS_NONE;
    private int                n_DI_value           = DIDO_STATUS_NONE;

    private String             strTextOutput          = "";
    private String             strTextInput           = "";

    private int                nTriState_value      = TRISTATE_STATUS_NONE;

    private boolean            bScheduleOn          = false;
    private boolean            bEnabled             = true;

    /**
     * Flag defaults are schedule off, item enabled, DO disabled and no info shown; the constructor
     * leaves all of these at their defaults.
     */
    private boolean            bEnabled_DO          = false;
    private boolean            bShowInfo            = false;
    private String             strInfo              = "";

    public Item_Control(String _str_Name, String _Model, int _nType, int _device_number, int _n_DI_value,
            String _strTextInput, String _strTextOutput)
    {
        str_Name = _str_Name;
        str_Model = _Model;
        n_device_number = _device_number;
        nType = _nType;
        n_DI_value = _n_DI_value;
        strTextOutput = _strTextOutput;
        strTextInput = _strTextInput;
    }

    public String getName()
    {
        return str_Name;
    }
    
    /**
     * Returns the value it has just stored, so the call can be used directly in an assignment.
     */
    public String setName(String str)
    {
        str_Name = str;
        return str_Name;
    }

    public String getModel()
    {
        return str_Model;
    }

    public int getDeviceNo()
    {
        return n_device_number;
    }

    public int getType()
    {
        return nType;
    }

    public int getDO()
    {
        return n_DO_value;
    }
    
    public void setDO(int value)
    {
        n_DO_value = value;
    }
    
    public int getDI()
    {
        return n_DI_value;
    }
    
    public void setDI(int value)
    {
        n_DI_value = value;
    }

    public String getTI()
    {
        return strTextInput;
    }
    
    public void setTI(String value)
    {
        strTextInput = value;
    }
    
    public String getTO()
    {
        return strTextOutput;
    }
    
    public void setTO(String value)
    {
        strTextOutput = value;
    }
    
    public int getTriState()
    {
        return nTriState_value;
    }

    public void setTriState(int value)
    {
        nTriState_value = value;
    }

    public boolean getScheduleOn()
    {
        return bScheduleOn;
    }

    public void setScheduleOn(boolean value)
    {
        bScheduleOn = value;
    }

    public boolean getEnabled()
    {
        return bEnabled;
    }

    public void setEnabled(boolean value)
    {
        bEnabled = value;
    }

    public boolean getEnabled_DO()
    {
        return bEnabled_DO;
    }

    public void setEnabled_DO(boolean value)
    {
        bEnabled_DO = value;
    }

    public boolean getShowInfo()
    {
        return bShowInfo;
    }

    public void setShowInfo(boolean value)
    {
        bShowInfo = value;
    }

    public void setInfo(String strText)
    {
        strInfo = strText;
    }

    public String getInfo()
    {
        return strInfo;
    }
}
