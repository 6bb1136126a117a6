/*
 * Checks for a newer app version and installs it. checkUpdateInfo fetches the server's JSON on a
 * thread named "UpdateManager", then showUpdateInfo, back on the main thread, compares its
 * versionCode with the installed one and offers a dialog whose button starts downloadApk.
 * downloadApk streams the file on a second thread of the same name while a progress dialog shows,
 * then hands it to the package installer on the main thread. Each thread builds its own client,
 * requests through get() with its timeouts and shuts the client down in finally. mIndicateFlag is
 * read only when a check starts, so setIndicateFlag must come before checkUpdateInfo.
 */
package com.valdafen.ypjxt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 检查更新: asks the update server (preference "UpdateUrl" of config.xml, or the intent extra of
 * that name) for the newest version, offers a newer one, downloads it and hands it to the system
 * installer. The server answers {"versionCode", "versionName", "notes", "url"}.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private Context mContext;
	private CordovaActivity mActivity;
	/** 1: the user asked, so "up to date" and a failed check are shown too; 0: only a newer version. */
	private int mIndicateFlag = 0;

	public UpdateManager(Context context, CordovaActivity activity) {
		mContext = context;
		mActivity = activity;
	}

	public void setIndicateFlag(int indicateFlag) {
		mIndicateFlag = indicateFlag;
	}

	/**
	 * 检查更新: the request runs off the main thread, the answer is shown on it.
	 */
	@SuppressWarnings("deprecation")
	public void checkUpdateInfo() {
		// Copied into a final local, so this check's thread and its UI runnable keep the flag it
		// started with even if setIndicateFlag changes it meanwhile.
		final int indicateFlag = mIndicateFlag;
		String url = mActivity.getIntent().getStringExtra("UpdateUrl");
		// The intent extra takes precedence over config.xml; the tests point the check at their
		// own server this way.
		final String updateUrl = url != null ? url : mActivity.getStringProperty("UpdateUrl", null);
		new Thread(new Runnable() {
			public void run() {
				JSONObject info = null;
				HttpClient client = new DefaultHttpClient();
				try {
					info = new JSONObject(EntityUtils.toString(get(client, updateUrl), "UTF-8"));
					// getInt throws JSONException when the key is missing or is not a number,
					// which lands in the catch below and yields null.
					info.getInt("versionCode"); // an answer without it counts as a failed check
				} catch (Exception e) {
					Log.e(TAG, "update check failed: " + e);
					info = null;
				} finally {
					// Runs on success and on failure alike, so no connection is left open.
					client.getConnectionManager().shutdown();
				}
				final JSONObject result = info;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Dialogs and toasts must be made on the main thread, hence runOnUiThread.
						showUpdateInfo(result, indicateFlag);
					}
				});
			}
		}, TAG).start();
	}

	private void showUpdateInfo(JSONObject info, int indicateFlag) {
		if (info == null) {
			if (indicateFlag == 1) {
				Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
			}
		} else if (info.optInt("versionCode") > getVersionCode()) {
			final String apkUrl = info.optString("url");
			new AlertDialog.Builder(mActivity)
				.setTitle("发现新版本 " + info.optString("versionName"))
				.setMessage(info.optString("notes"))
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadApk(apkUrl);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
		} else if (indicateFlag == 1) {
			Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	private int getVersionCode() {
		try {
			// If the lookup fails, 0 is returned, so any positive versionCode from the server
			// counts as newer.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 下载新版本: the progress is shown in percent; the file is saved in the app's external files
	 * dir, which the system installer can read.
	 */
	@SuppressWarnings("deprecation")
	private void downloadApk(final String apkUrl) {
		final ProgressDialog progress = new ProgressDialog(mActivity);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setTitle("正在下载新版本");
		progress.setCancelable(false);
		progress.show();
		// The name is fixed, so each download overwrites the previous file.
		final File apk = new File(mContext.getExternalFilesDir(null), "ypjxt.apk");
		new Thread(new Runnable() {
			public void run() {
				boolean done = false;
				HttpClient client = new DefaultHttpClient();
				try {
					HttpEntity entity = get(client, apkUrl);
					long length = entity.getContentLength();
					try (InputStream in = entity.getContent(); FileOutputStream out = new FileOutputStream(apk)) {
						byte[] buffer = new byte[8192];
						long read = 0;
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							read += n;
							// getContentLength is negative when the server sends no length, and
							// then the bar stays at 0. Example: 2048 of 8192 bytes gives 2048 *
							// 100 / 8192 = 25; long arithmetic keeps read * 100 from overflowing
							// on large files.
							if (length > 0) {
								progress.setProgress((int) (read * 100 / length));
							}
						}
					}
					// Set only once try-with-resources has closed both streams, so a failed read,
					// write or close leaves done false and the installer is not started.
					done = true;
				} catch (Exception e) {
					Log.e(TAG, "download failed: " + e);
				} finally {
					client.getConnectionManager().shutdown();
				}
				final boolean downloaded = done;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// The dialog is dismissed on failure too; a failed download then ends
						// silently, apart from the log line.
						progress.dismiss();
						if (downloaded) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							// NEW_TASK is needed when mContext is not an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
					}
				});
			}
		}, TAG).start();
	}

	/** A GET as the poll plug-in makes it: 3 s to connect, 5 s to read; the caller shuts client down. */
	@SuppressWarnings("deprecation")
	private static HttpEntity get(HttpClient client, String url) throws IOException {
		// Set on each new client just before its one request, so both callers get these limits.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
		HttpResponse response = client.execute(new HttpGet(url));
		// Anything but 200 becomes an IOException, which each caller treats as a failed check or
		// download.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
		}
		return response.getEntity();
	}
}
