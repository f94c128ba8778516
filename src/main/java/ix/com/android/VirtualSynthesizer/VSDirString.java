package ix.com.android.VirtualSynthesizer;

/**
 * A file or directory entry for the browser list; mString is the path, relative to the current
 * directory in relative mode, and mInfo the date, size or "<DIR>" text.
 */
public class VSDirString implements Comparable
{
	String mString = "";
	String mInfo = "";
	private boolean mIsDir = false;

	VSDirString( String aString )
	{
		mString = aString;
	}

	public int compareTo(Object o) // Achtung, muss compareTo heissen da sonst
									// die Liste nicht sortiert werden kann!
	{
		int returnvalue = 0;

		VSDirString comparator = (VSDirString) o;
		String compstring = comparator.getRealString();

		int complength = compstring.length();

		// Only the shorter length is compared in the loop; a name that is a prefix of another sorts
		// before it below, e.g. "/ab" before "/abc".
		for (int i = 0; i < complength && i < mString.length(); i++)
		{
			// The kind check sits in the loop, so an empty name never reaches it and sorts first.
			if (this.isDir() && !comparator.isDir()) // directories sort before files
			{
				returnvalue = -1;
				break;
			}
			else if (!this.isDir() && comparator.isDir())
			{
				returnvalue = 1;
				break;
			}
			else
			// compare strings!
			{
				char corg = mString.charAt(i); // compare string char by char
				char ccomp = compstring.charAt(i);
				if (corg > ccomp)
				{
					returnvalue = 1;
					break;
				}
				else if (corg < ccomp)
				{
					returnvalue = -1;
					break;
				}
			}
		}
		if (returnvalue == 0)
		{
			returnvalue = mString.length() - complength;
		}

		return returnvalue;
	}

	public boolean isDir()
	{
		return this.mIsDir;
	}

	public void setIsDirectory(boolean aIsDir)
	{
		this.mIsDir = aIsDir;
	}
	
	public void setInfo( String aString )
	{
		mInfo = aString;
	}

	@Override
	public String toString()
	{

		String oFileNameString = "";

		if (mString == "..")
		{
			oFileNameString = mString;
		}
		else if (mString.charAt(0) == '/')
		{
			// Relative names start with '/', which is dropped for display; an empty mString would
			// throw here.
			oFileNameString = mString.substring(1) + "\n" + mInfo;
		}
		else
		{
			oFileNameString = mString + "\n" + mInfo;
		}

		return oFileNameString;
	}

	public String getRealString()
	{
		return mString;
	}
}
