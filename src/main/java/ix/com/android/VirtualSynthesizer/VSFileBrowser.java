/*
 * Lets the user browse the file system, starting at the app's directory, and pick a file whose
 * path is returned as the activity result. onCreate makes sure the media, audio, ringtone and
 * start directories exist, then calls browseTo. For a directory, browseTo has fill list it; for a
 * file larger than one byte, it asks for confirmation. fill rebuilds the shared directoryEntries
 * list, sorts it and hands it to a VSFileListAdapter. onListItemClick maps a tapped position back
 * to a File from that same list and calls browseTo again, while currentDirectory and mFilePath
 * carry state between these calls.
 */
package ix.com.android.VirtualSynthesizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VSFileBrowser extends Activity
{
	private enum DISPLAYMODE
	{
		ABSOLUTE, RELATIVE;
	}

	/**
	 * Fixed as RELATIVE, so entries hold paths relative to currentDirectory, such as "/song.wav",
	 * and the ABSOLUTE branches are never taken.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	private List<VSDirString> directoryEntries = new ArrayList<VSDirString>();
	private File currentDirectory;
	private ListView mListView;
	/**
	 * Set by browseTo when a file is tapped, and read by the OK listener once the dialog is
	 * confirmed.
	 */
	private String mFilePath = "";
	private AdView mAdView;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if( mAdView != null )
		{
			mAdView.destroy();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if( mAdView != null )
		{
			mAdView.resume();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if( mAdView != null )
		{
			mAdView.pause();
		}
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// currentDirectory must be set before the directory checks below and before browseTo uses
		// it.
		setDirectory(VirtualSynthesizer.VS_DIRECTORY);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.filelist, null);
		// The list comes from the inflated view v, which is filled by browseTo and only then set
		// as the content view.
		mListView = (ListView) v.findViewById(R.id.ListView91);

		File mediaDir = new File( VirtualSynthesizer.VS_MEDIA_DIRECTORY );
		if( !mediaDir.isDirectory() )
		{
			mediaDir.mkdir();
		}
		File audioDir = new File( VirtualSynthesizer.VS_AUDIO_DIRECTORY );
		if( !audioDir.isDirectory() )
		{
			audioDir.mkdir();
		}
		File outDir = new File( VirtualSynthesizer.VS_RINGTONE_DIRECTORY );
		if( !outDir.isDirectory() )
		{
			outDir.mkdir();
		}
		// The start directory is created if it is absent, so browseTo can list it.
		if( !currentDirectory.isDirectory() )
		{
			currentDirectory.mkdir();
		}
		browseTo( currentDirectory );
		
		setContentView(v);
		
		// Ad request
		mAdView = (AdView) findViewById( R.id.ad );
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	private void setDirectory(String aDirectory)
	{
		currentDirectory = new File(aDirectory);
	}

	private void browseTo(File aDirectory)
	{
		if (this.displayMode == DISPLAYMODE.RELATIVE)
		{
			// The title is set even when aDirectory is a file, so it shows the file path while the
			// dialog is open.
			setTitle(aDirectory.getAbsolutePath() + " - " + getString(R.string.app_name));
		}
		if (aDirectory.isDirectory())
		{
			// Only a directory becomes currentDirectory, so picking a file leaves the listing
			// unchanged.
			currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
		}
		else
		{
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The result reuses the launching intent, with the file path as its data.
					Intent intent = getIntent(); // gets the previously created intent
					intent.setData(Uri.parse(mFilePath)); // puts the selected file as result
					VSFileBrowser.this.setResult(RESULT_OK, intent); // puts the selected file + OK as result
					VSFileBrowser.this.finish();
				}
			};
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Nothing, let the user use the buttons on the browser
				}
			};
			if (aDirectory.isFile())
			{
				mFilePath = aDirectory.getAbsolutePath();
				// Files of zero or one byte open no dialog and are silently ignored.
				if( aDirectory.length() > 1 )
				{
					new AlertDialog.Builder(this).setMessage( "Open File ?\n" + aDirectory.getName() ).setPositiveButton("OK", okButtonListener).setNegativeButton("Cancel", cancelButtonListener)
					.show();
				}
			}
		}
	}

	private void fill(File[] files)
	{
		NumberFormat formatter = new DecimalFormat("#,###0.000");
		// This length is cut from each child's absolute path; for example, current "/sdcard/vs"
		// (10 chars) turns "/sdcard/vs/a.wav" into "/a.wav".
		int currentPathStringLength = currentDirectory.getAbsolutePath().length();
		this.directoryEntries.clear();

		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		// ".." is offered only when a parent exists, and it sorts ahead of the other directories
		// because '.' is below '/'.
		if (this.currentDirectory.getParent() != null)
		{
			VSDirString vrdir = new VSDirString("..");
			vrdir.setIsDirectory(true);

			this.directoryEntries.add(vrdir);
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> av, View v, int pos, long id)
			{
				onListItemClick(v, pos, id);
			}
		});

		if (files != null)
		{

			for (File file : files)
			{
				switch (this.displayMode)
				{
				case ABSOLUTE:
					VSDirString vrdir = new VSDirString(file.getPath());
					// Size in megabytes, bytes divided by 1024 twice; for example, 3,145,728 bytes
					// gives 3.000.
					String filesize = formatter.format((float) file.length() / 1024 / 1024);
					if (file.isDirectory() == false)
					{
						Time Filedatetime = new Time();

						Filedatetime.set(file.lastModified());

						String filedate = Filedatetime.format3339(true);
						vrdir.setInfo(filedate + " " + filesize + "MB");
					}
					else
					{
						vrdir.setIsDirectory(true);
						vrdir.setInfo("<DIR>");
					}
					this.directoryEntries.add(vrdir);
					break;
				case RELATIVE: // on relative mode, the current path is stripped
								// from the entry
								
					vrdir = new VSDirString(file.getAbsolutePath().substring(currentPathStringLength));
					filesize = formatter.format((float) file.length() / 1024 / 1024);
					if (file.isDirectory() == false)
					{
						Time Filedatetime = new Time();

						Filedatetime.set(file.lastModified());

						String filedate = Filedatetime.format3339(true);
						vrdir.setInfo(filedate + " " + filesize + "MB");
					}
					else
					{
						vrdir.setIsDirectory(true);
						vrdir.setInfo("<DIR>");
					}
					this.directoryEntries.add(vrdir);
					break;
				}
			}
		}

		// The sort uses VSDirString.compareTo, which puts directories first and then orders by
		// character; the adapter is then rebuilt over this same list.
		Collections.sort(directoryEntries);

		VSFileListAdapter directoryList = new VSFileListAdapter(this, directoryEntries);

		mListView.setAdapter(directoryList);
	}

	protected void onListItemClick(View v, int position, long id)
	{
		// The position indexes directoryEntries directly, because the adapter shows that list in
		// the same order.
		if (directoryEntries.get(position).getRealString().equals(".."))
		{
			this.upOneLevel();
		}
		else
		{
			File clickedFile = null;
			switch (this.displayMode)
			{
			case RELATIVE:
				// Relative entries start with "/", so appending one to the current absolute path
				// rebuilds the full path.
				clickedFile = new File(this.currentDirectory.getAbsolutePath() + directoryEntries.get(position).getRealString());
				break;
			case ABSOLUTE:
				clickedFile = new File(directoryEntries.get(position).getRealString());
				break;
			}
			if (clickedFile != null)
			{
				this.browseTo(clickedFile);
			}
		}

	}

	private void upOneLevel()
	{
		// At the root getParent is null, so the call does nothing.
		if (this.currentDirectory.getParent() != null)
		{
			this.browseTo(this.currentDirectory.getParentFile());
		}
	}
}
