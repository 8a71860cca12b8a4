/*
 * Holds one game session's values: row ID, random string, theme ID, start and end time strings,
 * and location.
 */
package com.greedygame.android.ads_native;

public class GameSession {
	private long _row_id;
	private String _random;
	private String _theme_id;
	private String _start_time;
	private String _end_time;
	private String _location;
	public GameSession(long _id, String random, String themeId
			, String startTime, String endTime, String location){
		_row_id = _id;
		_random = random;
		_theme_id = themeId;
		_start_time = startTime;
		_end_time = endTime;
		_location = location;
	}
	public void setEndTime(String endTime){
		_end_time = endTime;
	}
	/**
	 * Besides the end time, the row ID is the only field that can be changed after construction.
	 */
	public void setRowID(long row_id){
		_row_id = row_id;
	}
	public long getRowID(){
		return _row_id;
	}
	public String getRandom(){
		return _random;
	}
	public String getTheme(){
		return _theme_id;
	}
	public String getStartTime(){
		return _start_time;
	}
	public String getEndTime(){
		return _end_time;
	}
	public String getLocation(){
		return _location;
	}

}
