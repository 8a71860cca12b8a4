/*
 * Holds one event record: an id, an event name, created and synced times, a count and an extras
 * string. Every field has a plain getter and setter.
 */
package com.greedygame.android.helper;

public class SyncObject {
	private int id;
	private long created;
	private long synced;
	private String event;
	private int count;
	private String extras;


	/**
	 * The arguments come in the order id, event, created, synced, count, extras, which differs
	 * from the field order, so callers must pass event second.
	 */
	public SyncObject(int id,String event, long created,long synced, int count, String extras) {

		this.id = id;
		this.created = created;
		this.event = event;
		this.synced = synced;
		this.count = count;
		this.extras = extras;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getCreated() {
		return created;
	}

	public void setSynced(long synced) {
		this.synced = synced;
	}

	public long getSynced() {
		return synced;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public String getExtras() {
		return this.extras;
	}
}
