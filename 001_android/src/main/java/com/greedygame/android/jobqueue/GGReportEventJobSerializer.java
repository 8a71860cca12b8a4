/*
 * Converts report-event jobs to bytes for the persistent SQLite job queue and back. The job is
 * written with Java serialization, followed by a count and the key/value pairs of its API. On
 * reading, the API is rebuilt from those pairs instead of being taken from the serialized object,
 * so serialize and deserialize must agree on this layout.
 */
package com.greedygame.android.jobqueue;

import android.util.Pair;

import com.greedygame.android.jobs.ReportEventJob;
import com.greedygame.android.network.GreedyAPI;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.persistentQueue.sqlite.SqliteJobQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GGReportEventJobSerializer implements SqliteJobQueue.JobSerializer{
	
	@Override
	public byte[] serialize(Object object) throws IOException
	{
		
		if (object == null)
			return null;

		ByteArrayOutputStream bos = null;

		try {
			ObjectOutput out = null;

			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(object);
			
			//Saving value 

			ReportEventJob job = (ReportEventJob) object;
			out.writeInt(job.api.value.size());
			for (int i =0 ; i< job.api.value.size(); i++ ) {
				
				out.writeObject(job.api.value.get(i).first);
				out.writeObject(job.api.value.get(i).second);
				
			}
			
			return bos.toByteArray();

		} finally {

			if (bos != null)
				bos.close();

		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T extends Job> T deserialize(byte[] bytes) throws IOException,
			ClassNotFoundException
	{
		if (bytes == null || bytes.length == 0)
			return null;

		ObjectInputStream in = null;
		List<Pair<String, String>> valueStored = new ArrayList<Pair<String, String>>();

		try {
			
			in = new ObjectInputStream(new ByteArrayInputStream(bytes));	
			ReportEventJob job = (ReportEventJob)in.readObject();
			String event = null;
			int size= in.readInt();
			for (int i =0;i <size; i++ ) {
				String key = (String) in.readObject();
				String value = (String) in.readObject();
					
				// The "event" pair becomes the apiEvent argument and is left out of the list:
				// pairs (event, start) and (t, 5) give event "start" and list [(t, 5)]. Without an
				// event pair, null is passed.
				if (key.equals("event")) {
					event = value;
				} else {
					Pair<String, String> pair= new Pair<String, String>(key, value);
					valueStored.add(pair);
					}

			}
						
			job.api = GreedyAPI.apiEvent(event, valueStored);

			return (T)job;

		} finally {

			if (in != null)
				in.close();

		}
	}

		
}
