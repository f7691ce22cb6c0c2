/*
 * Describes one file entry for a list: a name and a path, each in two forms, plus size, type
 * strings, a date, thumbnail data, a selection flag and a server string. Most fields are fixed at
 * construction. Only the selection flag, the done counter, the thumbnail path and the image number
 * change afterwards, through selected(), done(), setThumbnailPath() and setimgNo().
 */
package net.jaldanix.CloudDevice2;

public class Item_File
{
    private String             str_name;
    private String             str_nameFullByte;

    private String             str_path;
    private String             str_pathFullByte;

    private String             str_size;
    private String             str_type;
    private String             str_filetype;

    /**
     * Always 0 after construction; only done() changes it.
     */
    private int                n_done;

    private String             str_thumbnail_path;
    private int                imgNo;

    private boolean            b_selected;

    private String             str_local_server;

    /**
     * Boxed Long, so it can hold null; getdate() returns it as is, and unboxing a null into a long
     * throws NullPointerException.
     */
    private Long               long_date;

    public Item_File(String name, String nameFullByte, String path, String pathFullByte, String size, String type,
            Long date, String thumbnail_path, int img, String filetype, boolean selected, String local_server)
    {
        str_name = name;
        str_nameFullByte = nameFullByte;
        str_path = path;
        str_pathFullByte = pathFullByte;
        str_size = size;
        str_type = type;
        long_date = date;
        str_thumbnail_path = thumbnail_path;
        imgNo = img;
        str_filetype = filetype;
        b_selected = selected;
        str_local_server = local_server;
        n_done = 0;
    }

    public String getname()
    {
        return str_name;
    }

    public String getfiletype()
    {
        return str_filetype;
    }

    public Long getdate()
    {
        return long_date;
    }

    public String getnameFullByte()
    {
        return str_nameFullByte;
    }

    public String getpath()
    {
        return str_path;
    }

    public String getThumbnailPath()
    {
        return str_thumbnail_path;
    }

    public String getpathFullByte()
    {
        return str_pathFullByte;
    }

    public String getsize()
    {
        return str_size;
    }

    public String gettype()
    {
        return str_type;
    }

    public boolean getselected()
    {
        return b_selected;
    }

    public int getdone()
    {
        return n_done;
    }

    public int getimgNo()
    {
        return imgNo;
    }

    /**
     * Setter for the selection flag despite its name; getselected() reads the value back.
     */
    public void selected(boolean bool)
    {
        b_selected = bool;
    }

    public String get_local_server()
    {
        return str_local_server;
    }

    public void done(int n)
    {
        n_done = n;
    }

    public void setThumbnailPath(String _strThumbnailPath)
    {
        str_thumbnail_path = _strThumbnailPath;
    }

    public void setimgNo(int _no)
    {
        imgNo = _no;
    }
}
