/*
 * Downloads one or more archives into a chosen folder, unpacks each one there, and then searches
 * that folder tree for a marker file to find the package's root directory, which it returns to the
 * caller as the activity result. A background thread runs DownloadFromUrl and reports every stage
 * by posting Bundles to progressHandler. The handler runs on the UI thread, drives the
 * ProgressDialog and the status text, and ends the activity. Picking an existing folder through
 * FileBrowser skips the download but feeds the same root search and the same MESSAGE_SET_ROOT
 * step. Extract picks Unzip or Untar by the file suffix.
 */
package com.ralrelin.mathscriptlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.util.ByteArrayBuffer;

public class FileDownloader extends Activity{
		
	final static String LOCALFILENAME = "LOCALFILENAME";
	/** URL needs to point to a .zip or .tar.gz file */
	final static String REMOTEURL ="URL";
	/**
	 * Name of the marker file; the directory that contains it is reported as the root.
	 */
	final static String CHECKFILE = "CHECKFILE";
	final static String TITLEMESSAGE = "TITLEMESSAGE";
	/**
	 * DownloadIntentConstructor does not set this extra, so it reads as true unless a caller adds
	 * it; false hides the destination folder label and field.
	 */
	final static String DOWNLOADPATHVISIBLE = "DOWNLOADPATHVISIBLE"; 
	/**
	 * Key for the found root path in both the handler Bundle and the result Intent; an empty
	 * string means no root was found.
	 */
	public final static String RESULT_ROOT_DIR = "ROOTDIR";
	final static String ISAUTOMATIC = "ISAUTOMATIC";
	
	/**
	 * Builds the launch Intent with the extras that onCreate reads; remoteurl may hold several
	 * URLs separated by newlines, and isautomatic true starts the download without waiting for the
	 * start button.
	 */
	static Intent DownloadIntentConstructor(Context ctx,String titlemessage,String localfilename, String remoteurl, String checkfile, boolean isautomatic)
	{
		Intent ii = new Intent(ctx, FileDownloader.class);
		ii.putExtra(FileDownloader.LOCALFILENAME,localfilename);
		ii.putExtra(FileDownloader.REMOTEURL, remoteurl);
		ii.putExtra(FileDownloader.CHECKFILE, checkfile);
		ii.putExtra(FileDownloader.TITLEMESSAGE, titlemessage);	
		ii.putExtra(FileDownloader.ISAUTOMATIC, isautomatic);
		return ii;
	}

	/**
	 * Request code for the FileBrowser folder pick, matched in onActivityResult.
	 */
	final static int BROWSE_LOCAL_FILE = 0x01;
	
	/**
	 * Returned to the caller both on success and on back; it collects the title and, once a search
	 * has run, RESULT_ROOT_DIR.
	 */
	Intent resultintent = new Intent();
	
	/**
	 * Message kinds travel as the int under the "MESSAGE" key of the Bundle, not in Message.what;
	 * MESSAGE_FINISHPROGRESS (2) and MESSAGE_CANCEL (8) also serve as activity result codes.
	 */
	public static final int MESSAGE_UPDATEPROGRESS = 1;
	public static final int MESSAGE_FINISHPROGRESS = 2;
	public static final int MESSAGE_EXTRACTFILE    = 3;
	public static final int MESSAGE_EXCEPTIONOCCURED = 4;
	public static final int MESSAGE_CHECK_FILE = 5;
	public static final int MESSAGE_SET_ROOT = 6;
	public static final int MESSAGE_INIT_DOWNLOAD = 7;
	public static final int MESSAGE_CANCEL = 8;
	public static final int MESSAGE_FINALIZE = 9;
	
	private EditText mURL;
	private EditText mFileName;
	
