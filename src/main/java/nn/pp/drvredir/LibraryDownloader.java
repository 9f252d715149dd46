/*
 * Finds a native library, either under a web address or as a file in the working directory, and
 * copies its bytes into a new temporary file, which it returns. The file name is a fixed base plus
 * a suffix that exists only on Windows; any other system gets an IOException. Both public methods
 * open an input stream and pass it to downloadToLocal, which owns that stream and closes it.
 */
package nn.pp.drvredir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import nn.pp.rc.T;

class LibraryDownloader {
	static private void debug(String s) {
	}
	
	private String getFileSuffix() throws Exception{
		// Only os.name values starting with "Windows" produce a suffix, so callers on other
		// systems fail here before any network or file access.
		if ((System.getProperty ("os.name")).startsWith ("Windows"))
			return new String(".dll");
		throw new IOException(T.__("Not supported by Operating System"));	
	}
	
	private String buildSourceFileName() throws Exception{
		String urlString = new String("DrvRedirNative");
		urlString  += getFileSuffix();
		return urlString;
	}
	/**
	 * Builds a local timestamp as yyyyMMdd-HHmmss, padding every field except the year to two
	 * digits with a leading zero.
	 */
	private String getTimeString()
	{
	       Calendar cal=Calendar.getInstance();
	       int y,m,d,h,min,s;
	       String ret;
	       y=cal.get(Calendar.YEAR);
	       // Calendar.MONTH counts from zero, so one is added to get the calendar month.
	       m=cal.get(Calendar.MONTH)+1;
	       d=cal.get(Calendar.DAY_OF_MONTH);
	       h=cal.get(Calendar.HOUR_OF_DAY);
	       min=cal.get(Calendar.MINUTE);
	       s=cal.get(Calendar.SECOND);
	       ret=new String("");
	       ret+=y;ret+=(m<10?"0":"");ret+=m;ret+=(d<10?"0":"");ret+=d;
	       ret+="-";
	       ret+=(h<10?"0":"");ret+=h;ret+=(min<10?"0":"");ret+=min;ret+=(s<10?"0":"");ret+=s;
	       return ret;
	}
		
	private File downloadToLocal(InputStream is) throws Exception{
		File localFile = null;
		// The timestamp goes into the temp file's prefix and the suffix is reused, so the copy
		// keeps the library extension.
		localFile = File.createTempFile("DrvRedir-"+getTimeString()+"-", getFileSuffix());
		FileOutputStream os = new FileOutputStream(localFile);
		byte[] temp = new byte[4096];
		int read;
		int totally_read=0;
		try {
			while ((read = is.read(temp)) != -1){
				os.write(temp, 0, read); 
				totally_read += read;
			}
		} finally {
			os.close();
			is.close();
		}
		debug( "Downloaded " + totally_read + " bytes of native code to " + localFile.getCanonicalPath() + ".");
		return localFile;
	}
	
	public File downloadFromWeb(String appletUrl) throws Exception{
		String urlString = new String(appletUrl);
		// A slash is added only when missing, so a base of "x" or "x/" both become
		// "x/DrvRedirNative.dll".
		if (! appletUrl.endsWith("/"))
			urlString += "/";
		urlString += buildSourceFileName();
		debug( "Loading DriveRedirection from " + urlString);
		URL url = new URL(urlString);
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect(); // throws IOException
		InputStream is = urlConnection.getInputStream();
		return downloadToLocal(is);
	}
	
	public File downloadFromLocalFile() throws Exception{
		File sourceFile;
		// The name is relative, so java.io.File resolves it against the process working directory.
		sourceFile = new File(buildSourceFileName());
		FileInputStream is = new FileInputStream(sourceFile);
		debug("Loading DriveRedirection from file " + sourceFile.getCanonicalPath());
		return downloadToLocal(is);
	}
	
}
