/*
 * Hosts a Cordova web page from the app's assets and lets that page ask for a named MP4 through
 * getVideoStatus, which is reached through the object registered as MyCls. A missing video is
 * fetched into a physiologyApp folder on external storage by a background thread that runs
 * mainloading, and a modal progress dialog stays up until it ends. A present video is handed
 * straight to openVideo. The file name moves from the page to that thread only through fileNameG,
 * so setFileNameG must run before the thread starts. The back key is ignored while that thread is
 * alive.
 */
package com.valronor.physiologyapppro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {
	static final String MY_URL = "http://videos.example/android/physiology/videos_physioapp/";
		public MainActivity mc;
		/**
		 * Only pbContentDownloadThread is ever assigned here; isThreadRunning reads it to decide
		 * whether back may close the activity.
		 */
		Thread pbContentDownloadThread,downloadingVideo;
		Handler  handler=new Handler();
		/**
		 * Created by createProgressBar on the YES click and dismissed in mainloading's finally
		 * block, so it closes whether the download succeeds or throws.
		 */
		ProgressDialog pd;
		WebView wv;
		 /**
		  * Shared between the JS call that sets it and the download thread that reads it twice,
		  * for download and then for playback.
		  */
		 private String fileNameG;
		// Downloads the selected video, then opens it; always closes the progress dialog.
		Runnable mainloading = new Runnable() {
		    public void run() {
		    	try
		    	{
			    	downLoadIndivFile(getFileNameG());
		    		openVideo(getFileNameG());
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    	finally
		    	{
		    		pd.dismiss();

		    	}
		    }
		  };
		    ArrayList<String> fileNames = new ArrayList<String>();
		@Override
		    public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        super.setIntegerProperty("splashscreen", R.drawable.splash);
		        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		           StrictMode.ThreadPolicy policy = new 
		                   StrictMode.ThreadPolicy.Builder().permitAll().build();
		           StrictMode.setThreadPolicy(policy); 
		        }
		        
		        try{
		        	  super.init();
		        	  // Registering this activity under MyCls lets the page call its public
		        	  // methods, such as getVideoStatus.
		        	  appView.addJavascriptInterface(this, "MyCls");
		        	  super.loadUrl("file:///android_asset/www/index.html");
		        	  appView.setVerticalScrollBarEnabled(false);
		        	  appView.setHorizontalScrollBarEnabled(false);
		        }
		        catch(Exception e)
		        {
		        	 e.getLocalizedMessage();
		        }
		        
		    }
		   
		    private void exposeJsInterface() {
		    	int SDK_INT= android.os.Build.VERSION.SDK_INT;
		    	boolean isHoneycomb = (SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) && (SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2);
		        // Gingerbread passes this test, and so does every version above HONEYCOMB_MR2;
		        // versions below Gingerbread and the three Honeycomb releases skip to the else
		        // branch.
		        if (!isHoneycomb && (SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)) {

		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.MANUFACTURER.equals("unknown")) {
		                // The JS bridge callback is disabled on the 2.3 emulator
		                Log.i(TAG, "Disabled addJavascriptInterface() bridge callback due to a bug on the 2.3 emulator");
		            }
		            else if (SDK_INT==android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		            {
		            	Log.i(TAG, "Disabled addJavascriptInterface() bridge callback for 4.2");
		            }
		             else{
		                appView.addJavascriptInterface(this, "_cordovaNative");
		            }
		        }
		        // Below Gingerbread, or Honeycomb: no bridge is exposed.
		        else{
		            Log.i(TAG, "Disabled addJavascriptInterface() bridge since Android version is old.");
		        }
		    } 
		    
		    public void getVideoStatus(String isDownloaded,String fileName){
		    	System.out.println("calling frm phonegap"+isDownloaded+fileName);
		    	System.out.println("calling frm phonegap"+isDownloaded+fileName);  

		    	setFileNameG(fileName);
		    	// The match is exact and case-sensitive, so any value other than "no", such as
		    	// "yes" or "No", skips the download and opens the file directly.
		    	if(isDownloaded.equals("no"))
		    	{
		    		new AlertDialog.Builder(this)
		        .setMessage("The application will download the video only once for the first time and it will take approximately 5 to 25 minutes based on your internet speed. During the download the application will not allow you to navigate to any other pages. Do you want to continue?")
		        .setIcon(R.drawable.alert_dialog_icon)
		        .setTitle("Download")
		        
		        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	createProgressBar();
		            	pbContentDownloadThread = new Thread(){
		            	    public void run() {
		            	      try {
		            	         // Waits 300 ms before starting; an interrupt only prints its
		            	         // message, and the download still goes ahead.
		            	         sleep(300);
		            	      } catch (InterruptedException e) {
		            	         System.out.println(e.getLocalizedMessage());
		            	      }
		            	      mainloading.run();
		            	    }


		            	  };
		            	pbContentDownloadThread.start();
		            	
		            }
		        })
		        
		        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
		        	 public void onClick(DialogInterface dialog, int whichButton) {
		        	 }
		        })
		        .show();
		    	}
		    	else 
					openVideo(fileName);

		    }

		  void openVideo(String fileName)
		    {
		    	// Reads from the same folder that downLoadIndivFile writes to, with the file name
		    	// unchanged, spaces included.
		    	File file = new File(Environment.getExternalStorageDirectory()+"/physiologyApp/"+fileName);
		    	Uri path = Uri.fromFile(file);
		    	Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setDataAndType(path, "video/mp4");
		    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		    	startActivity(i);
		    }
		  
		    public void createProgressBar()
			  {

				pd = new ProgressDialog(this);
				pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Back cannot dismiss the dialog, so the cancel listener below is not reached
				// through it.
				pd.setCancelable(false);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						System.out.println("cancel detector");

					}
				});
				pd.setMessage("Downloading Video..");
				pd.show();

		  }
		    
		    @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		        // Back finishes the activity only when no download thread is alive; onKeyDown
		        // returns false in every case, so the key is never reported as handled.
		        if (keyCode == KeyEvent.KEYCODE_BACK) 
		        {
		        	if(isThreadRunning()==false)
		        	{
		        		finish();
		        	}
		        }
		        else if(keyCode == KeyEvent.KEYCODE_HOME)
		        {
		        	finish();
		        }
		        return false;

		    }
		  
		  public void refresh()
		  {
			 
			  Intent i = new Intent();
				i.setClass(MainActivity.this, MainActivity.class);
				startActivity(i);
			  
		  }

		void download() {
			
			try {
				
				// createFolder returns false both when it has just made the folder and when mkdir
				// fails, so load runs unless the folder already existed.
				if (!createFolder()) {
					load();
					System.out.println("");

				}
				super.init();
				super.loadUrl("file:///android_asset/www/index.html");
				appView.setVerticalScrollBarEnabled(false);
				appView.setHorizontalScrollBarEnabled(false);

			} catch (Exception e) {
				System.out.println();
				e.getLocalizedMessage();
			}

		}

		void downloadFaster(String fileName) {
			String PATH = Environment.getExternalStorageDirectory()
					+ "/physiologyApp";
			try {
				URL downloadUrl = new URL(MY_URL + fileName);
				ReadableByteChannel rbc = Channels.newChannel(downloadUrl
						.openStream());
				File file = new File(PATH);
				File outputFile = new File(file, fileName);
				// Checked after the URL stream is opened but before the output file is created, so
				// a rejected name writes nothing to disk.
				if (!isWithinFolder(file, outputFile)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				FileOutputStream fos = new FileOutputStream(outputFile);

				// Asks for up to Long.MAX_VALUE bytes starting at position 0. Unlike
				// downLoadIndivFile, spaces in the name are not encoded here.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				fos.close();
				rbc.close();
			}

			catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Returns true only if the folder already existed.
		boolean createFolder() {
			boolean st = false;
			try {
				String PATH = Environment.getExternalStorageDirectory()
						+ "/physiologyApp";
				System.out.println(PATH);
				File file = new File(PATH);
				if (file.exists()) {
					System.out.println("already exist");
					st = true;
				} else {
					// After a successful mkdir, st is set back to false, which gives the rule
					// noted above: true means the folder was there before the call.
					st = file.mkdir();
					if (st) {
						System.out.println("created successfully");
						st = false;
					}
				}

			} catch (Exception e) {
				e.getLocalizedMessage();
			}
			return st;

		}

		void downLoadIndivFile(final String fileName) throws IOException {
			String PATH = Environment.getExternalStorageDirectory()
					+ "/physiologyApp";
			Log.v("log_tag", "PATH: " + PATH);

			// The folder has to exist before the FileOutputStream below can create the file; the
			// return value is not needed here.
			createFolder();

			InputStream is = null;
			FileOutputStream os = null;
			try {

				File file = new File(PATH);
				File outputFile = new File(file, fileName);
				if (!isWithinFolder(file, outputFile)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				// The output file is opened before the network stream, so a failed connection
				// leaves an empty file with this name in the folder.
				os = new FileOutputStream(outputFile);

				// Spaces are encoded only in the URL, so "m1 Cardiac.mp4" is requested as
				// "m1%20Cardiac.mp4" and stored as "m1 Cardiac.mp4".
				String url = fileName.replace(" ", "%20");
				System.out.println(url + "+++++++");
				is = new URL(MY_URL + url).openStream();
				copyFile(is, os);
			}

			finally {
				// Each stream is closed only if it was opened; when the URL fails, only os is
				// closed.
				if (is != null) is.close();
				if (os != null) os.close();
			}
		}

		/**
		 * If no download has started, pbContentDownloadThread is null and getState throws; the
		 * catch turns that into false, so back works before any download.
		 */
		public boolean isThreadRunning()
		{
			
			boolean status = true;
			try
			{
				System.out.println(pbContentDownloadThread.getState());
				status = pbContentDownloadThread.isAlive();
			}
			catch(Exception e)
			{
				e.getLocalizedMessage();
				status = false;
			}
			
			return status;
		}

		private boolean isWithinFolder(File folder, File child) throws IOException {
			// Appending the separator stops a sibling such as physiologyAppX from matching by
			// prefix. Canonical paths resolve "..", so a name like "../x.mp4" lands outside the
			// folder and fails the check.
			String folderPath = folder.getCanonicalPath() + File.separator;
			return child.getCanonicalPath().startsWith(folderPath);
		}

		private void copyFile(InputStream in, OutputStream out)
				throws IOException {
			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 only at end of stream, and only the bytes it reports are written, so
			// a short final chunk such as 300 of 1024 bytes is copied exactly.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}

			void load()
		{
			// Clearing first means repeated calls leave the same three names instead of adding
			// duplicates.
			fileNames.clear();
			
			fileNames.add("m1_Cardiac_ipad.mp4");
			fileNames.add("m1_Features_ipad.mp4");
			fileNames.add("m1_Features_iphone.mp4");
		}

		public String getFileNameG() {
			return fileNameG;
		}

		public void setFileNameG(String fileNameG) {
			this.fileNameG = fileNameG;
		}



}
