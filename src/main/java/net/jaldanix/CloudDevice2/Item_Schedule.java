package net.jaldanix.CloudDevice2;

public class Item_Schedule
{
    private int nId   = -1;
    private int nTime = -1;
    private String strDays = "";
    private String strTodo = "";

    public Item_Schedule(int _nId, int _nTime, String _strDays, String _strTodo)
    {
        nId = _nId;
        nTime = _nTime;
        strDays = _strDays;
        strTodo = _strTodo;
    }

    public int get_id()
    {
        return nId;
    }

    public int get_time()
    {
        return nTime;
    }

    public void set_time(int _nValue)
    {
        nTime = _nValue;
    }

    /**
     * The time is stored as hour*100+minute, so 1430 gives hour 14 and minute 30. Integer division
     * truncates toward zero, so a time of -1 gives hour 0 and minute -1.
     */
    public int get_hour()
    {
        return (nTime/100);
    }

    public int get_minute()
    {
        return (nTime%100);
    }

    public String get_days()
    {
        return strDays;
    }
    
    public void set_days(String _strValue)
    {
        strDays = _strValue;
    }

    public String get_todo()
    {
        return strTodo;
    }

    public void set_todo(String _strValue)
    {
        strTodo = _strValue;
    }
}
