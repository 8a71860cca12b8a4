package com.greedygame.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONObject;

/**
 * Sends the HTTP requests and file downloads, attaching the same identity headers to each. Every
 * call builds a new DefaultHttpClient.
 */
public class NetworkHandler {
	
	
	private String APP_VERISON = "appv";
	private String SDK_VERISON = "sdkv";
	private String ANDROID_ID5 = "ai5";
	private String ANDROID_ID = "ai";
	private String DEVICE_ID = "deviceid";
	private String UU_ID = "uuid";
	private String ADVERTISER_ID = "advid";
	private String GAME_ENGINE = "game-engine";
	private String DEBUG = "debug";

	/**
	 * Receives values from 0 to 1. The value 1 is also sent when nothing is downloaded.
	 */
	public interface FileDownloadInterface {
		void progress (float progress);
	}

	//Common varibales
	private GlobalSingleton ggGlobals;
	private Context context;

	/*
	* NetworkHandler constructor to hold common variables required for the class
	* @param: _context is kept for later use and passed to the global singleton
	* @return: Nothing
	*/
	public NetworkHandler(Context _context){
		context = _context;
		ggGlobals = GlobalSingleton.getInstance(_context);
	}

	/*
	* setGreedyHeader is used for seting headers required to be send all the networkRequests
	* These parameters provide necessary informations regarding the state of the sdk.
	* @param: httpRequest of type HttpRequestBase chosen from the basic HttpRequests.
	* @return: Nothing
	*/
	private void setGreedyHeader(HttpRequestBase httpRequest){
		// Every header is added only when its getter returns non-null. Each getter runs once for
		// the test and once for the value, so the advertising id and package lookups happen twice
		// per request.
		if(getAdvID() != null){
			httpRequest.addHeader(ADVERTISER_ID,getAdvID());
		}
		if(ggGlobals.getDeviceOrAndroidMd5ID()!=null){
			httpRequest.addHeader(ANDROID_ID5,ggGlobals.getDeviceOrAndroidMd5ID());
		}
		if(ggGlobals.getAndroidID() != null){
			httpRequest.addHeader(ANDROID_ID,ggGlobals.getAndroidID());
		}
		if(ggGlobals.getDeviceID()!= null){
			httpRequest.addHeader(DEVICE_ID,ggGlobals.getDeviceID());
		}
		if(ggGlobals.getUUID() != null){
			httpRequest.addHeader(UU_ID,ggGlobals.getUUID());
		}
		if(ggGlobals.getVersion() != null){
			httpRequest.addHeader(SDK_VERISON,ggGlobals.getVersion());
		}
		if(getAppVerison() != null){
			httpRequest.addHeader(APP_VERISON, getAppVerison());
		}
		// GameEngine and Debug are static fields read at send time, so changes apply to the next
		// request.
		if(GreedyGameAgent.GameEngine != null){
			httpRequest.addHeader(GAME_ENGINE, GreedyGameAgent.GameEngine);
		}
		// The debug header is sent only as "1" and is absent otherwise.
		if(GreedyGameAgent.Debug){
			httpRequest.addHeader(DEBUG, "1");
		}
	}

