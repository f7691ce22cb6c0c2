/*
 * Plain container of package-private widget fields for one file row (image, texts, action buttons,
 * check box) plus its _position index; it has no behaviour.
 */
package net.jaldanix.CloudDevice2;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Holder_File
{
	ImageView img;
	TextView name, date, size, path;		
	LinearLayout layoutButtons;
	ImageButton btnDownload, btnUpload, btnShow, btnSelect;
	ImageView imgPlayback;
	CheckBox status;
	ImageView imgSelected;

	int _position;
}
