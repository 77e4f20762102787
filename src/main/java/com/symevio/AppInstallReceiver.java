package com.symevio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.symevio.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AppInstallReceiver extends BroadcastReceiver{

	private Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		// Only package installs are handled. The data URI's scheme-specific part is the installed
		// package name.
		if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
            String packageName = intent.getData().getSchemeSpecificPart();
            Toast.makeText(context, "有应用被添加"+packageName, Toast.LENGTH_LONG).show();
            String pname = SharedPreferencesManager.getInstance(context).getString("pname");
            // pname is the value stored for an act == 1 ration. equals also covers a null pname.
            if (packageName.equals(pname)) {
				String ei = SharedPreferencesManager.getInstance(context).getString("ei");
				Log.i("a============i"+ei);
				reportInstall(ei);
			}
        }
	}
	
	private void reportInstall(String ei) {
		// ei has Arrays.toString form. Dropping the brackets, splitting on "," and trimming turns
		// "[u1, u2]" into "u1" and "u2".
		String str = ei.substring(1, ei.length()-1);
		String[] installUrls = str.split(","); 
		for (int i = 0; i < installUrls.length; i++) {
			// Each URL is reported on its own thread.
			new Thread(new InstallReportRunnable(installUrls[i].trim())).start();
		}
	}
	
	private class InstallReportRunnable implements Runnable{
			String url;
			public InstallReportRunnable (String url){
				this.url = url;
			} 
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					Log.e("HttpClient url"+url.replace("\\", ""));
					// Backslashes are removed so JSON-escaped slashes such as "\/" become "/".
					HttpGet httpGet = new HttpGet(url.replace("\\", ""));
					HttpResponse response = httpClient.execute(httpGet);
					String showReportJsonString = EntityUtils.toString(response.getEntity());
					Log.i("showReportJsonString="+showReportJsonString);
					JSONObject reportObj = new  JSONObject (showReportJsonString);
					// A ret of zero or below counts as a failed report.
					if (reportObj.getInt("ret")<=0) {
						//report fail
						synchronized (SharedPreferencesManager.class) {
							String[] failDataShare = SharedPreferencesManager.getInstance(mContext).getSharedPreference("failData");
							List<String> failData = new ArrayList<String>(Arrays.asList(failDataShare));
							// The stored URL is the unstripped form, with any backslashes still in
							// it.
							failData.add(this.url);
							SharedPreferencesManager.getInstance(mContext).setSharedPreference("failData", failData);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

}
