package com.symevio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.symevio.utils.BannerlUtil;
import com.symevio.utils.DeviceUtil;
import com.symevio.utils.Md5Encrypt;
import com.symevio.utils.SharedPreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdWhirlManager {
	/**
	 * WeakReference to the context we are running in.
	 */
	private WeakReference<Context> contextReference;

	/** Channel and app keys with their secret keys. */
	private String chkey;
	private String appkey;
	private String ch_secret_key;
	private String app_secret_key;

	public Location location;

	public String deviceIDHash;

	public String localeString;

	public String keyAdWhirl;
	/** Request timestamp, also part of the token. */
	private Long time;

	/**
	 * List of Rations parsed from the last server response.
	 */
	private List<Ration> rationsList;

	/** Current Ration to be processed. */

	Ration nextRation;

	Iterator<Ration> rollovers;

	private static final String PREFS_STRING_CONFIG = "config";
	private static final String PREFS_STRING_TIMESTAMP = "timestamp";

	/**
	 * Instantiates a new AdWhirlManager with the given context and keys.
	 * 
	 * @param contextReference
	 *            the context to use to obtain device information
	 * @param chkey
	 *            the channel key
	 * @param appkey
	 *            the app key
	 * @param ch_secret_key
	 *            the channel secret key
	 * @param app_secret_key
	 *            the app secret key
	 */
	public AdWhirlManager(WeakReference<Context> contextReference, String chkey,String appkey, String ch_secret_key, String app_secret_key) {

		Log.i("Creating adWhirlManager...");

		this.contextReference = contextReference;

		this.chkey = chkey;
		
		this.appkey = appkey;
		
		this.ch_secret_key = ch_secret_key;
		
		this.app_secret_key = app_secret_key;

	}

	/**
	 * Retrieves the current Ration to be used.
	 * 
	 * @return the current Ration
	 */
	public Ration getRollover() {
		// Returns null until a server response has been parsed, since only parseRationsJson
		// assigns rollovers.
		if (rollovers == null) {
			return null;
		}

		// Once the list is used up, this call rewinds and returns the last Ration again. The next
		// call starts over at the first one, so with rations A and B the calls give A, B, B, A.
		if (rollovers.hasNext()) {
			nextRation = rollovers.next();
		} else {
			this.resetRollover();
		}
		return nextRation;
	}

	/**
	 * Resets the current Ration to the first Ration.
	 */
	public void resetRollover() {
		// Needs rationsList to have been set by a parsed response.
		rollovers = rationsList.iterator();
	}

	/**
	 * Builds the request parameters, fetches the ad configuration from the
	 * server and parses it.
	 */
	public void fetchConfig() {

		Log.e("into adManager FetchConfig");

		Context context = contextReference.get();
		if (context == null) {
			return;
		}

		try {
			paramsSBuffer = new StringBuffer();
			Log.e("into adManager FetchConfig url");
			List <NameValuePair> params = new ArrayList<NameValuePair>();
			  params.add(new BasicNameValuePair("n", ConstantObj.AD_COUNT+""));
			  params.add(new BasicNameValuePair("mt", "2"));
			  params.add(new BasicNameValuePair("chkey", chkey));
			  params.add(new BasicNameValuePair("akey", appkey));
			  params.add(new BasicNameValuePair("wct", "1"));
			  params.add(new BasicNameValuePair("pt", "0"));
			  params.add(new BasicNameValuePair("appv", DeviceUtil.getVersion(context)));
			  params.add(new BasicNameValuePair("w", "3"));
			  params.add(new BasicNameValuePair("h", "3"));
			  // Only the model and brand are URL-encoded here; every other value goes into the
			  // query as it is.
			  params.add(new BasicNameValuePair("tp",  URLEncoder.encode(DeviceUtil.getPhoneModel(), "UTF-8")));
			  params.add(new BasicNameValuePair("brd", URLEncoder.encode(DeviceUtil.getPhoneManuf(), "UTF-8")));
			  params.add(new BasicNameValuePair("os", ConstantObj.DEVICE_OS+""));
			  params.add(new BasicNameValuePair("osv", DeviceUtil.getOSVersion()));
			  params.add(new BasicNameValuePair("idfa", ""));
			  params.add(new BasicNameValuePair("sw", DeviceUtil.getScreenWidth(context)+""));
			  params.add(new BasicNameValuePair("sh", DeviceUtil.getScreenHeight(context)+""));
			  params.add(new BasicNameValuePair("sden", "2"));
			  params.add(new BasicNameValuePair("imsi", DeviceUtil.getIMSI(context)));
			  params.add(new BasicNameValuePair("ori", DeviceUtil.getDeviceOrc(context)+""));
			  params.add(new BasicNameValuePair("cr", DeviceUtil.getPhoneType(context)));
			  params.add(new BasicNameValuePair("lon", "0"));
			  params.add(new BasicNameValuePair("lat", "0"));
			  params.add(new BasicNameValuePair("lt", "0"));
			  params.add(new BasicNameValuePair("pkg_list", ""));
			  params.add(new BasicNameValuePair("iccid", DeviceUtil.getIccid(context)));
			  params.add(new BasicNameValuePair("nt", BannerlUtil.GetNetworkType(context)+""));
			  params.add(new BasicNameValuePair("dt", DeviceUtil.isTablet(context)+""));
			  params.add(new BasicNameValuePair("uuid", DeviceUtil.getDeviceId(context)));
			  params.add(new BasicNameValuePair("mac", DeviceUtil.getMac(context)));
			  params.add(new BasicNameValuePair("imei", DeviceUtil.getDeviceIMEI(context)));
			  params.add(new BasicNameValuePair("bundle", DeviceUtil.getPackageName(context)));
			  params.add(new BasicNameValuePair("lang", DeviceUtil.getSysLanauage(context)));
			  // The time must be set before getToken runs, because the token hashes this same
			  // value. The server can then match the token against the "time" parameter sent with
			  // it.
			  time = System.currentTimeMillis();
			  params.add(new BasicNameValuePair("time", time+""));
			  params.add(new BasicNameValuePair("token", this.getToken(context)));
			  for (int i = 0; i < params.size(); i++) {
				  // Each pair ends with "&". The last one is cut off when the URL is built.
				  paramsSBuffer.append(params.get(i).getName() + "=" +params.get(i).getValue()+"&");
				}
		} catch (Exception e) {
		}

		Log.e("Stored config info not present or expired, fetching fresh data");
		
		Log.e("paramsSBuffer.toString() "+paramsSBuffer.toString());

		System.setProperty("http.keepAlive", "false"); 

		HttpURLConnection conn = null; 
		try { 
			// The "symevio.base_url" system property overrides ConstantObj.BASE_URL. The
			// parameters are appended directly to it, so the base must already end with the query
			// separator.
			URL url = new URL( System.getProperty("symevio.base_url", ConstantObj.BASE_URL) +paramsSBuffer.substring(0, paramsSBuffer.length()-1)); 
			Log.i("url==="+url); 
			conn = (HttpURLConnection) url.openConnection(); 
			conn.setConnectTimeout(5000); 
			conn.setRequestMethod("GET"); 
			// The Connection: close header is only sent on API levels above HONEYCOMB_MR2.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
				conn.setRequestProperty("Connection", "close"); 
				Log.i("conn.setRequestProperty(Connection, close"); 
				} 
			InputStream inStream = conn.getInputStream();
			String jsonString = convertStreamToString(inStream);
			Log.i("jsonString == "+jsonString);
			// A null string from convertStreamToString ends up in the NullPointerException handler
			// of parseConfigurationString.
			parseConfigurationString(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 把InputStream转换成字符串
	 * @param is 输入流
	 * @return 字符串
	 */
	private String convertStreamToString(InputStream is) {

	    // Bytes are decoded with the platform default charset.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);

	    StringBuilder sb = new StringBuilder();

	    String line = null;

	    try {

	        while ((line = reader.readLine()) != null) {

	            // Every line, including the last, gets a trailing "\n".
	            sb.append(line + "\n");

	        }

	    } catch (IOException e) {

	        Log.e("Caught IOException in convertStreamToString()", e);

	        return null;

	    } finally {

	        try {

	            is.close();

	        } catch (IOException e) {

	            Log.e("Caught IOException in convertStreamToString()", e);

	            // Returning from finally discards the text read so far, so the caller gets null.
	            return null;

	        }

	    }

	    return sb.toString();

	}

	/**
	 * Takes in a JSON string and parses it into data objects
	 * 
	 * @param jsonString
	 */
	private void parseConfigurationString(String jsonString) {

		Log.d("Received jsonString: " + jsonString);
		try {

			JSONObject json = new JSONObject(jsonString);
			// Parse Rations
			
			parseRationsJson(json.getJSONArray("ad"));
		
		} catch (JSONException e) {
			Log.e("Unable to parse response from JSON. This may or may not be fatal.", e);
		} catch (NullPointerException e) {
			Log.e("Unable to parse response from JSON. This may or may not be fatal.", e);
		}
	}

	/**
	 * Takes in a JSON array of rations and parses them into data objects
	 * 
	 * @param json
	 */
	private void parseRationsJson(JSONArray json) {
		// The previous list is replaced before parsing begins. If a JSONException occurs, only the
		// rations read before the bad entry are kept, and any later ones are dropped.
		this.rationsList = new ArrayList<Ration>();

		int i = 0;
		try {

			for (i = 0; i < json.length(); i++) {

				JSONObject jsonRation = json.getJSONObject(i);

				if (jsonRation != null) {
					Ration rtn = new Ration();
					// getString and getInt throw when a key is missing, so every one of these
					// fields is required.
					rtn.adi = jsonRation.getString("adi");
					rtn.act = jsonRation.getInt("act");
					rtn.at = jsonRation.getInt("at");
					rtn.ai = jsonRation.getString("ai");
					rtn.tit = jsonRation.getString("tit");
					rtn.st = jsonRation.getString("st");
					rtn.txt = jsonRation.getString("txt");
					rtn.icon = jsonRation.getString("icon");
					rtn.acti = jsonRation.getString("acti");
					rtn.img = jsonRation.getString("img");
					rtn.hs = jsonRation.getString("hs");
					rtn.al = jsonRation.getString("al");
					rtn.es = this.genEsAndEcStringArray(jsonRation.getJSONArray("es"));
					rtn.ec = this.genEsAndEcStringArray(jsonRation.getJSONArray("ec"));
					rtn.ed = this.genEsAndEcStringArray(jsonRation.getJSONArray("ed"));
					rtn.ei = this.genEsAndEcStringArray(jsonRation.getJSONArray("ei"));
					rtn.pname = jsonRation.getString("pname");
					rtn.aname = jsonRation.getString("aname");
					// Later act == 1 rations overwrite the values stored by earlier ones. ed and
					// ei are stored in Arrays.toString form, "[a, b]", which AppInstallReceiver
					// parses back.
					if (rtn.act == 1 ) {
						SharedPreferencesManager.getInstance(contextReference.get()).putExtra("ed", Arrays.toString(rtn.ed));
						SharedPreferencesManager.getInstance(contextReference.get()).putExtra("ei", Arrays.toString(rtn.ei));
						SharedPreferencesManager.getInstance(contextReference.get()).putExtra("pname", rtn.pname);
						SharedPreferencesManager.getInstance(contextReference.get()).putExtra("aname", rtn.aname);
						Log.i("SharedPreferencesManager.getInstance(this.contextReference.get()).getString=== "+SharedPreferencesManager.getInstance(this.contextReference.get()).getString("ed"));
						Log.i("SharedPreferencesManager.getInstance(this.contextReference.get()).getString=== "+SharedPreferencesManager.getInstance(this.contextReference.get()).getString("ei"));
					}
					this.rationsList.add(rtn);

				}
			}
		} catch (JSONException e) {
			Log.e(
					"JSONException in parsing config.rations JSON. This may or may not be fatal.",
					e);
		}

		// Rollover restarts at the first ration of the new list, even after a partial parse.
		this.rollovers = this.rationsList.iterator();
		Log.i("this.rollovers"+this.rollovers.toString());
	}

	public String[] genEsAndEcStringArray (JSONArray jsonArray){
		// An element that fails to read leaves a null slot. An empty array gives an empty result.
		String[] strings = new String[jsonArray.length()] ;
		for (int j = 0; j < jsonArray.length(); j++) {
			try {
				strings[j] = jsonArray.getString(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return strings;
	}

	/**
	 * Gets the last known Location if a location permission is granted.
	 * 
	 * @return the last known Location, or null
	 */
	public Location getLocation() {

		if (this.contextReference == null){
			return null;
		}

		Context context = this.contextReference.get();
		if (context == null){
			return null;
		}

		// This local shadows the public location field, so the field is left unchanged.
		Location location = null;

		// Fine permission uses GPS. Otherwise coarse permission uses the network provider. Without
		// either permission the method returns null.
		if (context
				.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		} else if (context
				.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			location = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return location;
	}

	StringBuffer paramsSBuffer;
	
	private String getToken(Context context){
		  StringBuilder token = new StringBuilder();
		  // The order and the literal parts must match the server's own computation of the token.
		  // time must already hold the value sent in the query.
		  token.append(this.app_secret_key);
		  token.append(DeviceUtil.getDeviceId(context));
		  token.append("");
		  token.append(DeviceUtil.getDeviceIMEI(context));
		  token.append("0");
		  token.append(DeviceUtil.getPhoneType(context));
		  token.append(DeviceUtil.getPackageName(context));
		  token.append(time);
		  token.append(this.appkey);
		  token.append(this.chkey);
		  token.append(this.ch_secret_key);
		  Log.e("getToken Md5Encrypt "+Md5Encrypt.encrypt(token.toString()));
		  // The hash is computed a second time; both results are the same.
		  return Md5Encrypt.encrypt(token.toString());
	  }
}
