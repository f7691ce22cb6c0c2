/*
 * Immutable named point with a latitude and a longitude, set only by the constructor.
 */
package net.jaldanix.CloudDevice2;

public class Item_WS
{
    public static final String TAG = "Item_WS";
    private String strName = "";
    /**
     * 200.1 lies outside both valid coordinate ranges, but the constructor always replaces it.
     */
    private double dblLat  = 200.1;
    private double dblLng  = 200.1;

    public Item_WS(String _strName, double _dblLat, double _dblLng)
    {
        strName = _strName;
        dblLat  = _dblLat;
        dblLng  = _dblLng;
    }

    public String getName()
    {
        return strName;
    }

    public double getLat()
    {
        return dblLat;
    }

    public double getLng()
    {
        return dblLng;
    }
}
