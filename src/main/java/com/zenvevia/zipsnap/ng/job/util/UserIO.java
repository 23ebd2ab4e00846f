/*
 * Routes a job's messages to the console, log and GUI, and asks the user for single-key
 * confirmations. Each public entry point except centerJustify returns early until Config reports
 * initialization. print filters by the debug level in Main.settings, writes to the per-thread job
 * logger and the GUI, and echoes to stdout or stderr only outside the GUI. Warnings, errors and
 * prompts are all built on print.
 */
package com.zenvevia.zipsnap.ng.job.util;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.JobWrapper;
import com.zenvevia.zipsnap.ng.job.Config;
import com.zenvevia.zipsnap.ng.job.Job;

import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

public class UserIO {
	
	public enum choice {YES_NO, YES_NO_ALWAYS_NEVER, OK}
	public enum out {ERR, WARN, INFO, DEBUG, VERBOSE, ALL}
	/**
	 * Per-thread record of warning texts already reported, mapped to the level of their first
	 * report.
	 */
	public static ThreadLocal<HashMap<String,out>> warnings = new ThreadLocal<HashMap<String,out>>();

	public static void reportWarning( out type, String warningMessage ){
		if( !Config.initialized.get() ) return;
		
		print( type, "WARNING: " + warningMessage );
		
		Job.gui(JobWrapper.msg.MSG_WARNING, warningMessage);
		
		// warnings.get() must hold a map for the calling thread, or this line throws
		// NullPointerException. A repeated message keeps its first level.
		if( !warnings.get().containsKey( warningMessage ))warnings.get().put( warningMessage, type );
		if( !Main.settings.pauseOnWarning ) return;
		
		UserIO.userCharPrompt( UserIO.choice.OK, warningMessage );
	}
	
	public static void reportError( String errorMessage ){
		if( !Config.initialized.get() ) return;
		
		print( out.ERR, Main.lineSeparator + Main.lineSeparator + "ERROR: " + errorMessage );
		
		Job.gui(JobWrapper.msg.MSG_ERROR, errorMessage);
		
		Job.exit( Main.settings.defaultExitCode );
	}
	
	public static String getExceptionMessage( Exception e ){
		if( !Config.initialized.get() ) return "";
		
		StackTraceElement[] stackTrace = e.getStackTrace();
		StringBuilder error = new StringBuilder();
		error.append( "Exception information" + " (" + e.getClass() + "):" + Main.lineSeparator + "\"" + e.getMessage() + "\"" );
		for( int i=0;i<stackTrace.length;i++){
			error.append( Main.lineSeparator + "  at ");
			error.append( stackTrace[i] );
		}
		// At debug level 0 the caller gets only the exception message, and the full trace reaches
		// the log only when logDebugAlways is set. Any higher level returns the whole trace.
		if( Main.settings.debug == 0 ){
			if( Main.settings.logDebugAlways ){
				Job.logger.get().log( error.toString() );				
			}
			return e.getMessage();
		} else {
			return error.toString();			
		}
	}

	public static char userCharPrompt( choice type, String question ){
		String options = null;
		String prompt = null;
		JobWrapper.msg message = null;
		if( type == choice.YES_NO_ALWAYS_NEVER ){ 
			options = "YNAR";
			prompt = "(Y)es/(N)o/(A)lways/Neve(R): ";
			message = JobWrapper.msg.CONFIRM_OVERWRITE_DELETE;
		} else if( type == choice.YES_NO ){
			options = "YN";
			prompt = "(Y)es/(N)o: ";
			message = JobWrapper.msg.CONFIRM_SUMMARY;
		} else if( type == choice.OK ){
			options = "O";
			prompt = "(O)k: ";
			message = JobWrapper.msg.CONFIRM_OK;
		}
		print( out.INFO, question, false);
		try {
			Scanner kb = new Scanner( System.in );
			while( true ){
				print( out.INFO, prompt, false);
				Job.gui(message, question);
				// Uppercasing with a fixed locale also accepts lowercase keys. Input such as "yes"
				// fails the length check, and the prompt repeats.
				String input = kb.nextLine().trim().toUpperCase( Locale.ENGLISH );
				if( input.length() != 1 ) continue;
				char c = input.charAt( 0 );
				if( options.indexOf( c ) >= 0 ) return c;
			}
		} catch( Exception e ){
			// A read failure, such as System.in reaching its end and nextLine throwing, goes to
			// reportError, and this method then returns 0.
			UserIO.reportError( "(FATAL) Cannot read from keyboard: " + UserIO.getExceptionMessage( e ) );
		}
		return 0;
	}

	public static void print( out type, String s ){
		print( type, s, true );
	}
	public static void print( out type, String s, boolean newline ){
		if( !Config.initialized.get() ) return;
		
		if( newline ) s = s + Main.lineSeparator;		
		// ALL needs debug level 3 or more, VERBOSE level 2 and DEBUG level 1. With logDebugAlways,
		// DEBUG text still reaches the log and GUI below level 1 but never the console.
		if( type == out.ALL && Main.settings.debug < 3 ) return;
		if( type == out.VERBOSE && Main.settings.debug < 2 ) return;
		if( Main.settings.logDebugAlways ){
			Job.logger.get().log( s ); 
			Job.gui(JobWrapper.msg.MSG_INFO, s);
		}
		if( type != out.DEBUG || Main.settings.debug >= 1 ){ 
			if( Main.settings.logDebugAlways ){
				//do nothing, already written to log file
			} else {
				Job.logger.get().log( s );
				Job.gui(JobWrapper.msg.MSG_INFO, s);				
			}
		} else {
			return;
		}
		if( !Job.isInGUI ){ 
			if( type == out.ERR ){
				System.err.print( "" + s );
				System.err.flush();
				}
			else {
				System.out.print( "" + s );				
				System.out.flush();
			}
		}
	}
	
	public static String centerJustify( Object o, int width ){
		String s = ""+o;
		int len = s.length();
		int totalSpace = width - len;
		if( totalSpace <= 0 ) return s;
		StringBuilder t = new StringBuilder();
		// An odd remainder goes after the text: "ab" at width 5 gets one leading and two trailing
		// spaces.
		int leadingSpace = totalSpace/2;
		for( int i = 0; i < leadingSpace; i++ ) t.append( ' ' );
		t.append( s );
		for( int i = 0; i < totalSpace - leadingSpace; i++ ) t.append( ' ' );
		return t.toString();
	}
}
