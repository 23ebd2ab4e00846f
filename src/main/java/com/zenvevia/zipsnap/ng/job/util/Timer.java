/*
 * Keeps named stopwatches, each storing its System.nanoTime start under a string key. Pausing
 * starts a companion timer named "__PAUSE__" plus the item. Resuming adds that companion's elapsed
 * milliseconds to the item's pause total, which stopInMilliseconds subtracts. Reading a timer does
 * not remove it, so the same timer can be read repeatedly.
 */
package com.zenvevia.zipsnap.ng.job.util;

import java.util.HashMap;

public class Timer {
	
	private HashMap<String,Long> timers = new HashMap<String,Long>();
	private HashMap<String,Long> pauseInMilliseconds = new HashMap<String,Long>();
	
	public void start( String item ){
		if( timers.containsKey( item ) ) timers.remove( item );
		timers.put( item, Long.valueOf( System.nanoTime() ));
	}
	
	public void pause( String item ){
		if( !timers.containsKey( item ) ) return;
		start( "__PAUSE__"+item );
	}
	
	public void resume( String item ){
		if( !timers.containsKey( item ) ) return;
		long previousPause = 0;
		if( pauseInMilliseconds.containsKey( item ) ) previousPause = pauseInMilliseconds.get( item );
		pauseInMilliseconds.put( item, previousPause + stopInMilliseconds( "__PAUSE__"+item));
	}
	
	public String stop( String item ){
		long seconds = stopInSeconds( item );
		if( seconds == -1 ) return "N.A.";
		return seconds2string( seconds );
	}
	
	public long stopInMilliseconds( String item ){			
		// -1 marks a name that was never started; stop and stopInSeconds test for it.
		if( !timers.containsKey( item ) ) return -1;
		double milliseconds = ( System.nanoTime()-timers.get(item))/1000000d;
		if( pauseInMilliseconds.containsKey( item ) ) milliseconds -= pauseInMilliseconds.get( item );
		return (long) milliseconds;
	}
	
	public long stopInSeconds( String item ){			
		long milliseconds = stopInMilliseconds( item );
		// A name that was never started stays -1 rather than becoming 0 seconds.
		return ( milliseconds == -1 ) ? -1 : milliseconds/1000;
	}
	
	public static String seconds2string( long seconds ){
		// For 3725 seconds, 1 hour leaves 125 and 2 minutes leave 5, giving "1h 2m 5s". Zero hours
		// or minutes are omitted, so 45 gives "45s".
		int hours = (int) seconds/3600;
		seconds -= hours*3600;
		int mins = (int) seconds/60;
		seconds -= mins*60;
		return ( hours > 0 ? ""+hours+"h " : "" )+
				( mins > 0 ? ""+mins+"m " : "" )+
				seconds+"s";
	}
}
