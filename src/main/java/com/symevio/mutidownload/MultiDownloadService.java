package com.symevio.mutidownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.symevio.Log;
import com.symevio.R;
import com.symevio.mutidownload.downloader.DownloadProgressListener;
import com.symevio.mutidownload.downloader.FileDownloader;
import com.symevio.utils.BannerlUtil;
import com.symevio.utils.MResource;
import com.symevio.utils.SharedPreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MultiDownloadService extends Service {
	private SharedPreferencesManager spManager;
	
	private volatile FileDownloader loader;
	private static final int MAX_THREAD_COUNT = 3; // 设置加载文件的最大线程数为
	protected static final int UPDATE_UI = 0;
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;
	private int notification_id = 1123213;
	private String[] ed;// 汇报地址
	private String[] ei;
	private String aname;
	
	String appUrl;
	private Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_UI:
				SharedPreferencesManager.getInstance(getApplicationContext())
						.putExtra("isDownloading", false);
				String info = (String) msg.obj;
				Toast.makeText(getApplicationContext(), info,
						Toast.LENGTH_SHORT).show();
				reportDownload(ed);
				break;
			}
		}
	};

	private void reportDownload(String[] ed) {
		for (int i = 0; i < ed.length; i++) {
			new Thread(new DownLoadReportRunnable(ed[i])).start();
		}
	}

	private class DownLoadReportRunnable implements Runnable {
		String url;

		public DownLoadReportRunnable(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				Log.e("HttpClient url" + url.replace("\\", ""));
				HttpGet httpGet = new HttpGet(url.replace("\\", ""));
				HttpResponse response = httpClient.execute(httpGet);
				String showReportJsonString = EntityUtils.toString(response
						.getEntity());
				Log.i("showReportJsonString=" + showReportJsonString);
				JSONObject reportObj = new JSONObject(showReportJsonString);
				int ret = reportObj.getInt("ret");
				if (ret <= 0) {
					synchronized (SharedPreferencesManager.class) {
						String[] failDataShare = SharedPreferencesManager
								.getInstance(getApplicationContext())
								.getSharedPreference("failData");
						List<String> failData = new ArrayList<String>(Arrays.asList(failDataShare));
						failData.add(url);
						SharedPreferencesManager
								.getInstance(getApplicationContext())
								.setSharedPreference("failData", failData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		spManager = SharedPreferencesManager.getInstance(getApplicationContext());
		spManager.putExtra("isAppUpdating", false);
		if (intent==null) {
			appUrl = SharedPreferencesManager.getInstance(getApplicationContext()).getString("appUrl");
			ed = SharedPreferencesManager.getInstance(getApplicationContext()).getSharedPreference("ed");
			ei = SharedPreferencesManager.getInstance(getApplicationContext()).getSharedPreference("ei");
			aname = SharedPreferencesManager.getInstance(getApplicationContext()).getString("aname");
		}else {
			appUrl = intent.getStringExtra("appUrl");
			ed = intent.getStringArrayExtra("ed");
			ei = intent.getStringArrayExtra("ei");
			aname = intent.getStringExtra("aname");
		}
		if (TextUtils.isEmpty(appUrl) || !appUrl.contains("/")) {
			Log.i("download url Exception" + appUrl);
		}else if(!isSDCardExists() || !BannerlUtil.fileIsExists(appUrl.substring(appUrl
				.lastIndexOf("/")))){
			if (isSDCardExists()) {
				createNotification();
				File saveDir = new File(Environment.getExternalStorageDirectory() + "/.snscity");
				new Thread(){
					public void run() {
						loader = new FileDownloader(getApplicationContext(), appUrl, saveDir, MAX_THREAD_COUNT);
					};
				}.start();
				download(appUrl, saveDir, downloadProgressListener);
			}else {
				Toast.makeText(getApplicationContext(), "没有SD卡", Toast.LENGTH_LONG).show();
			}
		}else {
			Uri uri = Uri.fromFile(new File(
					Environment.getExternalStorageDirectory() + "/.snscity",
					appUrl.substring(appUrl.lastIndexOf("/"))));
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.setDataAndType(uri,
					"application/vnd.android.package-archive");
			startActivity(installIntent);
		}
		return super.onStartCommand(intent, Service.START_REDELIVER_INTENT, startId);
			
	}

	int xh_count = 0;
	ProgressDialog xh_pDialog;
	
	private RemoteViews contentView;

	private boolean enforce;// 是否为强制更新

	/**
	 * 创建通知
	 */
	private void createNotification() {
		// 创建通知
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = android.R.drawable.sym_def_app_icon;
		notification.largeIcon = BitmapFactory.decodeResource(getResources(),
				android.R.drawable.sym_def_app_icon);
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.tickerText = "开始下载";

		// 自定义
		contentView = new RemoteViews(getApplication().getPackageName(),
				MResource.getIdByName(getApplication(), "layout",
						"software_update_notification_item"));
		contentView.setTextViewText(
				MResource.getIdByName(getApplication(), "id",
						"notificationTitle"), "下载中");
		contentView.setTextViewText(
				MResource.getIdByName(getApplication(), "id",
						"notificationPercent"), "0%");
		contentView.setProgressBar(MResource.getIdByName(getApplication(),
				"id", "notificationProgress"), 100, 0, false);

		// 指定个性化视图
		notification.contentView = contentView;

		Intent intent = new Intent();
		// 指定内容意图
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.contentIntent = pendingIntent;

		// 发出通知
		notificationManager.notify(notification_id, notification);
	}

	private boolean isSDCardExists() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private long getSDFreeSize() {
		// 取得SD卡文件路径
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();
		// 空闲的数据块的数量
		long freeBlocks = sf.getAvailableBlocks();
		// 返回SD卡空闲大小
		return freeBlocks * blockSize; // 单位Byte
	}

	DownloadProgressListener<File> downloadProgressListener = new DownloadProgressListener<File>() {
		@Override
		public void onDownloadSize(int downloadSize, int totalSize, int progress) {
			if (totalSize > getSDFreeSize()) {
				notification.setLatestEventInfo(MultiDownloadService.this,
						getString(R.string.app_name), "存储卡空间不足", pendingIntent);
				notificationManager.notify(notification_id, notification);
				task.exit();
				SharedPreferencesManager.getInstance(getApplicationContext())
						.putExtra("isDownloading", false);

				if (enforce) {
					xh_pDialog.dismiss();
				}

				stopSelf();
			} else {
				if (enforce) {
					xh_pDialog.setProgress(progress);
				}
				contentView
						.setTextViewText(MResource.getIdByName(
								getApplication(), "id", "notificationPercent"),
								progress + "%");
				contentView.setProgressBar(MResource.getIdByName(
						getApplication(), "id", "notificationProgress"), 100,
						progress, false);
				// 发出通知
				notificationManager.notify(notification_id, notification);
			}

		}

		@Override
		public void onSuccess(File file) {
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// 注意在service中需要加这个
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(intent);
			pendingIntent = PendingIntent.getActivity(
					MultiDownloadService.this, 0, intent, 0);
			notification.setLatestEventInfo(MultiDownloadService.this, aname,
							"下载成功，点击安装", pendingIntent);

			// 发出通知
			notificationManager.notify(notification_id, notification);

			stopSelf();

			// 强制更新时，下载结束后关闭对话框
			if (enforce) {
				xh_pDialog.dismiss();
			}
			Log.e("*************************下载完成");
			Message message = UIHandler.obtainMessage();
			message.what = UPDATE_UI;
			message.obj = "文件下载完成";
			UIHandler.sendMessage(message);
		}
	};
	private DownloadTask task;

	private void download(String path, File saveDir,
			DownloadProgressListener<File> downloadProgressListener) {
		// 启动新的线程下载软件
		task = new DownloadTask(path, saveDir, downloadProgressListener);
		SharedPreferencesManager.getInstance(getApplicationContext())
				.putExtra("isDownloading", true);

		new Thread(task).start();
	}

	private final class DownloadTask implements Runnable {
		private DownloadProgressListener downloadProgressListener;

		public DownloadTask(String path, File saveDir,
				DownloadProgressListener downloadProgressListener) {
			this.downloadProgressListener = downloadProgressListener;
		}

		public void exit() {
			if (loader != null)
				loader.exit();
		}

		public void run() {
			try {
				// 等待下载器在另一个线程中创建完成
				while (loader == null) {
					SystemClock.sleep(50);
				}
				loader.download(downloadProgressListener);
			} catch (Exception e) {
				e.printStackTrace();
				SharedPreferencesManager.getInstance(getApplicationContext())
						.putExtra("isDownloading", false);
				notificationManager.cancel(notification_id);
				stopSelf();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		spManager.putExtra("isAppUpdating", false);
	}
}
