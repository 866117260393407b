/*
 * Integer codes for what a playlist is used for, whether the next tone is shuffled, and what
 * triggers a switch.
 */
package com.gmail.at.stolea.ringtonesroulette.misc;

public interface PlaylistModes {
	
	public final int USED_AS_RINGTONE 	= 0;
	public final int USED_AS_SMS 		= 1;
	public final int USED_AS_UNUSED 	= 2;
	
	public final int NEXT_SHUFFLE_OFF = 0;
	public final int NEXT_SHUFFLE_ON  = 1;
	
	public final int SWITCH_CALL_COUNT   		  = 0;
	public final int SWITCH_TIME_ELAPSED_HOURS    = 1;
	public final int SWITCH_TIME_ELAPSED_DAYS	  = 2;

	
}
