/*
 * Holds process-wide static state and small helpers shared by the activities and adapters. The
 * first construction fills the static fields: context, activity, preferences, progress dialog,
 * package and version names, and the UTC hour offset. It also starts binding to the Play billing
 * service. Later constructions do nothing because of the initialized flag. billingConnection sets
 * or clears billingService asynchronously, so it is null until the bind completes. The static
 * helper methods keep no state of their own.
 */
package com.it7.toplikers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class AppUtils {

	/**
	 * Guards the constructor so that setup and the service bind run once per process. Nothing in
	 * this class resets it.
	 */
	public static boolean initialized;
	public static Context context;
	public static Activity activity;

	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;
	public static ProgressDialog progressDialog;

	public static Future<?> scheduledTask;

	public static String packageName;
	public static String versionName;
	public static String timezoneOffset;

	public static String serverUrl = "http://server.example/";
	public static int levelTwo = 2;
	public static int levelThree = 3;

	public static String pendingMessage = "";

	/**
	 * One thread, so tasks submitted here run one after another, never in parallel.
	 */
	public static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1); 

	public static List<String> likeItems = new ArrayList<String>();
	public static List<String> commentItems = new ArrayList<String>();
	public static List<String> tagItems = new ArrayList<String>();

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, so callers must check
	 * for null before use.
	 */
	public static IInAppBillingService billingService;
	public static boolean billingSupported;
	public static boolean billingAvailable;

	public static String lastMessage;

	public static String product1DailyPrice = "$ 0.33";
	public static String product2DailyPrice = "$ 0.11";
	public static String product3DailyPrice = "$ 0.08";

	public static String product1Price = "€ 2.29";
	public static String product2Price = "€ 3.49";
	public static String product3Price = "€ 5.49";

	/**
	 * Activities call new AppUtils(...) only for its side effects; the instance holds nothing. The
	 * context and activity of the first caller stay in the static fields.
	 */
	public AppUtils(Context c, Activity a) {

		if (!initialized) {
			initialized = true;

			context = c;
			activity = a;

			preferences = c.getSharedPreferences("TopLikers", Context.MODE_PRIVATE);
			preferencesEditor = AppUtils.preferences.edit();
			// commit() writes synchronously before the constructor goes on.
			preferencesEditor.putBoolean("preferenceCreated", true);
			preferencesEditor.commit();

			progressDialog = new ProgressDialog(c);

			PackageInfo pInfo;
			packageName = "";
			versionName = "";
			try {
				// If the lookup throws NameNotFoundException, both names stay as empty strings.
				pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				versionName = pInfo.versionName;
				packageName = pInfo.packageName;				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// whole hours of the current offset from UTC, rounded down
			TimeZone tz = TimeZone.getDefault();
			Date now = new Date();
			long offsetInMillis = tz.getOffset(now.getTime());
			// getOffset includes daylight saving at this instant. For example, -5,400,000 ms is
			// -1.5 h, which floors to -2, giving "-2". +19,800,000 ms is +5.5 h, giving "5".
			long offset = (long)Math.floor(offsetInMillis / 3_600_000.0);
			timezoneOffset = Integer.toString((int)offset);
			
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// The boolean result is not checked. The binder arrives later through
			// billingConnection, not from this call.
			activity.bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public static String intToString(int value) {
		return "" + value;
	}
	
	/**
	 * Posting to the UI thread lets this be called from background threads. callback may be null;
	 * otherwise it runs when OK is pressed.
	 */
	public static void showDialog(Activity activity, String title, String message, final Runnable callback) {
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setIcon(R.drawable.ic_launcher2);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (callback != null) {
							callback.run();
						}
					}
				});		        
				alertDialog.show();
			}
		});
	}

	public static void logMessage(String message) {
		Log.v("TopLikers", message);
	}

	/**
	 * Returns 0 instead of throwing for null, empty, non-numeric or out-of-int-range input. For
	 * example, "12a" and "3000000000" both give 0.
	 */
	public static int parseIntOrZero(String intStr) {
		try {
			return Integer.parseInt(intStr);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	public static ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the AIDL proxy; the other members reach the service through
			// this field.
			billingService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	/**
	 * Returns an empty string if hashing throws. str.getBytes() uses the platform default charset.
	 */
	public static String md5Hex(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes());
			// BigInteger(1, …) reads the digest as positive, and %032x left-pads with zeros to 32
			// hex digits. A digest starting with byte 0x0f therefore keeps its leading "0f".
			return  String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
