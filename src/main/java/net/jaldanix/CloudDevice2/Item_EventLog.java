/*
 * Immutable record of one event-log entry: six strings fixed by the constructor and read back
 * through getters, with no setters.
 */
package net.jaldanix.CloudDevice2;

public class Item_EventLog
{
    private String strDateTime;
    private String strNickname;
    private String strDeviceName;
    private String strContent;
    private String strId;
    private String strRoleAccount;

    public Item_EventLog(String _strDatetime, String _strNickname, String _strDeviceName, String _strContent,
            String _strActorId, String _strRoleAccount)
    {
        strDateTime = _strDatetime;
        strNickname = _strNickname;
        strDeviceName = _strDeviceName;
        strContent = _strContent;
        // The actor id argument is stored here and returned by get_Id(); each argument is stored
        // as given, null included.
        strId = _strActorId;
        strRoleAccount = _strRoleAccount;
    }

    public String get_DateTime()
    {
        return strDateTime;
    }

    public String get_Nickname()
    {
        return strNickname;
    }

    public String get_DeviceName()
    {
        return strDeviceName;
    }

    public String get_Content()
    {
        return strContent;
    }

    public String get_Id()
    {
        return strId;
    }

    public String get_RoleAccount()
    {
        return strRoleAccount;
    }

}