	/**
	 * Bytes read so far and the content length of the current file; the download thread writes
	 * them and the handler reads them for MESSAGE_UPDATEPROGRESS.
	 */
	private int mprogress;
	private int mprogresslimit;
	/**
	 * Built with no Looper while the activity is created, so handleMessage runs on the UI thread
	 * and may touch views, which the download thread must not.
	 */
	Handler progressHandler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (data.getInt("MESSAGE"))
			{
			case MESSAGE_UPDATEPROGRESS:
				dialog.setMax(mprogresslimit);
				dialog.setProgress(mprogress);
				break;
			case MESSAGE_FINISHPROGRESS:
				dialog.hide();
				// Success path: result code 2 with resultintent, which by now holds the root
				// directory.
				setResult(FileDownloader.MESSAGE_FINISHPROGRESS,resultintent);
				finish();
				break;
			case MESSAGE_EXTRACTFILE:
				// Extraction has no byte count, so the bar turns indeterminate, and
				// setCancelable(false) stops the user from dismissing the dialog while files are
				// written.
				dialog.setIndeterminate(true);
				dialog.setMessage(data.getString("FILE")+"\n"+"Extracting...Please wait...");
				dialog.setCancelable(false);
				break;
			case MESSAGE_EXCEPTIONOCCURED:
				dialog.setMessage(data.getString("EXCEPTION"));
				// The dialog becomes cancelable again so the error can be dismissed; the activity
				// stays open, so another URL or a local folder can be tried.
				dialog.setCancelable(true);
				break;
			case MESSAGE_CHECK_FILE:
				// Clears any earlier root status before the search result arrives.
				dialog.setMessage("Locating root directory");
				((TextView)FileDownloader.this.findViewById(R.id.download_destination_valid)).setText("");
				break;
			case MESSAGE_SET_ROOT:
				dialog.setMessage("Found valid package directory");
				String dir = data.getString(RESULT_ROOT_DIR);
				resultintent.putExtra(RESULT_ROOT_DIR, dir);
				// An empty path means the search failed, so the error is shown and the activity
				// stays open; otherwise the path is shown and MESSAGE_FINISHPROGRESS is posted one
				// second later, so the text stays visible that long.
				if (dir.length()<1)
				{
					((TextView)FileDownloader.this.findViewById(R.id.download_destination_valid)).setText("Cannot find root directory");
					((TextView)FileDownloader.this.findViewById(R.id.download_destination_valid)).setTextColor(Color.RED);
				}
				else
				{
					((TextView)FileDownloader.this.findViewById(R.id.download_destination_valid)).setText("Root directory: "+dir);
					((TextView)FileDownloader.this.findViewById(R.id.download_destination_valid)).setTextColor(Color.BLUE);
					Message nmsg = progressHandler.obtainMessage();
					Bundle xdata = new Bundle();
					xdata.putInt("MESSAGE", FileDownloader.MESSAGE_FINISHPROGRESS);
					nmsg.setData(xdata);
					progressHandler.sendMessageDelayed(nmsg, 1000);					
				}
				Log.d("#############","ROOT DIRECTORY:: "+dir);
				break;
			case MESSAGE_INIT_DOWNLOAD:
				// Resets the dialog for each file of a multi-URL list, because extracting the
				// previous file left it indeterminate.
				dialog.setIndeterminate(false);
				dialog.setMessage(data.getString("FILE")+"\n"+"Downloading...");
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setProgress(0);
				dialog.show();
				break;
			// Hides the dialog and closes without setting a result in this branch.
			case MESSAGE_FINALIZE:
				dialog.hide();
				FileDownloader.this.finish();
			}
		}
	};
	ProgressDialog dialog;
	/**
	 * Worker started by StartDownloadProcess; the dialog's cancel listener interrupts it.
	 */
	Thread mdownloaderthread = null;
    /**
     * Passes the current text of both fields to DownloadFromUrl, so edits made before pressing
     * start are used. Any exception, including the InterruptedException thrown on cancel, becomes
     * a MESSAGE_EXCEPTIONOCCURED text shown in the dialog 100 ms later.
     */
    void StartDownloadProcess()
    {
		mdownloaderthread = new Thread(new Runnable(){
			public void run() {
				try {
					DownloadFromUrl(mURL.getText().toString(),mFileName.getText().toString(),getIntent().getStringExtra(FileDownloader.CHECKFILE));
				} catch (Exception e) {
					Message msg = progressHandler.obtainMessage();
					Bundle bdata = new Bundle();
					bdata.putInt("MESSAGE", FileDownloader.MESSAGE_EXCEPTIONOCCURED);
					bdata.putString(
							"EXCEPTION", "Exception occured: \n"+e.toString()+"\nPlease check if internet connection is available and if the URL is valid.\nAlrenatively, you can choose the directory in storage card (you need to manually extract the files to this directory before selecting)");
					msg.setData(bdata);
					progressHandler.sendMessageDelayed(msg,100);									
					e.printStackTrace();
				}
			} 			
		});
		mdownloaderthread.start();    	
    }
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.downloader);
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(FileDownloader.TITLEMESSAGE));
		// The title is also copied into resultintent, so it comes back with either result.
		resultintent.putExtra(FileDownloader.TITLEMESSAGE,getIntent().getStringExtra(FileDownloader.TITLEMESSAGE));
		dialog = new ProgressDialog(FileDownloader.this);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mdownloaderthread != null) mdownloaderthread.interrupt();				
			}			
		});
		dialog.setMessage("Working... Please Wait...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.setMax(100);
		mURL = (EditText)findViewById(R.id.download_url);
		mFileName = (EditText)findViewById(R.id.download_destination);
		mURL.setText(getIntent().getStringExtra(FileDownloader.REMOTEURL));
		mFileName.setText(getIntent().getStringExtra(FileDownloader.LOCALFILENAME));	
		// The limit of 100 holds only until DownloadFromUrl replaces it with the content length.
		mprogress = 0;
		mprogresslimit = 100;
		// With the destination hidden, the folder still comes from the LOCALFILENAME value set
		// just above.
		if (getIntent().getBooleanExtra(FileDownloader.DOWNLOADPATHVISIBLE, true) == false)
		{
			findViewById(R.id.downloader_dest_folder_desc).setVisibility(View.GONE);
			mFileName.setVisibility(View.GONE);
		}
		// Automatic mode starts the thread inside onCreate, before the buttons below are wired;
		// the dialog appears once MESSAGE_INIT_DOWNLOAD is handled.
		if (getIntent().getBooleanExtra(FileDownloader.ISAUTOMATIC, false) == true)
		{
			StartDownloadProcess();
		}
		findViewById(R.id.download_start).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				StartDownloadProcess();
			}        	
        });
        findViewById(R.id.download_default).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mURL.setText(getIntent().getStringExtra(FileDownloader.REMOTEURL));
				// The destination is reset to a folder under /sdcard named after the package only
				// when the field is visible, so a hidden destination keeps LOCALFILENAME.
				if (getIntent().getBooleanExtra(FileDownloader.DOWNLOADPATHVISIBLE, true)) 
					mFileName.setText("/sdcard/"+getApplication().getPackageName()+"/data");
			}        	
        });
        // Skips downloading: the user picks a folder whose files are already extracted, and
        // onActivityResult searches it.
        findViewById(R.id.download_uselocalfolder).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intbrowser = new Intent(getBaseContext(),FileBrowser.class);
				intbrowser.setAction(FileBrowser.ACTION_OPEN_DIR);
				startActivityForResult(intbrowser,FileDownloader.BROWSE_LOCAL_FILE);
			}        	
        });
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onBackPressed() {
		// Back reports MESSAGE_CANCEL as the result code, with whatever resultintent has collected
		// so far.
		setResult(FileDownloader.MESSAGE_CANCEL,resultintent);
		super.onBackPressed();
		
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from leaking when the activity is destroyed
		// while the dialog is still attached.
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful folder pick is handled; a cancelled browser leaves the activity as it
		// was.
		if (requestCode == FileDownloader.BROWSE_LOCAL_FILE && resultCode == FileBrowser.SUCCESS_RETURN_CODE)
		{
			String dir = data.getExtras().getString("PATH");
			File fdir = null;
			try {
				// A failing search is reported by toast, and fdir stays null, so an empty path is
				// posted.
				fdir = CheckForFile(new File(dir), getIntent().getStringExtra(FileDownloader.CHECKFILE));
			} catch (IOException e) {
				Toast.makeText(this, "Exception occured: "+e.toString(), 1000).show();
				e.printStackTrace();
			}
			Message msg = progressHandler.obtainMessage();
			Bundle bdata = new Bundle();
			bdata.putInt("MESSAGE", MESSAGE_SET_ROOT);
			if (fdir != null)
				bdata.putString(RESULT_ROOT_DIR, fdir.getAbsolutePath());
			else
				bdata.putString(RESULT_ROOT_DIR, "");
			msg.setData(bdata);
			// Goes through the same handler step as after a download, so a valid folder also
			// finishes the activity one second later.
			progressHandler.sendMessage(msg);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * For each newline-separated URL, downloads into dirName/<last path segment> and extracts it
	 * into dirName. Only after every file is unpacked is dirName searched for checkFile. Any
	 * exception leaves the loop, so later URLs are skipped and no root search runs.
	 */
	public void DownloadFromUrl(String fileURLlist, String dirName, String checkFile) throws Exception{
		String[] fileurlsplit = fileURLlist.split("\n");
		File fdir = null;
		int ii;
		for (ii = 0;ii < fileurlsplit.length;ii++)
		{
			String fileURL =fileurlsplit[ii];
			String filename = fileURL.substring(fileURL.lastIndexOf('/')+1);
			String prefix = filename;
			// Example: the second of three URLs ending in "/b.zip" gives "2/3  b.zip"; a single
			// URL shows the bare name.
			if (fileurlsplit.length>1) prefix = (ii+1)+"/"+fileurlsplit.length+"  "+prefix;
			Message msg = progressHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("MESSAGE", MESSAGE_INIT_DOWNLOAD);
			data.putString("FILE", prefix);
			msg.setData(data);
			progressHandler.sendMessage(msg);
			URL url = new URL(fileURL);
			File file = new File(dirName +"/"+filename);
			// Creates dirName if needed before the output stream is opened.
			file.getParentFile().mkdirs();
			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);
			Log.d("DownloadManager", "downloaded file name:" + file.getAbsolutePath() );
			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();		
			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);		
			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1). */
			int len = ucon.getContentLength();
			// One percent of the content length: 250000 bytes gives 2500, so about 100 progress
			// posts and file writes. A length under 100, or -1 when the server sends none, gives
			// 0, so the check below skips every intermediate update and the whole file is written
			// at the end.
			int updateinterval = len/100;
			mprogresslimit = len;
			// Starts at about two intervals, so 250000 gives (2500+1)*2 = 5002 and -1 gives 2;
			// ByteArrayBuffer grows on append when needed.
			ByteArrayBuffer baf = new ByteArrayBuffer((len/100+1)*2);
			int current = 0;
			int count =0;
			FileOutputStream fos = new FileOutputStream(file);
			while ((current = bis.read()) != -1) {
				// Cancelling the progress dialog interrupts this thread.
				if (Thread.interrupted())
				{
					// Both streams are closed before the throw, so the cancel does not leave the
					// file handle or the connection open.
					fos.close();
					bis.close();
					throw new InterruptedException("Download cancelled");
				}
				baf.append((byte) current);
				count++;
				mprogress = count;
				// Every updateinterval bytes the buffered bytes are written out and cleared, so
				// memory stays near one interval.
				if (updateinterval > 0 && count%updateinterval == 0)
				{
					msg = progressHandler.obtainMessage();
					data = new Bundle();
					data.putInt("MESSAGE", MESSAGE_UPDATEPROGRESS);
					msg.setData(data);
					progressHandler.sendMessage(msg);			
					fos.write(baf.toByteArray());
					baf.clear();
				}
			}
			// Writes what is left after the last full interval, or the whole file when no interval
			// was ever reached.
			fos.write(baf.toByteArray());
			baf.clear();
			fos.flush();			
			fos.close();
			bis.close();
			Log.d("DownloadManager", "download ready in"
					+ ((System.currentTimeMillis() - startTime) / 1000)
					+ " sec");	
			msg = progressHandler.obtainMessage();
			data = new Bundle();
			data.putInt("MESSAGE", MESSAGE_EXTRACTFILE);
			data.putString("FILE", prefix);
			msg.setData(data);
			progressHandler.sendMessage(msg);			
			// Extract chooses the format from the suffix of the saved name, which is the last
			// segment of the URL.
			Extract(file.getAbsolutePath(), file.getParent()+"/");
			
		}
		Message msg = progressHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("MESSAGE", MESSAGE_CHECK_FILE);
		msg.setData(data);
		progressHandler.sendMessage(msg);
		Log.d("#########","Checking in "+dirName+" for "+checkFile);
		// Returns the first directory, searched depth first, that contains checkFile, or null.
		fdir = CheckForFile(new File(dirName), checkFile);
		msg = progressHandler.obtainMessage();
		data = new Bundle();
		data.putInt("MESSAGE", MESSAGE_SET_ROOT);
		if (fdir!=null)
			data.putString(RESULT_ROOT_DIR, fdir.getAbsolutePath());
		else
			data.putString(RESULT_ROOT_DIR, "");
		msg.setData(data);
		progressHandler.sendMessage(msg);		
		
	}	
	/**
	 * A name whose last suffix is exactly ".zip" is unzipped; any other suffix, such as ".gz" in
	 * "pkg.tar.gz", goes to Untar. The comparison is case sensitive, so ".ZIP" also goes to Untar.
	 */
	static public void Extract(String filename, String dirpath) throws Exception
	{
		Log.d("File Downloader", "Extracting "+filename+" to "+dirpath);
		if (filename.substring(filename.lastIndexOf(".")).compareTo(".zip") == 0) Unzip(filename,dirpath);
		else Untar(filename,dirpath);
	}
	static public void Untar(String filename, String dirpath) throws Exception
	{			  

		GZIPInputStream gzs = new GZIPInputStream(new FileInputStream(filename));
        // Removes the gzip layer here; TAR.readTar receives the tar stream and the target
        // directory.
        TAR.readTar(gzs,dirpath); 
	}
	/**
	 * Copies each entry to destinationname/<entry name> in 1000-byte blocks, refusing any entry
	 * whose canonical path leaves the destination. Entries written before a refused one remain on
	 * disk.
	 */
	static public void Unzip(String filename, String destinationname) throws Exception {
        	final int BUFFER = 1000; 
			BufferedOutputStream dest = null; 
		    File file = new File(filename); 
		    ZipFile zipfile = new ZipFile(file);
		    String destPath = new File(destinationname).getCanonicalPath();
		    Enumeration<? extends ZipEntry> e = zipfile.entries();
		    while (e.hasMoreElements()) { 
		      ZipEntry entry = e.nextElement();
		      BufferedInputStream is = new BufferedInputStream(zipfile
		        .getInputStream(entry),BUFFER);
		      int count;
		      byte data[] = new byte[BUFFER];
		      String fileName = destinationname+"/"+entry.getName(); 
		      File outFile = new File(fileName);
		      String outPath = outFile.getCanonicalPath();
		      // The path must equal the destination or start with it plus a separator: for
		      // destination /sdcard/p/data, "../x" resolves to /sdcard/p/x and throws, and the
		      // separator keeps a sibling such as /sdcard/p/data2 from passing the prefix test.
		      if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
		    	  is.close();
		    	  zipfile.close();
		    	  throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
		      }
		      // Directory entries are only created; file entries also create their parent folders,
		      // because archives need not list a folder before its files.
		      if (entry.isDirectory()) {
		    	  outFile.mkdirs();
		    	  is.close();
		    	  System.out.println("Create Folder " + outFile);
		      } else {
			      outFile.getParentFile().mkdirs(); 
			      FileOutputStream fos = new FileOutputStream(outFile);
			      dest = new BufferedOutputStream(fos,BUFFER); 
			      while ((count = is.read(data, 0, BUFFER)) != -1) { 
			         dest.write(data, 0, count); 
			      }
			      dest.flush(); 
			      dest.close(); 
			      is.close();
		      } 
		    }		    
		    zipfile.close();
	}
	/**
	 * Checks dir itself first, then recurses into its subdirectories in the order File.list
	 * returns them, and returns the first match. A non-directory, or a directory whose list is
	 * null, gives null.
	 */
	static File CheckForFile(File dir,String filename) throws IOException
	{
		if (dir.isDirectory())
		{
			File check = new File (dir+"/"+filename);
			if (check.exists())
			{
				return dir;
			}
			String[] dirlist = dir.list();
			for (int ii =0;dirlist != null && ii<dirlist.length;ii++)
			{
				File temp = new File(dir+"/"+dirlist[ii]);
				if (temp.isDirectory())
				{
					check = CheckForFile(temp, filename);
					if (check!=null) 
						{
							return check;
						}
				}
			}
			return null;
		}
		else return null;
	}

}
