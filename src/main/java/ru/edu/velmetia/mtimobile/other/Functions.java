/*
 * Static helpers shared across the app: connectivity checks, routing of deep-link URIs and JSON
 * descriptions to activities, query-string handling, file-system sizing and deletion, request
 * metadata encoding and analytics reporting. Both routing methods funnel into the overloaded
 * setIntentExtras, which copies every parameter into the intent as a string extra. The URI helpers
 * rely on getQueryParameterNames to list parameter names in first-seen order. No state is kept
 * between calls.
 */
package ru.edu.velmetia.mtimobile.other;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.AuthActivity;
import ru.edu.velmetia.mtimobile.ContactsActivity;
import ru.edu.velmetia.mtimobile.HelpdeskListActivity;
import ru.edu.velmetia.mtimobile.HelpdeskSingleActivity;
import ru.edu.velmetia.mtimobile.LearnbookActivity;
import ru.edu.velmetia.mtimobile.LearnbooksListActivity;
import ru.edu.velmetia.mtimobile.MainActivity;
import ru.edu.velmetia.mtimobile.MtiApplication;
import ru.edu.velmetia.mtimobile.NewsActivity;
import ru.edu.velmetia.mtimobile.NewsListActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.ReaderActivity;
import ru.edu.velmetia.mtimobile.WebviewActivity;

public class Functions {
	
	public static String getScreenType(Context c) {
    	return c.getString(R.string.screen_type);
    }
    
