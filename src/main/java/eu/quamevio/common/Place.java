package eu.quamevio.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map place. Coordinates are held as microdegrees. The schedule is minutes from midnight and may
 * exceed 1440 when closing falls after midnight.
 */
public class Place implements Parcelable {
	private GeoPoint _point;
	private int _accuracy;
	private String _name = "";
	private String _details = "";
	private String _main_tag = "";
	
	/**
	 * Index 0 is Monday and 6 is Sunday; [0] is opening and [1] is closing. The default 0/0 counts
	 * as "no hours".
	 */
	private int[][] _schedule = new int[][]{
			new int[2], // monday
			new int[2], // tuesday
			new int[2], // wednesday
			new int[2], // thursday
			new int[2], // friday
			new int[2], // saturday
			new int[2]  // sunday
	};
	private boolean _is_nonstop = false;
	
	public Place(double latitude, double longitude, String name) {
		// The cast truncates toward zero, e.g. 12.3456789 becomes 12345678.
		_point = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
		_name = name;
	}
	
	public Place(double latitude, double longitude, String name, String details) {
		_point = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
		_name = name;
		_details = details;
	}

	public Place(int latitudeE6, int longitudeE6, String name) {
		_point = new GeoPoint(latitudeE6, longitudeE6);
		_name = name;
	}
	
	public Place(int latitudeE6, int longitudeE6, String name, String details) {
		_point = new GeoPoint(latitudeE6, longitudeE6);
		_name = name;
		_details = details;
	}


	/**
	 * Reads must follow writeToParcel's order exactly. readIntArray expects the written length of
	 * 2.
	 */
	private Place(Parcel in) {
		_point = new GeoPoint(in.readInt(), in.readInt());
		_accuracy = in.readInt();
		_name = in.readString();
		_details = in.readString();
		_main_tag = in.readString();
		_is_nonstop = in.readInt() > 0;
		in.readIntArray(_schedule[0]);
		in.readIntArray(_schedule[1]);
		in.readIntArray(_schedule[2]);
		in.readIntArray(_schedule[3]);
		in.readIntArray(_schedule[4]);
		in.readIntArray(_schedule[5]);
		in.readIntArray(_schedule[6]);
	}
	
	public Place(JSONObject loc) throws JSONException { 
		// Coordinates arrive as strings. Non-numeric text throws NumberFormatException, not
		// JSONException.
		double latitude = Double.parseDouble(loc.getString("coordlat"));
		double longitude = Double.parseDouble(loc.getString("coordlng"));
		_point = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
		_accuracy = loc.getInt("accuracy");
		_name = loc.getString("name");
		// isNull is also true for a missing key, so absent details, tag and schedule fields become
		// "" or 0.
		_details = loc.isNull("details") ? "" : loc.getString("details");
		_main_tag = loc.isNull("tag") ? "" : loc.getString("tag");
		
		_is_nonstop = loc.isNull("s_nonstop") ? false : loc.getInt("s_nonstop") > 0;
		_schedule[0][0] = loc.isNull("s_mon_on") ? 0 : loc.getInt("s_mon_on");
		_schedule[1][0] = loc.isNull("s_tue_on") ? 0 : loc.getInt("s_tue_on");
		_schedule[2][0] = loc.isNull("s_wed_on") ? 0 : loc.getInt("s_wed_on");
		_schedule[3][0] = loc.isNull("s_thu_on") ? 0 : loc.getInt("s_thu_on");
		_schedule[4][0] = loc.isNull("s_fri_on") ? 0 : loc.getInt("s_fri_on");
		_schedule[5][0] = loc.isNull("s_sat_on") ? 0 : loc.getInt("s_sat_on");
		_schedule[6][0] = loc.isNull("s_sun_on") ? 0 : loc.getInt("s_sun_on");
		_schedule[0][1] = loc.isNull("s_mon_off") ? 0 : loc.getInt("s_mon_off");
		_schedule[1][1] = loc.isNull("s_tue_off") ? 0 : loc.getInt("s_tue_off");
		_schedule[2][1] = loc.isNull("s_wed_off") ? 0 : loc.getInt("s_wed_off");
		_schedule[3][1] = loc.isNull("s_thu_off") ? 0 : loc.getInt("s_thu_off");
		_schedule[4][1] = loc.isNull("s_fri_off") ? 0 : loc.getInt("s_fri_off");
		_schedule[5][1] = loc.isNull("s_sat_off") ? 0 : loc.getInt("s_sat_off");
		_schedule[6][1] = loc.isNull("s_sun_off") ? 0 : loc.getInt("s_sun_off");
	}

	public double getLatitude(){
		return _point.getLatitudeE6()/1E6;	
	}
	
	public double getLongitude(){
		return _point.getLongitudeE6()/1E6;
	}
	
	public int getLatitudeE6(){
		return _point.getLatitudeE6();	
	}
	
	public int getLongitudeE6(){
		return _point.getLongitudeE6();
	}
	
	public String getName(){
		return _name;
	}

	public String getFullName(){
		// An empty tag leaves a leading space.
		return _main_tag + " " + _name;
	}

	public String getDetails(){
		return _details;
	}

	public String getTag(){
		return getMainTag();
	}
	
	public String getMainTag(){
		return _main_tag;
	}
	
