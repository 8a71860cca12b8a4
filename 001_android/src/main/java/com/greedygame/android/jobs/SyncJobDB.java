/*
 * Writes one event row into the local event database when the job queue runs it. The event name
 * and timestamp are always stored. The second constructor also stores a JSON payload as text, and
 * onRun picks the insert overload by whether that payload is present.
 */
package com.greedygame.android.jobs;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.sql.GGDungoenMaster;
import com.path.android.jobqueue.Params;

import org.json.JSONObject;

public class SyncJobDB extends GGJob {
    private String json = null;
   

    @Override
    public void onAdded() {

    }

    private long ts;
    private String event;
    
    public SyncJobDB(String event, long ts, Params param) {
        super(param);
        this.event = event;
        this.ts = ts;

    }
    
    public SyncJobDB(String event, JSONObject json, long ts, Params param) {
        super(param);
        this.event = event;
        this.ts = ts;
        // Converted to text at construction, so later changes to the passed JSONObject do not
        // reach the row.
        this.json = json.toString();
    }
   
    @Override
    public void onRun() throws Throwable {
    	 GlobalSingleton.getInstance();
 		GGDungoenMaster ggDB = GlobalSingleton.getGgDBInstance();
 		GGLogger.getLogger().i("[17.0.1] Adding deathstar event DB");

 		if (json == null)
 			ggDB.insertEvent(this.event, this.ts);
 		else 
 			ggDB.insertEvent(this.event, this.ts, this.json);

    }

    @Override
    protected void onCancel() {

    }

    
}
