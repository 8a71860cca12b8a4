/*
 * Builds request descriptors for the ad service. Each factory method composes an endpoint path,
 * sometimes followed by a URL-encoded query string, and wraps it in an API object. That object's
 * url is the base address, then the game id from GlobalSingleton, then the endpoint. An API also
 * carries a NAME tag and at most one of form parameters or a JSON body, leaving the other null,
 * for the caller to send.
 */
package com.greedygame.android.network;

import android.annotation.TargetApi;
import android.os.Build;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GreedyAPI{


    public enum NAME{INIT,DELIVERY,FLOAT,DATA_SYNC,APP_EVENT;}

    private static String API_BASE = "https://api.adsdk.example/v1.5";

    public static class API{
        public String url;
        public NAME name;
        public List<NameValuePair> value;
        public JSONObject jsonObj;

        /**
         * The game id is read when the API is built, so it must already be set in GlobalSingleton;
         * e.g. id "g1" and endpoint "sync" give API_BASE + "/g1/sync".
         */
        public API(NAME apiName,String endPoint,List<NameValuePair> params){
            String gameId = GlobalSingleton.getInstance().getGameId();
            this.url = API_BASE + "/"+gameId+"/"+ endPoint;
            this.name = apiName;
            this.value = params;
        }
        public API(NAME apiName,String endPoint){
            String gameId = GlobalSingleton.getInstance().getGameId();
            this.url = API_BASE + "/"+gameId+"/"+ endPoint;
            this.name = apiName;
            this.jsonObj=null;
            this.value = null;
        }
        public API(NAME apiName,String endPoint,JSONObject jsonValue){
            String gameId = GlobalSingleton.getInstance().getGameId();
            this.url = API_BASE + "/"+gameId+"/"+ endPoint;
            this.name = apiName;
            this.jsonObj = jsonValue;
        }

    }
    /**
     * params is appended as given, so it must already be encoded, as CampaignUrl.getInitUrlParams
     * output is; when Utilities.isNotNullEmpty rejects it the bare init endpoint is used.
     */
    public static API init(String params){
        String endpoint = "init";
        if(Utilities.isNotNullEmpty(params)){
            endpoint += "?"+params;
        }

        return new API(NAME.INIT, endpoint);
    }

    /**
     * Spaces in unit become %20 because it sits in the path; e.g. theme "t1", unit "a b", density
     * "2.0", no connection type and isDownloadByPath true give "delivery/t1/a%20b?d=2.0&path=1".
     */
    public static API nativeDelivery(String theme_id,String unit,boolean isDownloadByPath){
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        String density =  GlobalSingleton.getInstance().getScreenDensity();
        if(density != null){
            parameters.add(new BasicNameValuePair("d", density));
        }
        String connection_type= GlobalSingleton.getInstance().getConnectionType();
        if(connection_type!=null){
            parameters.add(new BasicNameValuePair("ct", connection_type));
        }

        if(isDownloadByPath){
            parameters.add(new BasicNameValuePair("path", "1"));
        }

        String params =  URLEncodedUtils.format(parameters, "utf-8");

        String endpoint = String.format("delivery/%s/%s",theme_id,unit.replace(" ","%20"));

        if(Utilities.isNotNullEmpty(params)){
            endpoint += "?"+params;
        }

        return new API(NAME.FLOAT,endpoint);
    }

    public static API floatDelivery(String theme_id,String unit){
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        String density =  GlobalSingleton.getInstance().getScreenDensity();
        if(density != null){
            parameters.add(new BasicNameValuePair("d", density));
        }

        String connection_type= GlobalSingleton.getInstance().getConnectionType();
        if(connection_type!=null){
            parameters.add(new BasicNameValuePair("ct", connection_type));
        }


        String params =  URLEncodedUtils.format(parameters, "utf-8");

        // Unlike nativeDelivery, unit is placed into the path as given and no path flag is added.
        String endpoint = String.format("float/%s/%s",theme_id,unit);

        if(Utilities.isNotNullEmpty(params)){
            endpoint += "?"+params;
        }

        return new API(NAME.DELIVERY,endpoint);
    }

    public static API apiEvent(String event,List<NameValuePair> extraParams){
        // event must be non-null; it is lower-cased and goes first in the form body, ahead of any
        // extra pairs in their given order, while the url stays at the events endpoint.
        event = event.toLowerCase();
        String endpoint = "events";

        // Set event name

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("event", event));

        if(extraParams != null){
            for(NameValuePair pair : extraParams){
                params.add(pair);
            }
        }

        return new API(NAME.APP_EVENT,endpoint,params);
    }

    /**
     * The JSON object is held as the request body and the form parameter list stays null.
     */
    public static API apiDataSync(JSONObject jsonObj){
        String endpoint = "sync";
        return new API(NAME.DATA_SYNC,endpoint,jsonObj);
    }

}
