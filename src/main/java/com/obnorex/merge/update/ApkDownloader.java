/*
 * Downloads an APK on a background thread, checks it against an expected MD5, and then either
 * launches an already installed equal or newer version or opens the system installer. The static
 * currentUrl marks whether a download is running: "" means idle, so a second call while busy only
 * shows a toast. saveDir, adId and slotType are set during startDownload and read later by
 * checkAndInstall and installApk, so those two must run after a download has chosen saveDir.
 * Progress is written into the progress field as the bytes arrive.
 */
package com.obnorex.merge.update;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.manager.AdReporter;
import com.obnorex.merge.util.SdkInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class ApkDownloader {
	/** 下载当前进度 **/
	public int progress;
	/** 存储目录 */
	public String saveDir;

	/**
	 * Stored per download and passed to reportApkReady in checkAndInstall.
	 */
	public int adId = 0;

	/**
	 * Passed to the download-finished, apk-ready and install-started reports.
	 */
	public int slotType = 0;

	/**
	 * Read once per loop pass in the download loop; when true, the loop ends with the partial file
	 * left on disk.
	 */
	public boolean cancelled = false;

	/**
	 * Static and volatile, so all instances and threads see one busy marker; it holds the URL at
	 * first and then the APK name while bytes are being fetched.
	 */
	public static volatile String currentUrl = "";

	public final void startDownload(final String url, final String md5, final int id, final int slot) {
		// Any non-empty value means a download is already running, so only the toast is shown.
		if (!"".equals(currentUrl)) {
			SdkInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SdkInfo.getActivity(), "正在下载", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			this.adId = id;
			this.slotType = slot;
			currentUrl = url;
			new Thread(new Runnable() {
				@Override
				public void run() {
					FileOutputStream fos = null;
					InputStream is = null;
					HttpURLConnection conn = null;
					try {
						// Returning here still runs the finally block, which clears currentUrl.
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							return;
						}
						// Takes everything after the last slash, so a/b/app.apk gives app.apk; a
						// URL with no slash is used whole, since lastIndexOf returns -1.
						String apkName = url.substring(url.lastIndexOf("/") + 1);
						// Without write permission the file goes to the activity cache directory,
						// so saveDir differs between runs depending on the permission.
						if (ContextCompat.checkSelfPermission(SdkInfo.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							saveDir = Environment.getExternalStorageDirectory() + "/Download";
						} else {
							//没权限，存到cache
							saveDir = SdkInfo.getActivity().getCacheDir().getPath();
						}
						File downLoadDir = new File(saveDir);
						if (!downLoadDir.exists()) {
							// mkdir creates only the last directory level.
							downLoadDir.mkdir();
						}
						File apkFile = new File(saveDir, apkName);
						// A download is skipped only when the file exists and its hash matches
						// ignoring case. A null md5 makes equalsIgnoreCase false, so an existing
						// file is fetched again.
						if (!apkFile.exists() || !Md5Util.computeMd5(saveDir + "/" + apkName).equalsIgnoreCase(md5)) {
							SdkInfo.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SdkInfo.getActivity(), "已开始下载", Toast.LENGTH_LONG).show();
								}
							});
							currentUrl = apkName;
							fos = new FileOutputStream(apkFile);
							conn = (HttpURLConnection) new URL(url).openConnection();
							conn.connect();
							is = conn.getInputStream();
							int length = conn.getContentLength();
							int count = 0;
							byte[] buf = new byte[1024];
							while (!cancelled) {
								int numread = is.read(buf);
								count += numread;
								// count over length times 100, so 256000 of 1024000 bytes gives
								// 25.
								progress = (int) (((float) count / length) * 100);
								// read returns -1 at end of stream, which is the only normal exit
								// from the loop.
								if (numread < 0) {
									AdReporter.getInstance().reportDownloadFinished(slot);
									fos.close();
									// A null or empty md5 skips verification. On a mismatch the
									// file is deleted and nothing is installed.
									if (md5 == null || md5.isEmpty() || md5.equalsIgnoreCase(Md5Util.computeMd5(saveDir + "/" + apkName))) {
										checkAndInstall(apkName);
									} else {
										apkFile.delete();
									}
									currentUrl = "";
									break;
								}
								fos.write(buf, 0, numread);
							}
							// Reached after a cancel as well as after the break. The finally block
							// closes both streams again.
							fos.close();
							is.close();
						} else {
							checkAndInstall(apkName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						close(fos);
						close(is);
						if (conn != null) conn.disconnect();
						// Always cleared, so an exception or early return frees the slot for the
						// next call.
						currentUrl = "";
					}
				}
			}).start();
		}
	}

	private static void close(Closeable closeable) {
		// A null stream is skipped, which allows calls from finally before the stream was opened.
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 检测是否需要安装，需要则安装
	 */
	public void checkAndInstall(String apkName) {
		// Built from saveDir, so this only works after startDownload has set it.
		File apkFile = new File(saveDir, apkName);
		if (apkFile.exists()) {
			boolean isInstalled = false;
			// Reported as soon as the file exists, before any version check.
			AdOperateManager.getInstance().reportApkReady(adId, slotType);
			PackageManager pm = SdkInfo.getActivity().getPackageManager();
			// Reads the package name and version from the archive itself without installing it.
			PackageInfo info = pm.getPackageArchiveInfo(saveDir + "/" + apkName, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				String pkgName = info.packageName;
				long versionCode;
				// versionCode is used before Android P and getLongVersionCode from P on, where the
				// int field is deprecated.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					versionCode = info.versionCode;
				} else {
					versionCode = info.getLongVersionCode();
				}
				try {
					PackageInfo pi = pm.getPackageInfo(pkgName, 0);
					if (pi != null) {
						long localVersionCode;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
							localVersionCode = pi.versionCode;
						} else {
							localVersionCode = pi.getLongVersionCode();
						}
						// An installed version equal to or newer than the archive is launched
						// instead of being reinstalled.
						if (localVersionCode >= versionCode) {
							isInstalled = true;
							Intent myIntent = pm.getLaunchIntentForPackage(pkgName);
							SdkInfo.getActivity().startActivity(myIntent);
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					// Thrown when the package is not installed, which leads on to installApk.
					isInstalled = false;
					e.printStackTrace();
				}
				if (!isInstalled) installApk(apkFile);
			} else {
				// An archive that cannot be parsed is still handed to the installer.
				installApk(apkFile);
			}
		}
	}

	public final void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		try {
			// From Android N a file URI cannot leave the app, so a FileProvider content URI is
			// used with temporary read permission. Its authority is the package name plus
			// ".qmfileProvider".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(SdkInfo.getActivity(), SdkInfo.getActivity().getPackageName() + ".qmfileProvider", apkFile);
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else {
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// Starts the installer only when some activity can handle the intent, which avoids
			// ActivityNotFoundException.
			List<ResolveInfo> info = SdkInfo.getActivity().getPackageManager().queryIntentActivities(intent, 0);
			if (info.size() > 0) {
				SdkInfo.getActivity().startActivity(intent);
			}
			// Reported whenever no exception is thrown, even when no activity matched.
			AdReporter.getInstance().reportInstallStarted(this.slotType);

		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

}
