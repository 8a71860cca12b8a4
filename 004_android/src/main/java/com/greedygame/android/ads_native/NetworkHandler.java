/*
 * Sends HTTP requests for the SDK through Apache HttpClient: GET, JSON POST and form-encoded POST.
 * Each request carries the system http.agent user agent, spaces encoded as %20, and device-ID and
 * SDK-version headers from GreedyGlobals. Each call builds a new DefaultHttpClient and returns the
 * raw response, so the caller reads its status and entity. download streams a URL into a file
 * through HttpURLConnection and reports progress as a fraction through FileDownloadInterface. It
 * treats 204 as nothing to fetch and 400 or above as an error, and it deletes the file when the
 * byte count differs from Content-Length.
 */
package com.greedygame.android.ads_native;

import android.content.Context;

import com.greedygame.android.GreedyGlobals;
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
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class NetworkHandler {	
	private GreedyGlobals ggGlobals = null;
	public NetworkHandler(Context _context){
		
		// The globals instance is fetched once here and read again for headers on every request.
		ggGlobals = GreedyGlobals.getInstanceWithContext(_context); 
	}
	/**
	 * Each header is left out when its value is null rather than sent empty.
	 */
	private void setGreedyHeader(HttpRequestBase request){		
		if(ggGlobals.getDeviceOrAndroidMd5ID() != null)
			request.addHeader("DEVICE-UNIQUE-ID", ggGlobals.getDeviceOrAndroidMd5ID());
		if(ggGlobals.getVersion() != null)
			request.addHeader("SDK-VERSION", ggGlobals.getVersion());
	}
	/***
	 * GET request to server
	 * @param url URL to request
	 * @return Http Response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public HttpResponse get(String url) throws ClientProtocolException, IOException, URISyntaxException{		 
		HttpGet request = new HttpGet();
		
		request.getParams().setParameter(HttpProtocolParams.USER_AGENT, System.getProperty("http.agent"));
		// spaces are not allowed in the URI
		url = url.replace(" ", "%20");
		URI website = new URI(url);  
		request.setURI(website);
		setGreedyHeader(request);		
        // sends the request to the server
        HttpClient httpclient = new DefaultHttpClient();
        // A new client is made per call, and the response entity is returned unread for the caller
        // to consume.
        HttpResponse response = httpclient.execute(request); 

        // receives the response
        return response;
	}
	public HttpResponse postJSON(String url, JSONObject value) throws URISyntaxException, ClientProtocolException, IOException{		
		HttpPost request = new HttpPost();
		
		request.getParams().setParameter(HttpProtocolParams.USER_AGENT, System.getProperty("http.agent"));
		// spaces are not allowed in the URI
		url = url.replace(" ", "%20");
		URI website = new URI(url);  
		request.setURI(website);
		setGreedyHeader(request);		
		StringEntity se = new StringEntity(value.toString());  
		request.setEntity(se);
		request.setHeader("Accept", "application/json");
	    request.setHeader("Content-type", "application/json");  
	    
        // sends the request to the server
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(request); 

        // receives the response
        return response;
	}
	/***
	 * URL Encoded Post request to server
	 * @param url URL where to post
	 * @param value List of arguments in key/value in NameValuePair
	 * @return Http Response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	
	public HttpResponse post(String url,List<NameValuePair> value) throws ClientProtocolException, IOException, URISyntaxException{		
		HttpPost request = new HttpPost();
		
		request.getParams().setParameter(HttpProtocolParams.USER_AGENT, System.getProperty("http.agent"));
		// spaces are not allowed in the URI
		url = url.replace(" ", "%20");
		URI website = new URI(url);  
		request.setURI(website);
		setGreedyHeader(request);		
		// A null list sends the POST with no body.
		if(value != null)
			request.setEntity(new UrlEncodedFormEntity(value));
        
        // sends the request to the server
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(request); 

        // receives the response
        return response;
	}
	
	/***
	 * Downloads the file at url into out, reporting progress when the length is known
	 * @param url
	 * @param out
	 * @param fileDownloadInterface
	 * @throws IOException
	 * @throws FileCorruptException
	 */
	public void download(String url, String out, FileDownloadInterface fileDownloadInterface) throws IOException, FileCorruptException{		
		url = url.replace(" ", "%20");
	    final URL website = new URL(url);
	    InputStream in = null;
	    OutputStream os = null;
	    HttpURLConnection connection = null;
	    // getContentLength returns -1 when the length is unknown, which disables progress and the
	    // size check below.
	    int acceptedFileLength = 0;
	    boolean isFileRemoved = false;
	    File file = null;
	    long total_downloaded = 0;
	    try {
	        connection = (HttpURLConnection) website.openConnection();
	        connection.setInstanceFollowRedirects(true);
	        connection.connect();
	        int statusCode = connection.getResponseCode();
	        Utilities.LogD(String.format("[5.0] status = %d from url = %s",statusCode,url));
	        // A 204 reports full progress and returns without opening or writing the output file,
	        // so any existing file stays as it was.
	        if(statusCode == HttpURLConnection.HTTP_NO_CONTENT){
	        	Utilities.LogD("[5.1] File doesn't change no need to download.");
	        	connection.disconnect();
	        	if(fileDownloadInterface != null)
					fileDownloadInterface.progress(1.0f);
	        	return;
	        }else if(statusCode >= HttpURLConnection.HTTP_BAD_REQUEST){
	        	Utilities.LogD("[5.2] Error greater than 400.");
	        	if(fileDownloadInterface != null)
					fileDownloadInterface.progress(1.0f);
	        	connection.disconnect();
	        	throw new IOException("[5.2] Error greater than 400. status = " + statusCode);
	        }
	        acceptedFileLength = connection.getContentLength();
	        in = connection.getInputStream();
	        byte[] data = new byte[4096];
	        int byte_count = 0;
	        
	        file = new File(out);
	        os = new FileOutputStream(file);
	        total_downloaded = 0;
	        byte_count = 0;
	        Utilities.LogD(String.format("[5.3] Saving to [%s] of length %d",out, acceptedFileLength));
	        while ((byte_count = in.read(data)) != -1) {
	        	total_downloaded += byte_count;
	        	// Progress is a fraction: 4096 of 16384 bytes gives 0.25; nothing is reported when
	        	// the length is unknown.
	        	if(acceptedFileLength > 0 && fileDownloadInterface != null)
	        		fileDownloadInterface.progress(total_downloaded*1.0F/acceptedFileLength);
	            os.write(data, 0, byte_count);
	        }
	        // If the header said 10000 but 8192 bytes arrived, the partial file is deleted and
	        // FileCorruptException is thrown; the stream is still closed in the finally block.
	        if (acceptedFileLength >= 0 && acceptedFileLength != total_downloaded) {
	          FileCorruptException ie = new FileCorruptException("[5.4] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.");
	          Utilities.LogE("[5.5] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.", ie);
	          os.flush();
	          isFileRemoved = file.delete();
	          if(isFileRemoved){
	        	  Utilities.LogD("[5.6] File has been deleted successfully.");
	          }
	          throw ie;
	        }
	    } catch (IOException e) {	        
	        throw e;
	    } finally {
	        // An IOException thrown while closing replaces any exception already in flight.
	        try {
	            if (os != null) {
	                os.close();
	            }
	            if(in != null){
	            	in.close();
	            }
	        } catch (IOException e) {	        	
	             throw e;
	        }
	        // Disconnecting here also covers the early returns, which have already disconnected
	        // once.
	        if (connection != null) {
	            connection.disconnect();
	        }
	    }
	}
	/**
	 * progress receives a fraction from 0 to 1.0, not a percentage; 1.0 is also sent on the 204
	 * and error paths.
	 */
	public interface FileDownloadInterface {
		public void progress(float percent);
	}
}