	/*
	* getAppVerison is used to find the application's version code and version name, form them into a string
	* and return it to the calling method.
	* @param : nothing
	* @return: app Verison(versioncode:versionname)
	*/
	private String getAppVerison(){
		// Returns null when the package lookup fails, and callers then omit the appv header.
		String app_v = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(),0);
			int version_code = pInfo.versionCode;
			String version_name = pInfo.versionName;
			app_v = version_code+":"+version_name;

		}catch (PackageManager.NameNotFoundException e){
			Utilities.LogE("finding app build",e);
		}
		return app_v;
	}

	/*
	* getAdvID is used for getting advertising id, if the play services are unavailable, the error is only logged.
	* This is part of the Google play services api.
	* @param : nothing
	* @return: AdvtID
	*/
	private String getAdvID(){
		String AdvtID = null;
		try{
			try {
				// getAdvertisingIdInfo fetches the AdvertisingIdInfo of google play services which gives the AdvID
				AdvertisingIdClient.Info adInfo = null;

				// getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread.
				// Every failure below is logged and yields null, so the advid header is dropped
				// and the request still goes out.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				AdvtID =  adInfo.getId();

				//All the exception of play services are caught here
			} catch (IllegalStateException e) {
				Utilities.LogE("getAdvId",e);
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				Utilities.LogE("getAdvId",e);
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				Utilities.LogE("getAdvId",e);
				e.printStackTrace();
			}

		} catch (IOException e) {
			Utilities.LogE("getAdvId",e);
		}
		return AdvtID;
	}

	/*
	* get method do a simple http get request.
	* @param : a String url as a base url
	* @return: httpResponse, which is a basic request for get in HttpResponse format
	*/
	public HttpResponse get(String url) throws ClientProtocolException,IOException,URISyntaxException{
		HttpGet httpRequest = new HttpGet();
		HttpResponse httpResponse = null;
		httpRequest.getParams().setParameter(CoreProtocolPNames.USER_AGENT,System.getProperty("http.agent"));

		// Only spaces are replaced. Any other character that is illegal in a URI makes new URI
		// throw URISyntaxException to the caller.
		url = url.replace(" ", "%20"); /* some of the urls contain space(" "), should encode into "%20".
		                                * java.net.URI doesn't handle this
		                                */
		//set the url to the HttpRequest object
		URI website = new URI(url);
		httpRequest.setURI(website);

		setGreedyHeader(httpRequest);

		//httpclient is used for form the request and get response
		HttpClient httpclient = new DefaultHttpClient();
		// The response is returned unread, and the caller owns its entity.
		httpResponse  = httpclient.execute(httpRequest);

		return httpResponse;
	}

	/*
	* httppostjson do a simple http post with a json body.
	* @param : a String url as a base url
	* @param : JSONObject value
	* @return: httpResponse, which is a basic request for post json in HttpResponse format
	*/
	public HttpResponse postJSON(String url,JSONObject value) throws URISyntaxException,ClientProtocolException,IOException {
		HttpPost httpRequest = new HttpPost();
		HttpResponse httpResponse = null;
		httpRequest.getParams().setParameter(CoreProtocolPNames.USER_AGENT,System.getProperty("http.agent"));

		url = url.replace(" ","%20"); /* some of the urls contain space(" "), should encode into "%20".
		 							   * java.net.URI doesn't handle this
		                               */
		//set the url to the HttpRequest object
		URI website = new URI(url);
		httpRequest.setURI(website);

		setGreedyHeader(httpRequest);

		//adding json body to the requrest
		StringEntity se = new StringEntity(value.toString());
		httpRequest.setEntity(se);
		httpRequest.setHeader("Accept","application/json");
		httpRequest.setHeader("Content-type","application/json");

		//httpclient is used for form the request and get response
		HttpClient httpClient = new DefaultHttpClient();
		httpResponse = httpClient.execute(httpRequest);

		return httpResponse;
	}

	/*
	* post method do a simple http post with a form encoded body.
	* @param : a String url as a base url
	* @param : nameValuePair of string format
	* @return: httpResponse, which is a basic request for post in HttpResponse format
	*/
	public HttpResponse post(String url,List<NameValuePair> value) throws ClientProtocolException,IOException,URISyntaxException{
		HttpPost httpRequest = new HttpPost();
		HttpResponse httpResponse = null;
		httpRequest.getParams().setParameter(CoreProtocolPNames.USER_AGENT,System.getProperty("http.agent"));

		url = url.replace(" ", "%20"); /* some of the urls contain space(" "), should encode into "%20".
		                                * java.net.URI doesn't handle this
		                                */
		//set the url to the HttpRequest object
		URI website = new URI(url);
		httpRequest.setURI(website);

		setGreedyHeader(httpRequest);

		//if nameValuePair is null , there is no body for the request
		if(value!=null){
			// A null list sends a POST with no body, while an empty list sends an empty form body.
			httpRequest.setEntity(new UrlEncodedFormEntity(value));
		}

		//httpClient is used for form the request and get response
		HttpClient httpClient = new DefaultHttpClient();
		httpResponse = httpClient.execute(httpRequest);

		return httpResponse;
	}

	/*
	* download method saves the file at the given url to a local path.
	* @param : a String url as a base url
	* @param : ouput variable as a string writeable path for the file download is given
	* @param : fileDownloadInterface which return the download progress as float
	* @returns : nothing
	*/
	public void download(String url,String ouput,FileDownloadInterface fileDownloadInterface) throws IOException,FileCorruptException{

		url = url.replace(" ", "%20"); /*some of the urls contain space(" "), should encode into "%20".
											* java.net.URL doesn't handle this
										  */
		//set the url and headers from the sdk
		URL website = new URL(url);

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		long acceptedFileLength = 0;
		long total_downloaded = 0;
		try {
			//set the url to the httpUrlconnection and add respective headers to it
			connection = (HttpURLConnection) website.openConnection();
			if(ggGlobals.getAndroidID() != null){
				connection.addRequestProperty(ANDROID_ID, ggGlobals.getAndroidID());				
			}
			if(ggGlobals.getDeviceID() != null){
				connection.addRequestProperty(DEVICE_ID, ggGlobals.getDeviceID());
			}
			if(ggGlobals.getUUID() != null){
				connection.addRequestProperty(UU_ID,ggGlobals.getUUID());				
			}
			if(ggGlobals.getDeviceOrAndroidMd5ID() != null){
				connection.addRequestProperty(ANDROID_ID5, ggGlobals.getDeviceOrAndroidMd5ID());				
			}
			if(ggGlobals.getVersion() != null){
				connection.addRequestProperty(SDK_VERISON,ggGlobals.getVersion());				
			}
			if(getAppVerison() != null){
				connection.addRequestProperty(APP_VERISON, getAppVerison());				
			}
			if(getAdvID() != null){
				connection.addRequestProperty(ADVERTISER_ID, getAdvID());				
			}
			if(GreedyGameAgent.GameEngine != null){
				connection.addRequestProperty(GAME_ENGINE, GreedyGameAgent.GameEngine);
			}
			if(GreedyGameAgent.Debug){
				connection.addRequestProperty(DEBUG, "1");
			}
			// HttpURLConnection does not follow redirects that switch between http and https.
			connection.setInstanceFollowRedirects(true);
			connection.connect();

			/*Status code provides us with necessary information about the files state on the remote server*/
			int status_code = connection.getResponseCode();
			Utilities.LogI(String.format("[5.0] status = %d from url = %s",status_code,url));

			/*
			* For a 204 type of response, we break out of the connection as there is no need
			* for the sdk to keep downloading the file, which would reduce the network usage.
			*/

			switch (status_code) {
				// 204 counts as finished. Progress 1 is reported and any existing file is left
				// untouched.
				case HttpURLConnection.HTTP_NO_CONTENT: {
					Utilities.LogI("[5.1] File doesn't change no need to download.");
					connection.disconnect();
					if (fileDownloadInterface != null) {
						fileDownloadInterface.progress(1);
					}
					return;
				}
				default:{
					// For status 400 and above progress 1 is reported and an IOException is thrown,
					// so the caller does not treat the missing file as downloaded.
					if(status_code >= 400) {
						Utilities.LogI("[5.2] Error greater than 400.");
						/*For errornous status codes, theres no need for the sdk to
						attempt for a download*/
						if (fileDownloadInterface != null) {
							fileDownloadInterface.progress(1);
						}
						connection.disconnect();
						throw new IOException("[5.2] Error greater than 400. status = " + status_code);
					}
				}
			}

			//get the accepted content length(size of the file from the remove server) from the remote server
			acceptedFileLength = connection.getContentLength();
			// getContentLength gives -1 when the server sends no length. In that case progress is
			// never reported, any existing file is deleted, and the final length check is skipped.
			input = connection.getInputStream();

			byte data[] = new byte[4096];
			File file = new File(ouput);

			//checking for existence of the file and deletion of incomplete files prior to the download
			if (file.exists()) {
				total_downloaded = file.length();
				// A file whose size equals the announced length is kept and the body is not read.
				// Any other size is deleted and fetched again from byte zero, with no resume.
				if(acceptedFileLength == total_downloaded){
					if (fileDownloadInterface != null) {
						fileDownloadInterface.progress(1);
					}
					connection.disconnect();
					Utilities.LogI(String.format("[5.3] Already present to [%s] of length %d",ouput,acceptedFileLength));
					return;
				}
				file.delete();
			}
			//creating a new file at the required location
			file = new File(ouput);
			output = new FileOutputStream(file);
			total_downloaded = 0;
			int byte_count = 0;
			Utilities.LogI(String.format("[5.3] Saving to [%s] of length %d",ouput,acceptedFileLength));

			//reading the data from the remote server and writing it into the created file
			while ((byte_count = input.read(data)) != -1) {
				total_downloaded += byte_count;
				if (acceptedFileLength > 0 && fileDownloadInterface != null) {
					// Progress is a fraction of the announced length, e.g. 1024 of 4096 bytes
					// gives 0.25. It is reported only when the length is known.
					fileDownloadInterface.progress((float) total_downloaded / acceptedFileLength);
				}
				output.write(data, 0, byte_count);
			}
			
			//a size different from the announced content length means the file is incomplete, so it is removed
			if(acceptedFileLength >= 0 && acceptedFileLength != total_downloaded ) {
				FileCorruptException ie = new FileCorruptException("[5.4] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.");
				Utilities.LogE("[5.5] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.", ie);
				output.flush();
				// The stream is flushed before deletion and closed in the finally block. The
				// exception is thrown only after the delete attempt.
				boolean isFileRemoved = file.delete();
				if(isFileRemoved) {
					Utilities.LogI("[5.6] File has been deleted successfully.");
				}
				
				throw ie;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				throw e;
			}

			// This runs on every exit path, including the early returns that already disconnected.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
