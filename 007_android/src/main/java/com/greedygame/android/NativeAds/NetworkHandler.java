/*
 * Performs HTTP traffic: GET, form POST and JSON POST each use a fresh Apache HttpClient, and file
 * downloads use HttpURLConnection with progress reporting. Every Apache request carries the system
 * user agent and, when available, device id and version headers from a GreedyGlobals built from
 * the given context. Spaces in URLs are replaced with %20 before parsing, and any other escaping
 * is left to the caller. Responses are returned to the caller unread.
 */
package com.greedygame.android.NativeAds;

import android.content.Context;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.Helper.Utilities;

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
import org.json.JSONObject;

public class NetworkHandler {
	/**
	 * Receives download progress as a fraction from 0 to 1. It may be called many times, and it
	 * gets 1.0 when no body is fetched.
	 */
	public interface  FileDownloadInterface {
		public void progress(float p);
	}
	
	private GreedyGlobals ggGlobals;
	
	public NetworkHandler(Context context) {
		ggGlobals = new GreedyGlobals(context);
	}
	
	/**
	 * Each header is added only when its value is non-null, so a missing device id or version just
	 * leaves that header out.
	 */
	private void setGreedyHeader(HttpRequestBase request) {
		if (ggGlobals.getDeviceMd5ID() != null) {
			request.addHeader("DEVICE_UNIQUE_ID", ggGlobals.getDeviceMd5ID());
		}
		if (ggGlobals.getVersion() != null) {
			request.addHeader("SDK_VERSION", ggGlobals.getVersion());
		}
	}
	
	/**
	 * Perform a http GET query with the given {@code url}.
	 * 
	 * @param url
	 *            the URL of the request
	 * @return the http response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException 
	 */
	public HttpResponse get(String url) throws ClientProtocolException,
			IOException, URISyntaxException {
		HttpGet request = new HttpGet();
		request.getParams().setParameter("http.useragent",
                System.getProperty("http.agent"));
		
		// Only spaces are escaped here; any other character the URI parser rejects makes it throw
		// URISyntaxException.
		url = url.replace(" ", "%20");
		URI website = new URI(url);
		request.setURI(website);
		setGreedyHeader(request);

		HttpClient httpclient = new DefaultHttpClient();
		return httpclient.execute(request);
	}
	
	public HttpResponse postJSON(String url, JSONObject value) throws URISyntaxException, ClientProtocolException, IOException {
		HttpPost request = new HttpPost();
		request.getParams().setParameter("http.useragent",
                System.getProperty("http.agent"));
		
		url = url.replace(" ", "%20");
		URI website = new URI(url);
		request.setURI(website);
		setGreedyHeader(request);
		
		// The body is the JSON object's text, and the content-type header marks it as JSON.
		StringEntity se = new StringEntity(value.toString());
		request.setEntity(se);
		request.setHeader("Accept", "application/json");
	    request.setHeader("Content-type", "application/json");
		HttpClient httpclient = new DefaultHttpClient();
		return httpclient.execute(request);
	}
	
	/**
	 * Perform a http POST query with the given {@code url} and form-encoded
	 * {@code value}.
	 * 
	 * @param url
	 *            the URL of the request
	 * @param value
	 *            the form parameters, may be null
	 * @return the http response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException 
	 */
	public HttpResponse post(String url, List<NameValuePair> value)
			throws ClientProtocolException, IOException, URISyntaxException {

		HttpPost request = new HttpPost();
		request.getParams().setParameter("http.useragent",
                System.getProperty("http.agent"));
		
		url = url.replace(" ", "%20");
		URI website = new URI(url);
		request.setURI(website);
		setGreedyHeader(request);
		
		// With null parameters the POST is sent with no body.
		if (value != null) {
			request.setEntity(new UrlEncodedFormEntity(value));
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(request);
		// The status code is only logged; error codes are returned to the caller like any other
		// response.
		int statusCode = response.getStatusLine().getStatusCode();
		Utilities.LogD(Integer.toString(statusCode));
		return response;
	}
	
	/**
	 * Download the file from the given {@code url} and store it to {@code out},
	 * optionally notifying the specified {@code fileDownloadInterface}.
	 * 
	 * @param url
	 *            the url
	 * @param out
	 *            the out file
	 * @param fileDownloadInterface
	 *            the progress listener, may be null
	 * @throws IOException
	 * @throws FileCorruptException 
	 */
	
	public void download(String url, String out, FileDownloadInterface fileDownloadInterface) throws IOException, FileCorruptException {
		
			url = url.replace(" ", "%20");
		
		URL website = new URL(url);
		InputStream inStream = null;
		OutputStream outStream = null;
		HttpURLConnection connection = null;
		
		int acceptedFileLength = 0;
		File file=null;
		long total_downloaded=0;
		
		try {
			connection = (HttpURLConnection) website.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.connect();
			int statusCode = connection.getResponseCode();
			
			Utilities.LogD(String.format("Response %d from %s", statusCode, url));
			
			// A 204 means there is nothing new: the listener is told the download is complete, and
			// no file is opened at out.
			if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
				Utilities.LogD("File doesn't change no need to download.");
				connection.disconnect();
				if (fileDownloadInterface != null) {
					fileDownloadInterface.progress(1.0f);
				}
				return;
			} else if (statusCode >= 400) {
				Utilities.LogD("Error greater than 400.");
				if (fileDownloadInterface != null) {
					fileDownloadInterface.progress(1.0f);
				}
				connection.disconnect();
				throw new IOException("Download failed with status " + statusCode);
			}
			
			acceptedFileLength = connection.getContentLength();
			inStream = connection.getInputStream();
			
			byte[] data = new byte[4096];
			int byte_count = 0;
			total_downloaded = 0;
			// The target file is created or truncated only after the status checks pass.
			file = new File(out);
			outStream = new FileOutputStream(file);
			
			Utilities.LogD(String.format("Saving to [%s] of length %d", out, acceptedFileLength));
			
			while ((byte_count = inStream.read(data)) != -1) {
				total_downloaded += byte_count;
				// Progress is reported only when the server gave a positive length; for example,
				// 1024 of 4096 bytes gives 0.25.
				if (acceptedFileLength > 0) {
					if (fileDownloadInterface != null) {
						fileDownloadInterface.progress(1.0f * (float)total_downloaded / acceptedFileLength);
					}		
				}
				outStream.write(data, 0, byte_count);
			}
			
			Utilities.LogD(String.format("File has been downloaded with acceptedFileLength = %d, total_downloaded = %d", acceptedFileLength, total_downloaded));
			
			// If the byte count differs from the declared length, say 4000 read of 4096, the
			// partial file is deleted and FileCorruptException is thrown.
			if (acceptedFileLength != total_downloaded) {
				FileCorruptException ie=new FileCorruptException("acceptedFileLength and total_downloaded mismatched!. Might be corrupt.");
				Utilities.LogE("acceptedFileLength and total_downloaded mismatched!. Might be corrupt.",ie);
				
				outStream.flush();
				boolean isFileRemoved =file.delete();
				if(isFileRemoved){
					Utilities.LogD("File has been deleted successfully.");
				}
				
				throw ie;
			}

		} catch (IOException e) {
			throw e;
		} finally {
			// Closes the output stream first and then the input stream; a failure while closing is
			// rethrown and replaces any exception already being thrown.
			try {
				if(outStream!=null){
					outStream.close();
				}
				if(inStream!=null){
					inStream.close();
				}
			} catch (IOException e) {
				throw e;
			}

			// Releases the connection once the streams are closed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
