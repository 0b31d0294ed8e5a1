/*
 * Static gates for debug logging under the "UE3" tag. LogOut and ReportException write until
 * SuppressLogs turns both off for the process, while AndroidLogOut writes only if
 * m_flagAndroidLog, false here, is set.
 */
package com.tencent.blade;

import android.util.Log;

class Logger
{
	private static boolean	bAllowLogging 			= true;
	private static boolean	bAllowExceptionLogging 	= true;
	private static boolean	m_flagAndroidLog 		= false;
	
	private static final String TextTag="UE3";

	public static void AndroidLogOut(String InLog)
	{
		if ( m_flagAndroidLog )	
		{
			Log.d(TextTag,InLog);
		}
	}
	
	public static void SuppressLogs()
	{
		bAllowExceptionLogging = false;
		bAllowLogging = false;
	}
	
	public static void LogOut(String InLog)
	{
		if ( bAllowLogging )
		{
			Log.d(TextTag,InLog);	
		}		
	}

	public static void ReportException(String InException, Exception InActualError)
	{
		if ( bAllowExceptionLogging )
		{
			// Calls getMessage on the exception, so a null InActualError throws
			// NullPointerException while exception logging is on.
			Log.d(TextTag, "EXCEPTION: " + InException + " : " + InActualError.getMessage());	
		}		
	}
	
}
