/*
 * Names shared by the services for preference storage: KEY_FILENAME names a private preferences
 * file, and the other constants are keys, some read from the default preferences (playlist ids,
 * shuffle flags, change interval) and some from that private file (current tone URIs, change
 * timestamps, the call counter).
 */
package com.gmail.at.stolea.ringtonesroulette.misc;

public interface PreferenceKeys {
	public final String KEY_FILENAME 						= "ringtones_prefs";
	
	public final String KEY_CHANGE_SMS_MODE 				= "key_change_sms_mode";
	public final String KEY_CHANGE_SMS_INTERVAL 			= "key_change_sms_interval";
	public final String KEY_PREF_SMS_PLAYLIST 				= "pref_sms_playlist_id";
	public final String KEY_PREF_SMS_SHUFFLE 				= "pref_shuffle_sms";
	public final String KEY_SMS_INTERVAL_VALUE 				= "sms_interval_value";
	public final String KEY_LAST_SMS_CHANGE 				= "last_sms_change_timestamp";
	public final String KEY_CURENT_SMS_URI 					= "curent_sms_uri";

	
	public final String KEY_CHANGE_RINGTONE_MODE 			= "key_change_ringtone_mode";
	public final String KEY_CHANGE_RINGTONE_INTERVAL 		= "key_change_ringtone_interval";
	public final String KEY_PREF_RINGTONES_PLAYLIST 		= "pref_ringtone_playlist_id";
	public final String KEY_PREF_RINGTONES_SHUFFLE 			= "pref_shuffle_ringtone";
	/**
	 * Holds the number of calls since the last ringtone change, as an int in the private file.
	 */
	public final String KEY_INTERVAL_VALUE 					= "interval_value";
	public final String KEY_LAST_RINGTONE_CHANGE 			= "last_rt_change_timestamp";
	public final String KEY_CURENT_RINGTONE_URI 			= "curent_ringtone_uri";
	
	public final String KEY_TYPE_SMS_ALARM_SET				= "type_sms_alarm_set";
	public final String KEY_TYPE_ALARM_SET					= "type_alarm_set";
	
	public final String ANALYTICS_OPT_OUT					= "key_analytics_opt_out";
	
}
