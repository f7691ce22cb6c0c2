/*
 * Read-only record of one paired entry holding six strings: mac, name, id, dev, pwd and model. The
 * "" defaults never survive because the constructor assigns every field, so a null argument comes
 * back as null from its getter.
 */
package net.jaldanix.CloudDevice2;

public class Item_Paired
{
    private String strMac  = "";
    private String strName = "";
    private String strId   = "";
    private String strDev  = "";
    private String strPwd  = "";
    private String strModel = "";

    public Item_Paired(String _strMac, String _strName, String _strId, String _strDev, String _strPwd, String _strModel)
    {
        strMac = _strMac;
        strName = _strName;
        strId = _strId;
        strDev = _strDev;
        strPwd = _strPwd;
        strModel = _strModel;
    }

    public String get_mac()
    {
        return strMac;
    }

    public String get_name()
    {
        return strName;
    }

    public String get_id()
    {
        return strId;
    }

    public String get_dev()
    {
        return strDev;
    }

    public String get_pwd()
    {
        return strPwd;
    }

    public String get_model()
    {
        return strModel;
    }
}
