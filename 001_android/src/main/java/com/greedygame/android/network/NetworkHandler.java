/*
 * Builds and sends the SDK's HTTP traffic: GET, form POST and JSON POST requests over
 * HttpURLConnection, header setup for Volley string requests, and file downloads to a local path.
 * The connection and download methods first replace spaces in the URL with %20, then attach
 * identifying headers read from GlobalSingleton, GlobalDeviceSingleton and GreedyGameAgent fields,
 * each only when its value is non-null. The connection methods write any body, connect and return
 * the open connection, so reading the response and disconnecting stay with the caller. The beacon
 * form of postJSON builds its query string through addParams, and getQuery form-encodes the pairs
 * used in both POST bodies and query strings.
 */
package com.greedygame.android.network;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalDeviceSingleton;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.jobs.GreedyStringRequest;
import com.greedygame.android.jobs.VolleyManager;
import com.greedygame.android.logger.GGLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHandler {

    private Context context;
    /**
     * Header names sent with requests; several also appear as literal query parameter names in
     * addParams, so a rename here does not change what addParams sends.
     */
    private String APP_VERSION = "appv";
    private String SDK_VERSION = "sdkv";
    private String ANDROID_ID5 = "ai5";
    private String ANDROID_ID = "ai";
    private String DEVICE_ID = "deviceid";
    private String UU_ID = "uuid";
    private String ADVERTISER_ID = "advid";
    private String GAME_ENGINE = "game-engine";
    private String DEBUG = "debug";
    private GlobalSingleton ggGlobals;
    private GlobalDeviceSingleton ggDeviceGlobals;

    /**
     * Captures the two singletons once, but every header and parameter value is read from them
     * again on each call, so later changes in those singletons reach the next request without a
     * new instance.
     */
    public NetworkHandler() {
        this.context = GlobalSingleton.getInstance().getContext();
        ggGlobals = GlobalSingleton.getInstance();
        ggDeviceGlobals = GlobalDeviceSingleton.getInstance();
    }

    /**
     * Each header is sent only when its value is non-null. The debug header is sent only while
     * GreedyGameAgent.Debug is set, and then always as "1". setGreedyHeaderForVolley and download send the
     * same set and must be kept in step with this one.
     */
    private void setGreedyHeader(HttpURLConnection request){

        if(ggDeviceGlobals.getai5()!=null){
            request.setRequestProperty(ANDROID_ID5,ggDeviceGlobals.getai5());
        }
        if (ggDeviceGlobals.getAndroidID() != null) {
            request.setRequestProperty(ANDROID_ID, ggDeviceGlobals.getAndroidID());
        }
        if (ggDeviceGlobals.getDeviceID() != null) {
            request.setRequestProperty(DEVICE_ID, ggDeviceGlobals.getDeviceID());
        }
        if (ggGlobals.getUUID() != null) {
            request.setRequestProperty(UU_ID, ggGlobals.getUUID());
        }
        if (ggGlobals.getVersion() != null) {
            request.setRequestProperty(SDK_VERSION, ggGlobals.getVersion());
        }
        if (ggGlobals.getVersionCodeName() != null) {
            request.setRequestProperty(APP_VERSION, ggGlobals.getVersionCodeName());
        }
        if(GreedyGameAgent.GameEngine != null) {
            request.setRequestProperty(GAME_ENGINE, GreedyGameAgent.GameEngine);
        }
        if(GreedyGameAgent.Debug){
            request.setRequestProperty(DEBUG,"1");
        }
    }

    /**
     * Mirrors setGreedyHeader for a Volley request, with the same names, null checks and debug
     * rule, so both transports identify the device the same way.
     */
    public void setGreedyHeaderForVolley(GreedyStringRequest request){

        if(ggDeviceGlobals.getai5()!=null){
            request.setCustomHeaders(ANDROID_ID5,ggDeviceGlobals.getai5());
        }
        if (ggDeviceGlobals.getAndroidID() != null) {
            request.setCustomHeaders(ANDROID_ID, ggDeviceGlobals.getAndroidID());
        }
        if (ggDeviceGlobals.getDeviceID() != null) {
            request.setCustomHeaders(DEVICE_ID, ggDeviceGlobals.getDeviceID());
        }
        if (ggGlobals.getUUID() != null) {
            request.setCustomHeaders(UU_ID, ggGlobals.getUUID());
        }
        if (ggGlobals.getVersion() != null) {
            request.setCustomHeaders(SDK_VERSION, ggGlobals.getVersion());
        }
        if (ggGlobals.getVersionCodeName() != null) {
            request.setCustomHeaders(APP_VERSION, ggGlobals.getVersionCodeName());
        }
        if(GreedyGameAgent.GameEngine != null) {
            request.setCustomHeaders(GAME_ENGINE, GreedyGameAgent.GameEngine);
        }
        if(GreedyGameAgent.Debug){
            request.setCustomHeaders(DEBUG,"1");
        }
    }


    /**
     * Opens and connects a GET with caching and user interaction turned off and returns the
     * connected HttpURLConnection; the caller reads its status and body and disconnects it.
     */
    public HttpURLConnection get(String urlString) throws IOException, URISyntaxException {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        // Only spaces are escaped: new URL does not encode anything, so every other character must
        // already be valid in a URL or the connection will fail or hit a different path.
        urlString = urlString.replace(" ", "%20");

        URL url = new URL(urlString);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        // The system http.agent value is sent under the custom header name http.useragent rather
        // than the standard User-Agent header.
        c.setRequestProperty("http.useragent", System.getProperty("http.agent"));

        setGreedyHeader(c);
        c.setUseCaches(false);
        c.setAllowUserInteraction(false);
        c.connect();

        GreedyStringRequest myReq = new GreedyStringRequest(Request.Method.GET, urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

            }
        });

        myReq.setCustomHeaders("http.useragent", System.getProperty("http.agent"));


        setGreedyHeaderForVolley(myReq);

        VolleyManager.getInstance().getRequestQueue().add(myReq);

        return c;
    }

    /**
     * Adds the user agent and identifying headers to a request the caller has already built and
     * returns that same object; it does not queue it, so the caller must add it to the Volley
     * request queue itself.
     */
    public GreedyStringRequest getForVolley(GreedyStringRequest gsr) throws IOException, URISyntaxException {

        gsr.setCustomHeaders("http.useragent", System.getProperty("http.agent"));

        setGreedyHeaderForVolley(gsr);

        return gsr;
    }


    /**
     * Headers go on before getOutputStream because that call opens the connection, after which
     * request properties can no longer be changed. The body is the object's toString, written with
     * the writer's default charset, which is UTF-8 on Android.
     */
    public HttpURLConnection postJSON(String urlString, JSONObject value) throws URISyntaxException, IOException {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        urlString = urlString.replace(" ", "%20");

        URL url = new URL(urlString);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        setGreedyHeader(c);

        c.setDoInput(true);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("http.useragent", System.getProperty("http.agent"));
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Content-type", "application/json");

        OutputStreamWriter wr = new OutputStreamWriter(c.getOutputStream());
        wr.write(value.toString());
        wr.flush();
        wr.close();

        // setFollowRedirects is static, so it sets the default for every HttpURLConnection created
        // afterwards in the process; it does not change this one.
        HttpURLConnection.setFollowRedirects(true);

        c.connect();

        return c;
    }

    /**
     * Sends a form-encoded POST whose body starts with ts and, when retryCount is above zero,
     * retry, followed by the caller's pairs in order. Example: timeStamp 1000, retryCount 2 and
     * the pair (a, "x y") give the body ts=1000&retry=2&a=x+y.
     */
    public HttpURLConnection post(String urlString, List<Pair<String, String>> value, long timeStamp, int retryCount) throws IOException, URISyntaxException {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        urlString = urlString.replace(" ", "%20");
        // Ensures a trailing ?; the parameters themselves travel in the body, so the query part
        // stays empty.
        if (!urlString.endsWith("?")) {
            urlString += "?";
        }



        URL url = new URL(urlString);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        setGreedyHeader(c);
        c.setDoInput(true);
        c.setDoOutput(true);
        c.setRequestMethod("POST");

        HttpURLConnection.setFollowRedirects(true);

        params.add(new Pair("ts", String.valueOf(timeStamp)));
        // A first attempt, passed as 0, or any negative count sends no retry field at all.
        if (retryCount > 0) params.add(new Pair("retry", String.valueOf(retryCount)));

        // A null list is allowed and yields a body with only ts and, when sent, retry.
        if (value != null) {
            for (Pair p : value) {
                params.add(p);
            }
        }

        OutputStream os = c.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        c.connect();

        return c;
    }



    /**
     * Downloads url into the file at out and returns the HTTP status. A 204 or any status of 400
     * or more returns without touching the file; a file already on disk whose length equals the
     * reported content length is kept; otherwise the file is rewritten from the start. A length
     * mismatch after the copy deletes the file and throws FileCorruptException.
     */
    public int download(String url, String out, FileDownloadInterface fileDownloadInterface) throws IOException, FileCorruptException {

        url = url.replace(" ","%20");
        URL website = null;
        website = new URL(url);
        InputStream inStream = null;
        OutputStream outStream = null;
        HttpURLConnection connection = null;
        int statusCode = 404;
        long acceptedFileLength = 0;
        long total_downloaded = 0;

        try {

            connection = (HttpURLConnection) website.openConnection();

            // The same headers as setGreedyHeader, added one by one; on a fresh connection
            // addRequestProperty behaves like setRequestProperty because no earlier value exists.
            if (ggDeviceGlobals.getAndroidID() != null) {
                connection.addRequestProperty(ANDROID_ID, ggDeviceGlobals.getAndroidID());
            }
            if (ggDeviceGlobals.getDeviceID() != null) {
                connection.addRequestProperty(DEVICE_ID, ggDeviceGlobals.getDeviceID());
            }
            if (ggGlobals.getUUID() != null) {
                connection.addRequestProperty(UU_ID, ggGlobals.getUUID());
            }
            if (ggDeviceGlobals.getai5() != null) {
                connection.addRequestProperty(ANDROID_ID5,ggDeviceGlobals.getai5());
            }

            if (ggGlobals.getVersion() != null) {
                connection.addRequestProperty(SDK_VERSION, ggGlobals.getVersion());
            }
            if (ggGlobals.getVersionCodeName() != null) {
                connection.addRequestProperty(APP_VERSION, ggGlobals.getVersionCodeName());
            }
            if(GreedyGameAgent.GameEngine != null) {
                connection.addRequestProperty(GAME_ENGINE, GreedyGameAgent.GameEngine);
            }
            if(GreedyGameAgent.Debug){
                connection.addRequestProperty(DEBUG,"1");
            }
            // Applies only to this connection, so redirects are followed here whatever the
            // process-wide default is.
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            statusCode = connection.getResponseCode();
            GGLogger.getLogger().i(String.format("[5.0] status = %d from url = %s", statusCode, url));

            // 204 is taken to mean the server has nothing newer, so the listener gets onDone
            // without a progress call and the local file is left as it is.
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                Utilities.LogI("[5.1] File doesn't change no need to download.");

                connection.disconnect();
                if (fileDownloadInterface != null) {
                    fileDownloadInterface.onDone();
                }
                return statusCode;
            }else if(statusCode>=400){
                GGLogger.getLogger().i("[5.2] Error greater than 400.");
                if (fileDownloadInterface != null) {
                    fileDownloadInterface.progress(1);
                }

                connection.disconnect();
                return statusCode;
            }

            // getContentLength returns -1 when the server sends no length, and also when the
            // length does not fit in an int; that value then never matches the bytes read, so such
            // downloads always end in the mismatch branch.
            acceptedFileLength = connection.getContentLength();
            inStream = connection.getInputStream();

            byte[] data = new byte[4096];

            File outFile = new File(out);
            // Presence is judged by size alone. Example: a 5000-byte file with a reported length
            // of 5000 returns at once with progress(1) and onDone; with a reported length of 6000
            // the file is deleted and fetched again in full, with no resume.
            if(outFile.exists()){
                total_downloaded = outFile.length();
                if(acceptedFileLength == total_downloaded){
                    if (fileDownloadInterface != null) {
                        fileDownloadInterface.progress(1);
                        fileDownloadInterface.onDone();
                    }
                    connection.disconnect();
                    GGLogger.getLogger().i(String.format("[5.3] Already present to [%s] of length %d", out, acceptedFileLength));
                    return statusCode;
                } else{
                    outFile.delete();
                }
            }

            File file = new File(out);
            outStream = new FileOutputStream(file);
            total_downloaded = 0;
            int byte_count = 0;

            GGLogger.getLogger().i(String.format("[5.3] Saving to [%s] of length %d", out, acceptedFileLength));
            // Copies in 4096-byte chunks, counting bytes as written; the listener gets no progress
            // calls during the copy.
            while ((byte_count = inStream.read(data)) != -1) {
                total_downloaded += byte_count;
                outStream.write(data, 0, byte_count);
            }

            // Example: a reported length of 10000 with a stream that ends after 6000 bytes deletes
            // the partial file and throws, so onDone is not called and no truncated file is left
            // at out.
            if (acceptedFileLength != total_downloaded) {
                FileCorruptException ie = new FileCorruptException("[5.4] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.");
                Utilities.LogE("[5.5] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.", ie);
                outStream.flush();

                boolean isFileRemoved = file.delete();
                if(isFileRemoved){
                    GGLogger.getLogger().i("[5.6] File has been deleted successfully.");
                }

                throw ie;
            }

            if (fileDownloadInterface != null) {
                fileDownloadInterface.onDone();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                throw e;
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * Posts beacon data: each name in params is looked up by addParams and appended to the query,
     * and the body is filled only for verbosity 2. Headers are added only when useHeader is 1, so
     * other values send just the user agent, Accept and Content-type.
     */
    public HttpURLConnection postJSON(String urlString, JSONObject jsonObj, long timeStamp, int retryCount, int useHeader, JSONArray params) throws URISyntaxException, IOException, JSONException {
        List<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();

        urlString = urlString.replace(" ", "%20");

        // A ? is added only when at least one name is requested; with an empty array the URL is
        // used unchanged apart from the space escaping.
        if(params.length() != 0){
            urlString = urlString.replace(" ", "%20");
            if (!urlString.endsWith("?")) {
                urlString += "?";
            }

        }

        // Each call appends name=value& to the URL. Example: names [game_id, b_id] with game id g1
        // and b_id 7 turn u into u?game_id=g1&b_id=7&, keeping the trailing &.
        for (int i = 0; params.length() >i; i++){

            String parameter = params.getString(i);
            urlString = addParams(parameter, urlString, jsonObj);

        }

        URL url = null;

        url = new URL(urlString);

        HttpURLConnection c = (HttpURLConnection) url.openConnection();

        c.setRequestMethod("POST");
        c.setRequestProperty("http.useragent", System.getProperty("http.agent"));

        if (useHeader == 1) {
            setGreedyHeader(c);
        }

        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Content-type", "application/json");

        OutputStream os = c.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        // Beacon Verbosity
        int verbosity = jsonObj.getInt("b_verbosity");

        // Verbosity 2 sends the whole object's JSON text as one form field named beacon; any other
        // value posts an empty body, so the data travels only in the query string.
        if(verbosity == 2){
            List<Pair<String, String>> jsonParam = new ArrayList<Pair<String, String>>();
            jsonParam.add(new Pair("beacon", jsonObj.toString()));
            writer.write(getQuery(jsonParam));
        }



        writer.flush();
        writer.close();
        os.close();

        c.connect();

        return c;
    }

    /**
     * Maps one parameter name to its value and appends name=value& to url when a value exists; an
     * unknown name, or a value that is null, returns url unchanged. Names starting with b_ are
     * read from jsonObj, all others from the two singletons.
     */
    public String addParams(String parameter, String url, JSONObject jsonObj) throws UnsupportedEncodingException {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        if(parameter.equals("ll")){

            if (GlobalSingleton.getInstance().getLocation() != null) {
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getLocation()));
            }

        }else if(parameter.equals("lla")){

            if (GlobalSingleton.getInstance().getLocationAccuracy() != null) {
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getLocationAccuracy()));
            }

        }else if(parameter.equals("game_id")){

            if (GlobalSingleton.getInstance().getGameId() != null) {
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getGameId()));
            }

        }else if(parameter.equals("os")){

            if(ggDeviceGlobals.getDeviceOS() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.getDeviceOS()));
            }

        }else if(parameter.equals("model")){

            if(ggDeviceGlobals.getDeviceModel()!= null){
                params.add(new Pair(parameter, ggDeviceGlobals.getDeviceModel()));
            }

        }else if(parameter.equals("carrier")){

            if(ggDeviceGlobals.getCarrierName() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.getCarrierName()));
            }

        }else if(parameter.equals("netn")){

            if(ggDeviceGlobals.getConnectionName() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.getConnectionName()));
            }

        }else if(parameter.equals("ct")){

            if(ggDeviceGlobals.getConnectionType() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.getConnectionType()));
            }

        }else if(parameter.equals("cr")){

            if(ggDeviceGlobals.isOnRoaming() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.isOnRoaming()));
            }

        }else if(parameter.equals("bundel")){

            if(GlobalSingleton.getInstance().getPackageName()!=null){
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getPackageName()));
            }

        }else if(parameter.equals("mcc")){

            if(ggDeviceGlobals.getMCCMNC() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.getMCCMNC()));
            }

        }else if(parameter.equals("ai5")){

            if(ggDeviceGlobals.getai5() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.getai5()));
            }

        }else if(parameter.equals("ai")){

            if(ggDeviceGlobals.getAndroidID() != null){
                params.add(new Pair(parameter, ggDeviceGlobals.getAndroidID()));
            }

        }else if(parameter.equals("appv")){

            if(GlobalSingleton.getInstance().getVersionCodeName()!=null){
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getVersionCodeName()));
            }

        }else if(parameter.equals("theme_id")){

            if(GlobalSingleton.getInstance().getActiveTheme()!=null){
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getActiveTheme()));
            }

        }else if(parameter.equals("d")){

            if(GlobalSingleton.getInstance().getScreenDensity()!=null){
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getScreenDensity()));
            }

        }else if(parameter.equals("ts")){

            if(GlobalSingleton.getInstance().getTimeStamp()!=null){
                params.add(new Pair(parameter, GlobalSingleton.getInstance().getTimeStamp()));
            }

        }else if(parameter.equals("b_activity")){

            // getString throws JSONException when the key is absent, so the exception is caught
            // and printed and a missing beacon field is simply left out instead of failing the
            // whole request.
            try {
                if (jsonObj.getString("b_activity")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_activity")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_echo")){

            try {
                if (jsonObj.getString("b_echo")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_echo")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_id")){

            try {
                if (jsonObj.getString("b_id")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_id")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_rptcnt")){

            try {
                if (jsonObj.getString("b_rptcnt")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_rptcnt")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_strtime")){

            try {
                if (jsonObj.getString("b_strtime")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_strtime")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_timer")){

            try {
                if (jsonObj.getString("b_timer")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_timer")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_ts")){

            try {
                if (jsonObj.getString("b_ts")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_ts")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_type")){

            try {
                if (jsonObj.getString("b_type")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_type")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(parameter.equals("b_verbosity")){

            try {
                if (jsonObj.getString("b_verbosity")!=null){
                    params.add(new Pair(parameter, jsonObj.getString("b_verbosity")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        String paramString;

        // params holds at most one pair here, so the result is a single encoded name=value
        // followed by &.
        if (params.size() != 0){
            paramString = getQuery(params);
            url = url+ paramString + "&";
        }

        return url;
    }

    /**
     * Joins the pairs with & and URL-encodes each name and value as UTF-8, which turns spaces into
     * + and reserved characters into %XX escapes. Example: (a, "1&2") and (b, "x y") give
     * a=1%262&b=x+y.
     */
    private String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first) first = false; else result.append("&");
            if (pair.first != null && pair.second != null) {
                result.append(URLEncoder.encode(pair.first, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.second, "UTF-8"));
            }
        }

        return result.toString();
    }

    public HttpURLConnection postVolley(String url, List<Pair<String, String>> value, long timeStamp, int retryCount) {

        return null;
    }


    /**
     * Receives download state from download. In this class progress is only ever called with 1,
     * for an error status or a file already present, and onDone is called after a 204, a file
     * already present or a full copy whose length matches; both run on the thread that called
     * download.
     */
    public interface FileDownloadInterface {
        void progress(float percent);

        void onDone();
    }

}
