package com.zendatro.API;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default uncaught-exception handler: records each uncaught exception's stack trace under "exceptions" in the
 * preferences given to init, then hands it on to the handler that was there before.
 */
public class CSSCrashHandler implements Thread.UncaughtExceptionHandler {
	private static CSSCrashHandler instance;
	private Thread.UncaughtExceptionHandler previousHandler;
	private SharedPreferences preferences;

	public static synchronized CSSCrashHandler getInstance() {
		if (instance == null) {
			instance = new CSSCrashHandler();
		}
		return instance;
	}
	public void init(Context context, SharedPreferences preferences) {
		// A null preferences keeps the ones from an earlier init. Until some init gives
		// preferences, exceptions are only handed on, not recorded.
		if (preferences != null) {
			this.preferences = preferences;
		}
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when this is already the default makes a second init harmless. Otherwise
		// previousHandler would become this handler and uncaughtException would call itself
		// without end.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (preferences != null) {
			StringWriter trace = new StringWriter();
			// Traces are appended to what is already kept, so "exceptions" grows with every crash.
			// commit, not apply, writes to disk before the process goes down.
			ex.printStackTrace(new PrintWriter(trace));
			preferences.edit().putString("exceptions", preferences.getString("exceptions", "") + trace).commit();
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