	public int getAccuracy(){
		return _accuracy;
	}

	public GeoPoint getLocation(){
		return _point;
	}
	
	/**
	 * 
	 * @param day	0 = monday, 6 = sunday
	 * @param bool	0 = open, 1 = close
	 * @return the time as HH:mm, or an empty string when opening and closing times are equal
	 */
	public String getSchedule(int day, int bool){
		// An out-of-range day or bool lands in the catch and yields "".
		try {
			if(_schedule[day][0] == _schedule[day][1])
				return "";
			/*
			 * if the work interval is in the next day
			 * (for example a pub opens at 19:00 and closes at 03:00)
			 * that means the time for 00:00 = 24:00 so the close 
			 * should read 3 * 60 + 1440 minutes
			 * which is  	03 * 60 = 180
			 *           +	1440
			 * 			---------
			 *               1620
			 * given that it's from midnight of day X, we need to know where we are in this interval from midnight of day X+1 
			 */
			
			int _time = _schedule[day][bool];
			String hours;
			String minutes;
			// Example: 1620 gives 1620/60 = 27, 27 % 24 = 3, so "03:00". Exactly 1440 is not above
			// the limit and prints "24:00".
			if(_time > 24*60){
				hours = Integer.toString(_time / 60 % 24);
			} else {
				hours = Integer.toString(_time / 60);
			}
			if(hours.length()==1) hours = "0"+hours;
			minutes = Integer.toString(_time % 60);
			if(minutes.length()==1) minutes = "0"+minutes;
			return hours+":"+minutes;
		} catch (Exception e) {
			return "";
		}
	}
	
	public boolean isOpen(){
		return isOpen(new Date());
	}
	
	public boolean isOpen(Date _d){
		/* If place is nonstop return true */
		if(_is_nonstop) return true;
		/*
		 * If the place closes in the next day (eg. 19:00 to 5:00) it closes at 5 * 60 + 1440
		 */
		
		Calendar _today = new GregorianCalendar();
		_today.setFirstDayOfWeek(Calendar.MONDAY);
		_today.setTime(_d);
		
		Calendar _today_s = new GregorianCalendar();
		_today_s.setFirstDayOfWeek(Calendar.MONDAY);
		_today_s.setTime(_d);
		// Midnight of _d's day, which the log below shows.
		_today_s.set(_today.get(Calendar.YEAR), _today.get(Calendar.MONTH), _today.get(Calendar.DAY_OF_MONTH),0,0,0);

		Calendar _yesterday = new GregorianCalendar();
		_yesterday.setFirstDayOfWeek(Calendar.MONDAY);
		_yesterday.setTime(_d);
		_yesterday.add(Calendar.DATE, -1);
		
		DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		
		Log.v("date-t", df.format(_today.getTime())); 
		Log.v("date-y", df.format(_yesterday.getTime()));
		Log.v("date-t_s", df.format(_today_s.getTime()));
		
		// schedule index 0 is monday, 6 is sunday
		int today_dow = (_today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int yesterday_dow = (_yesterday.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		Log.v("date-t_dow", Integer.toString(today_dow));
		Log.v("date-y_dow", Integer.toString(yesterday_dow));
		
		// Read off the wall clock, so a daylight-saving change day counts as any other. Example:
		// 15:42 gives 942.
		long minutes_from_midnight = _today.get(Calendar.HOUR_OF_DAY) * 60 + _today.get(Calendar.MINUTE);
		
		Log.v("minutes from midnight", Long.toString(minutes_from_midnight));
		
		long open_in = _schedule[today_dow][0];
		long close_in = _schedule[today_dow][1];
		
		long yesterday_close = _schedule[yesterday_dow][1];
		
		// if yesterday's interval runs past midnight (more than 1440 minutes) and we haven't passed its closing time
		/*
		 * ex. if the pub (closes at 5am) is checked at 3am
		 * 			yesterday_close = 1440 + 5 * 60
		 * 		 	yesterday_close/60 - 1440/60 = 05:00
		 * 		 	minutes_from_midnight = (3value * 60) - (0:00 value * 60) = 180
		 * 		 	minutes_from_midnight < (yesterday_close - 1440)   --------->   180 < 300   =D
		 */
		if(yesterday_close > 24*60 && minutes_from_midnight < yesterday_close%(24*60))
			return true;
		
		// The interval is half-open [open, close). With open equal to close (including 0/0), the
		// place is never open.
		return (minutes_from_midnight >= open_in && minutes_from_midnight < close_in) ? true : false;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match Place(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_point.getLatitudeE6());
		dest.writeInt(_point.getLongitudeE6());
		dest.writeInt(_accuracy);
		dest.writeString(_name);
		dest.writeString(_details);
		dest.writeString(_main_tag);
		dest.writeInt(_is_nonstop ? 1 : 0);
		dest.writeIntArray(_schedule[0]);
		dest.writeIntArray(_schedule[1]);
		dest.writeIntArray(_schedule[2]);
		dest.writeIntArray(_schedule[3]);
		dest.writeIntArray(_schedule[4]);
		dest.writeIntArray(_schedule[5]);
		dest.writeIntArray(_schedule[6]);
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		public Place createFromParcel(Parcel in) {
			return new Place(in);
		}

		public Place[] newArray(int size) {
			return new Place[size];
		}
	};
}
