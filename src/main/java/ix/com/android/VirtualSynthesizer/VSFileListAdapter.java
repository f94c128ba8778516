package ix.com.android.VirtualSynthesizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter that shows VSDirString entries with an icon chosen by type and a second line of info
 * text.
 */
public class VSFileListAdapter extends BaseAdapter
{

	// mContext is used to create the views, mFilelist holds the entries
	// shown in the list
	List<VSDirString> mFilelist;
	Context mContext;

	public VSFileListAdapter(Context aContext, List<VSDirString> aFilelist)
	{
		this.mFilelist = aFilelist;
		this.mContext = aContext;
	}
	// This returns the number of entries
	public int getCount()
	{
		return mFilelist.size();
	}
	// This returns the entry at the selected position
	public Object getItem(int position)
	{
		return mFilelist.get(position);
	}
	// This returns the id of the selected entry, which is just its position
	public long getItemId(int position)
	{
		return position;
	}
	// Here is where we build our rows
	public View getView(int position, View convertView, ViewGroup parent)
	{

		VSDirString vrfile = mFilelist.get(position);
		
		// Icons are looked up by name at run time; the default file icon is replaced for
		// directories and known extensions.
		int resID = mContext.getResources().getIdentifier("filelistfile", "drawable", "ix.com.android.VirtualSynthesizer");
		
		if (vrfile.isDir() == true)
		{
			resID = mContext.getResources().getIdentifier("filelistdir", "drawable", "ix.com.android.VirtualSynthesizer");
		}
		else
		{
			// The last three characters are compared case-insensitively, so "TAKE.PCM" gets the
			// microphone icon; shorter names keep the default.
			if( vrfile.mString.length() >= 3 )
			{
				String filenameending = vrfile.mString.substring(vrfile.mString.length()-3, vrfile.mString.length());
				if( filenameending.equalsIgnoreCase("pcm") )
				{
					resID = mContext.getResources().getIdentifier("filelistfilemic", "drawable", "ix.com.android.VirtualSynthesizer");
				}
				else if(
					filenameending.equalsIgnoreCase("mp3") ||
					filenameending.equalsIgnoreCase("ogg") ||
					filenameending.equalsIgnoreCase("wav") )
				{
					resID = mContext.getResources().getIdentifier("filelistfileaudio", "drawable", "ix.com.android.VirtualSynthesizer");					
				}
			}
		}
		// Reuse the row view if one is given, otherwise inflate a new one
		if (convertView == null)
		{
			// Creating and inflating, from xml, the new View
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.filelistrow, null);

		}

			// Icon and text are set on every call, because a reused row still shows the previous
			// entry.
			ImageView icon = (ImageView) convertView.findViewById(R.id.ImageView01);
			icon.setImageResource(resID);

			TextView textstring = (TextView) convertView.findViewById(R.id.TextView01);

			String oFileNameString = "";

			if (vrfile.mString.equals(".."))
			{
				oFileNameString = vrfile.mString;
			}
			else if (vrfile.mString.charAt(0) == '/')
			{
				oFileNameString = vrfile.mString.substring(1);
			}
			else
			{
				oFileNameString = vrfile.mString;
			}

			textstring.setText(oFileNameString);

			TextView textinfo = (TextView) convertView.findViewById(R.id.TextView02);

			// The info line is shown as given, so ".." shows mInfo, which stays empty unless set.
			textinfo.setText(mFilelist.get(position).mInfo);

		return convertView;
	}
}
