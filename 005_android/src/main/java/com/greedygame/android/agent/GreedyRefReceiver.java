/*
 * Handles three broadcasts: the Play Store install referrer, the SDK's own command action and
 * connectivity changes. It first makes sure the agent exists through refInstall, since a broadcast
 * can arrive before the host calls install. A referrer is URL-decoded, split into query
 * parameters, sent as a referrer event with the package name and passed to observers. Connectivity
 * changes start or stop the VolleyMan request queue.
 */
package com.greedygame.android.agent;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.constants.SDKConstants;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.network.requests.EventRequest;
import com.greedygame.android.receivers.BroadcastCommandManager;
import com.greedygame.android.utilities.NetworkUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Observable;
import java.util.Set;

@SuppressLint("NewApi")
public class GreedyRefReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance notifies the same observers; hasChanged always returns
     * true, so notifyObservers dispatches without a setChanged call.
     */
    private static final ObservableChanged mObservable = new ObservableChanged();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            Logger.getLogger().i("[1.1.0] Intent null");
            return;
        }else {
            Logger.getLogger().i("[1.1.0] Broadcast Received " + intent.getAction() + " from " + context.getPackageName() );
        }

        // Creates the agent with only an application context, with no listener and no manifest
        // check.
        if(!GreedyGameAgent.isInitialised){
            GreedyGameAgent.refInstall(context.getApplicationContext());
        }

        // The referrer action is matched case-sensitively, while the other two actions ignore
        // case.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {

        	handleRefInstall(intent);
    		
        } else if("com.greedygame.broadcast".equalsIgnoreCase(intent.getAction())){
        	BroadcastCommandManager manager =  BroadcastCommandManager.getInstance();
        	manager.processAction(intent);	
        } else if("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(intent.getAction()) 
        		&& VolleyMan.getInstance() != null) {
                	boolean isConnected = NetworkUtilities.isNetworkAvailable(context.getApplicationContext());
                    if(isConnected){
                            VolleyMan.getInstance().startQueue();
                    } else {
                            VolleyMan.getInstance().stopQueue();
                    }
   
        }
    }

    /**
     * Handle Google-Play Referral Broadcasts
     * @param intent
     */
    private void handleRefInstall(Intent intent){
        RequestParams params = new RequestParams();
		String refCampaign;
        String referrer;
        referrer = null;
		refCampaign = intent.getStringExtra("referrer");

		if(null != refCampaign){
            try {

                // If decoding fails, referrer stays null and no query keys are added, but the
                // event is still sent with just the package name.
                referrer = URLDecoder.decode(refCampaign, "UTF-8");
            }catch (UnsupportedEncodingException e){
                Logger.getLogger().e("[1.1.1]" + e.toString(), e);
            }
            if (referrer != null) {
                try{
                    Logger.getLogger().i("[1.1.2] ref " + referrer);
                    // Appending the referrer as a query string lets Uri split it into pairs:
                    // "utm_source=x&utm_medium=y" yields key "referrer" with value "utm_source=x"
                    // and key "utm_medium" with value "y".
                    String URL = RequestConstants.getApiBase() + "?referrer=" + referrer;
                    Uri uri = Uri.parse(URL);
                Set<String> keys = uri.getQueryParameterNames();
                    for (String key : keys) {
                        String value = uri.getQueryParameter(key);
                        params.set(key,value);
                        Logger.getLogger().i("[1.1.3]Key= " + key + ", value= " + value);
                    }
                } catch(Exception e){
                    Logger.getLogger().e("[1.1.2", e);
                }
            }

                    // Runs whenever the raw extra is present, even if decoding or parsing failed.
                    params.set("package_name",
                            SDKConstants.getInstance().getPackageName());

                    EventRequest request = new EventRequest(RequestConstants.EventType.GG_REFFERER);
                    request.addRequestParams(params);
                    request.submit();

                    // Observers get the decoded referrer, which may be null.
                    mObservable.notifyObservers(referrer);


        }
    }
    
    
    private static class ObservableChanged extends Observable {
    	
    	@Override
    	public boolean hasChanged(){
    		return true;
    	}
    	
    }

}