    /**
     * True only when a ConnectivityManager exists and reports an active network that is connected;
     * a network that is still connecting counts as offline.
     */
    public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return (activeNetwork != null && activeNetwork.isConnected());
		}
		return false;
	}
	
	public static void mtiLog(String text) {
		if (MtiVars.MTI_LOG_ENABLED) {
            if (text == null) {
				Log.w("MTI_LOG", "You tried to log NULL string");
            }
		}
	}
	
    /**
     * Each character is drawn uniformly from 36 lowercase letters and digits using a fresh Random,
     * and a count of zero or less yields an empty string.
     */
    public static String getRandomString(int charCount) {
        char[] chars = "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < charCount; i++){
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    public static void openActivityFromUri(Context c, Uri data) {
		if (data.isHierarchical()) {
			String rawPath = data.getPath();
			// Path without the leading slash; null when the URI has no path
			String dataPath = (rawPath != null && !rawPath.isEmpty()) ? rawPath.substring(1, rawPath.length()) : null;
			if (dataPath != null && !dataPath.equals("index")) {
				if (dataPath.equals("authentication")){
					Intent i = new Intent(c, AuthActivity.class);
					setIntentExtras(i, data);
					c.startActivity(i);
				} else if (dataPath.equals("contacts")) {
					Intent i = new Intent(c, ContactsActivity.class);
					setIntentExtras(i, data);
					c.startActivity(i);
				} else if (dataPath.equals("lms/course")) {
					Intent i = new Intent(c, LearnbookActivity.class);
					setIntentExtras(i, data);
					c.startActivity(i);
				} else if (dataPath.equals("lms")) {
					Intent i = new Intent(c, LearnbooksListActivity.class);
					setIntentExtras(i, data);
					c.startActivity(i);
				} else if (dataPath.equals("reader")) {
					Intent i = new Intent(c, ReaderActivity.class);
					setIntentExtras(i, data);
					c.startActivity(i);
                } else if (dataPath.equals("webview")) {
                    Intent i = new Intent(c, WebviewActivity.class);
                    setIntentExtras(i, data);
                    c.startActivity(i);
                } else if (dataPath.equals("news_list")) {
                    Intent i = new Intent(c, NewsListActivity.class);
                    setIntentExtras(i, data);
                    c.startActivity(i);
                } else if (dataPath.equals("news_item")) {
                    Intent i = new Intent(c, NewsActivity.class);
                    setIntentExtras(i, data);
                    c.startActivity(i);
                } else if (dataPath.equals("helpdesk_list")) {
                    Intent i = new Intent(c, HelpdeskListActivity.class);
                    setIntentExtras(i, data);
                    c.startActivity(i);
                } else if (dataPath.equals("helpdesk_single")) {
                    Intent i = new Intent(c, HelpdeskSingleActivity.class);
                    setIntentExtras(i, data);
                    c.startActivity(i);
                } else {
					Toast.makeText(c, R.string.toast_wrong_activity_notsupport, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(c, R.string.toast_wrong_uri, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Every query parameter becomes a String extra under its decoded name. For a repeated name
     * only one extra is kept, holding the first value, which is what getQueryParameter returns.
     */
    private static void setIntentExtras(Intent ret, Uri data) {
        Iterator<String> ii = getQueryParameterNames(data).iterator();
        ArrayList<String> pp = new ArrayList<String>();
		while (ii.hasNext()) {
			pp.add(ii.next());
		}
		for (int i = 0; i < pp.size(); i++) {
			ret.putExtra(pp.get(i), data.getQueryParameter(pp.get(i)));
		}
    }
    
	/**
	 * Splits the encoded query on ampersands and decodes the text before the first equals sign in
	 * each piece. A piece without an equals sign still counts as a name. The set drops duplicates
	 * while keeping first-seen order, so a=1&b&a=2 yields a then b. Opaque URIs throw, and a
	 * missing query yields an empty set.
	 */
	private static Set<String> getQueryParameterNames(Uri data) {
		if (data.isOpaque()) {
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		}
		String query = data.getEncodedQuery();
		if (query == null) {
			return Collections.emptySet();
		}
		Set<String> names = new LinkedHashSet<String>();
		int start = 0;
		do {
			int next = query.indexOf('&', start);
			int end = (next == -1) ? query.length() : next;
			int separator = query.indexOf('=', start);
			// An equals sign beyond the current piece belongs to a later parameter, so in that
			// case the name runs to the end of the piece.
			if (separator > end || separator == -1) {
				separator = end;
			}
			String name = query.substring(start, separator);
			names.add(Uri.decode(name));
			start = end + 1;
		} while (start < query.length());
		return Collections.unmodifiableSet(names);
	}
    
    
    /**
     * Same routing as openActivityFromUri, but driven by a name and a JSON object of extras, and
     * here index does open MainActivity. A null name or null extras shows the wrong-name toast
     * instead of opening anything.
     */
    public static void openActivityByName(Context c, String activityName, JSONObject extras) {
    	if (activityName != null && extras != null) {
			if (activityName.equals("index")){
				Intent i = new Intent(c, MainActivity.class);
				setIntentExtras(i, extras);
				c.startActivity(i);
			} else if (activityName.equals("authentication")){
				Intent i = new Intent(c, AuthActivity.class);
				setIntentExtras(i, extras);
				c.startActivity(i);
			} else if (activityName.equals("contacts")) {
				Intent i = new Intent(c, ContactsActivity.class);
				setIntentExtras(i, extras);
				c.startActivity(i);
			} else if (activityName.equals("lms/course")) {
				Intent i = new Intent(c, LearnbookActivity.class);
				setIntentExtras(i, extras);
				c.startActivity(i);
			} else if (activityName.equals("lms")) {
				Intent i = new Intent(c, LearnbooksListActivity.class);
				setIntentExtras(i, extras);
				c.startActivity(i);
			} else if (activityName.equals("reader")) {
				Intent i = new Intent(c, ReaderActivity.class);
				setIntentExtras(i, extras);
				c.startActivity(i);
            } else if (activityName.equals("webview")) {
                Intent i = new Intent(c, WebviewActivity.class);
                setIntentExtras(i, extras);
                c.startActivity(i);
            } else if (activityName.equals("news_list")) {
                Intent i = new Intent(c, NewsListActivity.class);
                setIntentExtras(i, extras);
                c.startActivity(i);
            } else if (activityName.equals("news_item")) {
                Intent i = new Intent(c, NewsActivity.class);
                setIntentExtras(i, extras);
                c.startActivity(i);
            } else if (activityName.equals("helpdesk_list")) {
                Intent i = new Intent(c, HelpdeskListActivity.class);
                setIntentExtras(i, extras);
                c.startActivity(i);
            } else if (activityName.equals("helpdesk_single")) {
                Intent i = new Intent(c, HelpdeskSingleActivity.class);
                setIntentExtras(i, extras);
                c.startActivity(i);
            } else {
				Toast.makeText(c, R.string.toast_wrong_activity_notsupport, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(c, R.string.toast_wrong_activity_name, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Each key is copied with optString, so numbers and booleans arrive as their text and nested
     * objects or arrays arrive as JSON text.
     */
    private static void setIntentExtras(Intent ret, JSONObject extras) {
    	JSONArray names = extras.names();
    	// names() is null for an empty object
    	if (names == null) return;
	    	for (int i = 0; i < names.length(); i++) {
	    	ret.putExtra(names.optString(i), extras.optString(names.optString(i)));
		}
    }
    
    
    /**
     * Converts milliseconds to seconds, rounding to the nearest, so 1500 ms gives 2 rather than 1.
     */
    public static long getCurrentTimestamp() {
    	return Math.round(System.currentTimeMillis() / 1000.0);
    }
    
    
    public static String removeParameterFromUri(String uri, String parameter) {
    	Uri data = Uri.parse(uri);
		if (data.isHierarchical()) {
			String scheme = data.getScheme();
			String authority = data.getAuthority();
			String path = data.getPath();
			Uri.Builder ret = new Uri.Builder();
			ret.scheme(scheme).authority(authority).path(path);
			
	        Iterator<String> ii = getQueryParameterNames(data).iterator();
	        ArrayList<String> pp = new ArrayList<>();
			while (ii.hasNext()) {
				pp.add(ii.next());
			}
			for (int i = 0; i < pp.size(); i++) {
				if (!pp.get(i).equals(parameter)) {
					ret.appendQueryParameter(pp.get(i), data.getQueryParameter(pp.get(i)));
				}
			}
			return ret.build().toString();
			
		} else {
			return null;
		}
    }
    
    
    /*****************************************
     * 
     *     FILE AND DIRECTORY FUNCTIONS
     * 
     *****************************************
    */
    
    public static boolean isFileOrDirectoryExists(Context c, String fileOrDirectory) {
    	java.io.File file = new java.io.File(fileOrDirectory);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
    }
    
    
    /**
     * Sums file sizes under path recursively. A null path gives -1, a missing path gives 0, and a
     * path that is a plain file (listFiles returns null) gives its own length.
     */
    public static long getFolderWeight(String path) {
		if (path == null) return -1;
        long ret = 0;
		java.io.File dir = new java.io.File(path);
		if (dir.exists()) {
			java.io.File[] files = dir.listFiles();
			if (files == null) return dir.length();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					ret += getFolderWeight(files[i].getAbsolutePath());
				} else {
					ret += files[i].length();
				}
			}
		}
		return ret;
    }
    
    
    /**
     * Takes a decimal byte count and formats it as megabytes with one decimal place above 1048576
     * bytes, otherwise as whole kilobytes. For example, 1572864 is scaled by ten to 15.0, rounded
     * and divided back to give 1.5 МБ. 1536 gives 1.0 КБ because the division by 1024 is integer
     * division done before rounding, and exactly 1048576 prints 1024.0 КБ. Text that is not a long
     * gives - КБ.
     */
    public static String convertBytes(String bytes) {
        String ret;
    	try {
			long bytesL = Long.parseLong(bytes);
			if (bytesL > 1048576) {
				float mb = Float.valueOf(bytesL * 10) / 1048576;
				mb = Float.valueOf(Math.round(mb)) / 10;
				ret = mb + " МБ";
			} else {
				float kb = Math.round(bytesL / 1024);
				ret = kb + " КБ";
			}
		} catch (NumberFormatException e) {
            ret = "- КБ";
            e.printStackTrace();
		}
        return ret;
    }
    
    
    /**
     * Deletes children depth-first before the directory itself, because File.delete only removes
     * an empty directory. Only the outcome of the final delete is returned, so a missing path
     * returns false.
     */
    public static boolean deleteFolder(String path) {
		java.io.File file = new java.io.File(path);
		if (file.exists()) {
			java.io.File[] files = file.listFiles();
			if (files == null) {
				return file.delete();
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteFolder(files[i].getAbsolutePath());
				} else {
					files[i].delete();
				}
			}
		}
		return file.delete();
    }
    
    
    /**
     * Removes a single file or an empty directory and reports whether it worked.
     */
    public static boolean deleteFile(String path) {
        java.io.File file = new java.io.File(path);
        return file.delete();
    }
    
    
    /**
     * Reads the file with the platform default charset and joins its lines without separators, so
     * line breaks are lost. Any failure is printed and yields null.
     */
    public static String getStringFromFile(String path) {
    	java.io.File file = new java.io.File(path);
        FileInputStream stream;
        String jString = null;
	    try {
	        stream = new FileInputStream(file);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	        StringBuilder sb = new StringBuilder();
	
	        String line;
	        while ((line = reader.readLine()) != null) {
	            sb.append(line);
	        }
	        reader.close();
	        jString = sb.toString();
	
	        stream.close();
	    } catch (Exception e) {
            e.printStackTrace();
        }
        return jString;
    }
    
    
    /*****************************************
     * 
     *     SERVER INTERACTING FUNCTIONS
     * 
     *****************************************
    */
    
	/*
	 * Функция генерации строки для передачи на сервер
	 * 
	 * - Критически важно 
	 * - Важно
	 * - Не важно
	 */
	public static String getEncodedRequestInfo(Context c) throws JSONException {
		// Builds a JSON object with device_info and app_info sections and returns it
		// Base64-encoded on one line without breaks, for sending to the server. Only a
		// JSONException from put reaches the caller.
		JSONObject encodedInfo = new JSONObject();
		JSONObject device_info = new JSONObject();
		JSONObject app_info = new JSONObject();
		/* Информация об устройстве */
		// * Идентификатор устройства в системе Android
		device_info.put("device_vendor_id", Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
		// * Тип устройства
		device_info.put("device_type", Functions.getScreenType(c));
		// * Платформа устройства
		device_info.put("device_platform", "Android");
		// * Модель устройства
		device_info.put("device_model", Build.MODEL);
		// - Имя операционной системы устройства
		device_info.put("system_name", "Android");
		// - Версия операционной системы устройства
		device_info.put("system_version", Build.VERSION.RELEASE);
		// - Числовая версия операционной системы устройства
		device_info.put("system_version_number", Build.VERSION.SDK_INT);
		/* Информация о приложении */
		// * Версия приложения
		try {
			app_info.put("app_version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// When the package lookup fails, the version fields hold the string unknown instead of
			// a name or number.
			app_info.put("app_version", "unknown");
			e.printStackTrace();
		}
		// - Числовая версия приложения
		try {
			app_info.put("app_version_number", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			app_info.put("app_version_number", "unknown");
			e.printStackTrace();
		}
		// An empty string is sent when no token is stored under mti_gcm_id.
		app_info.put("device_token", c.getSharedPreferences("mtimobile_prefs", Context.MODE_PRIVATE).getString("mti_gcm_id", ""));
		/* Упаковка или кодировка данных */
		encodedInfo.put("device_info", device_info);
		encodedInfo.put("app_info", app_info);
		return Base64.encodeToString(encodedInfo.toString().getBytes(), Base64.NO_WRAP);
	}
	

    
    /*****************************************
     * 
     *     ANALYTICS FUNCTIONS
     * 
     *****************************************
    */
    
	public static void sendAnalytics(AppCompatActivity c, String dl, String additional) {
		// Both trackers name the event after the activity's simple class name plus additional, so
		// NewsActivity with _5 becomes NewsActivity_5. The screen view carries dl as its &dl
		// field, and the Flurry event appends dl after a colon.
		Tracker t = ((MtiApplication) c.getApplication()).getTracker();
		t.setScreenName(c.getClass().getSimpleName() + additional);
        t.send(new HitBuilders.ScreenViewBuilder()
                .set("&dl", dl)
                .build());
        FlurryAgent.logEvent(c.getClass().getSimpleName() + additional + ": " + dl);
	}
	
	/**
	 * Reports a non-fatal exception with the given description to the same tracker. The
	 * application object must be an MtiApplication for the cast to succeed.
	 */
	public static void sendAnalyticsException(AppCompatActivity c, String description) {
		Tracker t = ((MtiApplication) c.getApplication()).getTracker();
        t.send(new HitBuilders.ExceptionBuilder()
        .setDescription(description)
        .setFatal(false)
        .build());
	}
    
	public static void mtiLog(String tag, String text) {
	}
    
}
