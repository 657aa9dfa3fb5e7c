/*
 * Saves the stack trace of an uncaught exception to a private app file, then passes the crash on
 * to the previous default handler. On a later launch, promptBugReport finds that file and offers
 * to mail its text. The file is removed only once a mail activity has started, so the prompt
 * repeats until then. An instance must be installed with Thread.setDefaultUncaughtExceptionHandler
 * for the saving half to run.
 */
package com.evrofen.lib.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private static Context appContext = null;

	/**
	 * Read once at class initialisation, which runs when the first instance is built and so before
	 * that instance can be installed; it therefore holds the handler that was default beforehand.
	 */
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	public CrashReporter(Context context) {
		appContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		PrintWriter writer = null;
		try {
			// MODE_PRIVATE truncates the file, so only the latest crash is kept.
			writer = new PrintWriter(appContext.openFileOutput("BugReport",
					Context.MODE_PRIVATE));
			ex.printStackTrace(writer);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		// Chaining keeps the platform's usual crash behaviour, such as ending the process.
		defaultHandler.uncaughtException(thread, ex);
	}

	public static void promptBugReport(final Activity activity) {

		final File bugReport = activity.getFileStreamPath("BugReport");
		if (bugReport.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("ERROR");
			builder.setMessage("予期しないエラーが発生しました。開発元にエラーを送信してください。");
			builder.setPositiveButton("Post", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendBugReport(activity, bugReport);
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.show();
		}
	}

	private static void sendBugReport(Activity activity, File bugReport) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(bugReport));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line endings, so each one is added back.
				sb.append(line + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// ignored
			}
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:bugreport@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "【BugReport】"
				+ activity.getPackageName());
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no mail app the report is kept, so the prompt appears again next time.
			return;
		}

		bugReport.delete();
	}

}
