/*
 * Opens a downloaded APK with the system's package installer, from a single instance that holds a
 * context. getApkUri turns the file into a URI another app can read, and openFile sends it in an
 * ACTION_VIEW intent with a read grant. installIfReady builds the file from apkDirectory and
 * apkName and opens it only if it exists. The Handler in the constructor handles message 1 by
 * setting progressBar to progress, and message 2 by setting installReady and calling
 * installIfReady.
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

public class UpdateInstaller {

	private static UpdateInstaller instance;
	private Context context;


	private UpdateInstaller(Context context){
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					progressBar.setProgress(progress);
					break;
				case 2:
					installReady = true;
					installIfReady();
					
					break;

				default:
					break;
				}
			}
		};
		new HashMap<String, String>();
		this.context = context;
	}
	/**
	 * The first caller's context is kept; later calls return the same object and ignore their
	 * argument.
	 */
	protected static UpdateInstaller getInstance(Context context){
		if(instance == null){
			instance = new UpdateInstaller(context);
		}
		return instance;
	}
	
	public static Uri getApkUri(Context context, File apkFile) {
		if (null == context || null == apkFile) {
			throw new NullPointerException();
		}

		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			// The authority must match a FileProvider the app registers, or getUriForFile throws
			// IllegalArgumentException.
			uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.mimero.smartvus.cn.fileprovider", apkFile);
		} else {
			uri = Uri.fromFile(apkFile);
		}
		return uri;        
	}

	private String apkDirectory;
	private String apkName;

	private void installIfReady(){
		
		File apkFile = new File(this.apkDirectory,this.apkName);
		if(!apkFile.exists()){
			return;
		}
		openFile(this.context,apkFile,"application/vnd.android.package-archive");
		
	}

	public static void openFile(Context context, File f, String type) {
		if (context == null) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets the receiving installer read the content URI; the later addFlags keeps this flag
		// because it adds rather than replaces.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri data = getApkUri(context, f);
		intent.setDataAndType(data, type);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private int progress;
	private ProgressBar progressBar;
	
	protected boolean installReady;
	
}
