/*
 * Backs a game activity with small helpers and three background tasks that call a remote service.
 * The static helpers cover atomic file writes, install checks, alerts, opening links,
 * XOR-plus-Base64 string encoding and a GET that parses the body as JSON. Each task fetches in
 * doInBackground and builds UI in onPostExecute. Throttle timestamps and cached data are kept in
 * the app's private shared preferences between runs. RBAppButtons shows icons for apps that are
 * not installed. PopupCheckTask shows a server-defined alert. InternalInterstitialTask shows a
 * full-screen image with a close button that appears after a delay.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RBUtils {
	
	/**
	 * The body is empty, so every call does nothing, but callers still build the concatenated
	 * message string before calling.
	 */
	public static void debugLog(String message) {
	}
	
	/**
	 * Returns true only when the bytes were written and committed. Any exception abandons the
	 * write and returns false. The file name is used as a full path; it is not resolved against
	 * the context.
	 */
	public static boolean safeWriteToFile(Context context, String text, String filename)
	{
		FileOutputStream stream = null;
		RBUtils.debugLog("safeWriteToFile: "+filename + " - text: " + text);
		// AtomicFile writes to a side file and swaps it in on finishWrite, so a crash mid-write
		// leaves the previous content in place.
		AtomicFile file = new AtomicFile(new File(filename));
		boolean result = false;
		
		// startWrite, write and finishWrite must run in this order. If any step throws, failWrite
		// discards the partial output instead of committing it.
		try {
		    stream = file.startWrite();
		    stream.write(text.getBytes());
		    file.finishWrite(stream);
		    result = true;
		} catch (IOException ioe) {
		    // Failed
			file.failWrite(stream);
			RBUtils.debugLog("safeWriteToFile exception: "+ioe.getMessage());
		} catch (Exception ioe) {
		    // Failed
			file.failWrite(stream);
			ioe.printStackTrace();
			RBUtils.debugLog("safeWriteToFile exception: "+ioe.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Asks the package manager for the package. A NameNotFoundException is the only "not
	 * installed" signal, and it is turned into false.
	 */
	public static boolean checkInstalledApp(Context context, String packagename) {
		    PackageManager pm = context.getPackageManager();
		    boolean app_installed = false;
		    try {
		        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		        app_installed = true;
		    } catch (PackageManager.NameNotFoundException e) {
		        app_installed = false;
		    }
		    return app_installed ;
	}
	
	/**
	 * The neutral button has a null listener, so tapping OK only dismisses the dialog.
	 */
	public static void displayAlert(Context context, String title, String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setTitle(title);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
	}
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example an
	 * Application context. Without it startActivity throws.
	 */
	public static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**-----------------------------------------------------------------
	 * Cripta una stringa con una password. (algorimo a 1 passaggio)
	 *-----------------------------------------------------------------*/
	public static String XOREncode(String str, String password) {
		// Both strings are turned into bytes with the platform default charset. XORDecode must run
		// with the same charset and the same password to get the text back.
		byte[] pass 	= password.getBytes();
		byte[] strbuff 	= str.getBytes();

		// XOR is its own inverse, so the same key pass used here undoes the encoding in XORDecode.
		strbuff = xorWithKey(strbuff, pass);

		return base64Encode(strbuff);
	}
	
	//--------------------------------------------------------------------------------------------------
	public static String XORDecode(String str, String password) {
		byte[] pass 		= password.getBytes();
		// Base64 is removed first, then the same XOR is applied, which is the exact reverse of
		// XOREncode's order.
		byte[] strbuff 		= base64Decode(str);

		strbuff = xorWithKey(strbuff, pass);

		return new String(strbuff);
	}

	//--------------------------------------------------------------------------------------------------
	private static byte[] xorWithKey(byte[] str, byte[] key) {
		// Repeats the key cyclically over the input. With a 5-byte input and a 2-byte key, the key
		// indexes are 0,1,0,1,0. The key must be non-empty, since a zero length makes the modulo
		// throw ArithmeticException. An empty input gives an empty output.
		byte[] out = new byte[str.length];
		for (int i = 0; i < str.length; i++) {
			out[i] = (byte) (str[i] ^ key[i % key.length]);
		}
		return out;
	}

	//--------------------------------------------------------------------------------------------------
	private static byte[] base64Decode(String s) {
		return Base64.decodeBase64(s);
	}

	//--------------------------------------------------------------------------------------------------
	private static String base64Encode(byte[] bytes) {
		// Produces unchunked Base64 with no line breaks, so the result fits on one line.
		return Base64.encodeBase64String(bytes);
	}
	
	/** GETs a URL and reads its body as a JSON object. */
	static JSONObject getJSON(String url) throws IOException, JSONException {
		// Blocking network call, so it must run off the main thread. Callers here use it only from
		// doInBackground.
		HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(url));
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		StringBuilder strBuilder = new StringBuilder();
		String line = null;
		// Lines are joined without their line breaks. This keeps JSON valid, because JSON does not
		// need newlines between tokens.
		while ((line = reader.readLine()) != null) {
			strBuilder.append(line);
		}
		return new JSONObject(strBuilder.toString());
	}

	//AppButtons
	//----------------------------------------------------------------------------------------------------------------
	
	public static class RBAppButtons extends AsyncTask<Context, Void, ArrayList<?>> {
		/**
		 * Set in doInBackground and read later in onPostExecute and in the tap listeners. It must
		 * be an Activity for the view code to work.
		 */
		private Context context;
		/**
		 * Static, so hideButtons and showButtons act on the icons of the most recently started
		 * task, across instances.
		 */
		private static ArrayList<ImageView> buttonList;
		public RBAppButtons() {
		}
		
		
		/**
		 * Holds the four string fields of one server entry plus its downloaded icon. The icon is
		 * fetched in the constructor, so instances must be built off the main thread.
		 */
		private class AppButton
		{
			public HashMap<String, String> map;
			public Bitmap icon; 
			
			public AppButton(JSONObject jsonObject)
			{
				map = new HashMap<String, String>();
				// If a key is missing, getString throws and the remaining puts are skipped. The
				// map then returns null for those keys.
				try {
					map.put("package_name", jsonObject.getString("package_name"));
					map.put("link_icona", jsonObject.getString("link_icona"));
					map.put("link_store", jsonObject.getString("link_store"));
					map.put("ifa_key", jsonObject.getString("ifa_key"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				try {
					// On a network error the icon stays null. The ImageView is then shown with no
					// bitmap.
					icon = loadRemoteImage(map.get("link_icona"));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		/**
		 * Requires that a task has already reached doInBackground. Until then buttonList is null
		 * and iterating it throws.
		 */
		public static void hideButtons()
		{
			for ( ImageView cnt : buttonList)
			{
				cnt.setVisibility(View.GONE);
			}
		}
		
		public static void showButtons()
		{
			for ( ImageView cnt : buttonList)
			{
				cnt.setVisibility(View.VISIBLE);
			}
		}
		
		

		@Override
		protected ArrayList<AppButton> doInBackground(Context... params) {
			this.context = params[0];

			// Replaces the shared list at the start of each run, so icons added by an earlier task
			// are no longer reachable through hideButtons or showButtons.
			buttonList = new ArrayList();
			try {
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				// Sends the app's versionName as v and reads the "data" array. Any network, JSON
				// or package lookup failure falls to the catch and returns null.
				JSONArray data = getJSON("http://cloud.gamestudio.example/product/GRAVSLLM/app_buttons.php?os=AND&c=GRAVSLLM&v=" + version).getJSONArray("data");
				ArrayList<AppButton> buttons = new ArrayList<AppButton>();
				for (int i = 0; i < data.length(); i++) {
					buttons.add(new AppButton(data.getJSONObject(i)));
				}
				return buttons;
			} catch (Exception e) {
				//Network or parse errors: no buttons
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<?> result) {
			// A null result means the fetch failed, so nothing is shown.
			if (result != null)
			{
				ArrayList<AppButton> clean_buttons = new ArrayList<>();
				//Keep only apps that are not installed yet
				for (Object content : result)
				{
					AppButton temp_content = (AppButton) content;
					// Drops entries whose package is already installed on the device. The position
					// order below is then counted over the remaining entries only.
					if (!checkInstalledApp(this.context, temp_content.map.get("package_name")))
					{
						clean_buttons.add(temp_content);
					}
				}
				
				// At most five icons are placed. With three remaining entries, max_buttons becomes
				// 3.
				int max_buttons = 5;
				if (clean_buttons.size() < max_buttons)
				{
					max_buttons = clean_buttons.size();
				}
				//Display buttons
				for (int i = 0; i < max_buttons; i++)
				{
					inflateImage(clean_buttons.get(i), i);
				}
			}
		}
		
		//Inflate button
		private void inflateImage(AppButton button, final int order)
		{
			
			// The context passed to execute must be a RedBitCocosActivity, or this cast throws
			// ClassCastException.
			final RedBitCocosActivity activity = (RedBitCocosActivity)this.context;
            FrameLayout layout = ((Activity)this.context).getWindow().getDecorView().findViewById(android.R.id.content);
            SharedPreferences cocos_prefs = activity.getSharedPreferences(
                    "Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            // Position and visible size come from the shared preferences file named here, stored
            // as floats. They default to fractions of the real screen size when unset.
            int layer_yPosition = (int)cocos_prefs.getFloat("rb_appButtonsPositionY", activity.getScreenWidth()/5);
            int layer_xPosition = (int)cocos_prefs.getFloat("rb_appButtonsPositionX", activity.getScreenWidth()/25);
            int visiblescreen_height = (int)cocos_prefs.getFloat("rb_visibleScreenHeight", activity.getScreenHeight());
            int visiblescreen_width = (int)cocos_prefs.getFloat("rb_visibleScreenWidth", activity.getScreenWidth());
            
            // Icon side is one ninth of the screen width, and the gap is one fortieth. On a 900 px
            // wide screen, that is a 100 px icon and a 22 px gap.
            int separator_distance = activity.getScreenWidth()/40;
            int width = activity.getScreenWidth()/9;
            
            FrameLayout.LayoutParams framelayout_params  = new FrameLayout.LayoutParams(width, width);
            // Flips the vertical axis, so a value counted up from the bottom becomes a top margin,
            // scales it to the real height, and centers the icon on it. With visible height 640,
            // position 128, screen height 1920 and width 100, this gives 512*1920/640-50 = 1486.
            float scaled_yposition = ((visiblescreen_height-layer_yPosition)*activity.getScreenHeight()/visiblescreen_height)-width/2;
            
            // Scales the x position from the visible width to the real width, then shifts left by
            // half an icon so the icon is centered on that point.
            float scaled_xposition = activity.getScreenWidth()*layer_xPosition/visiblescreen_width-width/2;
            
            // Each later icon moves right by one icon width plus one gap. With width 100, gap 22
            // and order 2, the left margin is 200+x+44.
            if (order == 0)
            {
	            framelayout_params.setMargins((int)scaled_xposition, (int)scaled_yposition, 0, 0);
            } else {
	            framelayout_params.setMargins(width*order+(int)scaled_xposition+separator_distance*order, (int)scaled_yposition, 0, 0);
            }
            
            
            ImageView image = new ImageView(this.context);
            image.setLayoutParams(framelayout_params);
            image.setImageBitmap(button.icon);
            // Scale the image to fill its frame
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // A confirmed single tap opens the entry's link_store URL in a new task.
            GestureDetector gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
				
				@Override
	            public boolean onSingleTapConfirmed(MotionEvent e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.map.get("link_store")));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
	                return true;
	            }
			});
            
            
            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return !gestureDetector.onTouchEvent(event);
                }
            });
            
            
            // Adds the icon on top of the activity's content frame, then records it so hideButtons
            // and showButtons can reach it.
            layout.addView(image);
            image.bringToFront();
            buttonList.add(image);
		}

		/**
		 * Buffers the whole response body in memory before decoding. BitmapFactory returns null
		 * when the bytes are not a decodable image.
		 */
		private Bitmap loadRemoteImage(String url) throws ClientProtocolException,
		IOException {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet imageRequest = new HttpGet(url);
			HttpResponse imageResponse = httpClient.execute(imageRequest);
			
			HttpEntity imageEntity = imageResponse.getEntity();
			BufferedHttpEntity b_entity = new BufferedHttpEntity(imageEntity);
			
			InputStream input = b_entity.getContent();
			
			Bitmap image = BitmapFactory.decodeStream(input);
			return image;
		}
	}
	
	//Popup
	//----------------------------------------------------------------------------------------------------------------
	
	public static class PopupCheckTask extends AsyncTask<Context, Void, JSONObject> {
		private Context context;

		public PopupCheckTask() {
		}

		@Override
		protected JSONObject doInBackground(Context... params) {
			this.context = params[0];
			
	        // Requests are throttled by a timestamp in seconds stored under
	        // rb_lastInternalPopupRequestDate.
	        SharedPreferences settings = context.getSharedPreferences("GRAVSLLMPrefs", Context.MODE_PRIVATE);
			long last_request_date = settings.getLong("rb_lastInternalPopupRequestDate", 0);
			
			
			long current_date = System.currentTimeMillis()/1000;
			
			// On the first run the timestamp is only stored, and no request is made. Later runs
			// skip the request if 300 seconds or less have passed. For example, stored 1000 and
			// now 1250 gives 250, so the run is skipped.
			if (last_request_date == 0)
			{
				settings = context.getSharedPreferences("GRAVSLLMPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor;
				editor = settings.edit();
				editor.putLong("rb_lastInternalPopupRequestDate", current_date);
				editor.commit();
				return null;
			} else {
				//Check if the seconds difference from last request is major than 5 minutes
				if ((current_date - last_request_date) <= 60*5)
				{
					//The request has just been done before already
					return null;
				}
			}
				
			//Get current app version
			String version = "";
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// Sends the app's versionName, or an empty string if the package lookup failed.
			String url = "http://cloud.gamestudio.example/product/checkver.php?os=AND&n=GRAVSLLM&v=" + version;
			
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStreamReader is = new InputStreamReader(
							httpEntity.getContent());
					BufferedReader reader = new BufferedReader(is);
					StringBuilder strBuilder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						strBuilder.append(line);
					}
					
					return new JSONObject(strBuilder.toString());
				} catch (Exception e) {
					//Network or parse errors: no popup
				} finally {
					// Runs on both success and failure and releases the client's connections.
					httpClient.getConnectionManager().shutdown();
				}

				return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Any parsed response marks the popup as displayed on the activity, even when the
			// status or flags below lead to no dialog.
			if(result != null){
				((RedBitCocosActivity)(this.context)).setPopupDisplayed(true);
				try {
					String status = result.getString("status");

					if (status.equals("OK")) {
						JSONObject json_data = result.getJSONObject("data");
						
						String popupstatus = json_data.getString("STATUS");
						// Only a STATUS of "1" shows anything. Any missing key throws and is
						// caught below.
						if (popupstatus.equals("1"))
						{
							//Check the last date saved
					        SharedPreferences settings = context.getSharedPreferences("GRAVSLLMPrefs", Context.MODE_PRIVATE);
							String last_date = settings.getString("lastPopupDate", "");
							
							String date = json_data.getString("DATA");
							String onetime = json_data.getString("ONETIME");
							String ok = json_data.getString("OK");
							String cancel = json_data.getString("CANCEL");
							String str_delay = json_data.getString("DELAY");
							// DELAY is in seconds as a decimal string. "2.5" becomes 2500 ms
							// below. A non-numeric value throws NumberFormatException, which the
							// generic catch absorbs.
							float delay = Float.parseFloat(str_delay);
							final String title = json_data.getString("TITLE");
							final String txt = json_data.getString("TXT");
							final String url = json_data.getString("URL");
							
							boolean bShowPopup = false;
							// When ONETIME is not "1" the popup always shows. When it is "1" it
							// shows only if DATA differs from the lastPopupDate saved the last
							// time a popup was shown.
							if (!onetime.equals("1"))
							{
								bShowPopup = true;
							} else if (onetime.equals("1"))
							{
								//Check if actually has been displayed
								if (!last_date.equals(date))
								{
									bShowPopup = true;
								}
							}
							
							//Show Popup
							if (bShowPopup)
							{
								// A positive delay builds the same dialog later through a Handler
								// on the current thread. Otherwise it is built at once.
								if (delay > 0)
								{
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder bld = new AlertDialog.Builder(context);
								            bld.setTitle(title);
								            bld.setMessage(txt);
								            // OK "1" adds a button that opens URL in a new task.
								            // CANCEL "1" adds a button that only dismisses. With
								            // neither, the dialog has no buttons.
								            if (ok.equals("1"))
								            {
									            bld.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
		
													@Override
													public void onClick(DialogInterface dialog, int id) {
														Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
													    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(intent);
													}
												});
								            }
								            if (cancel.equals("1"))
								            bld.setNegativeButton("CANCEL", null);
								            bld.create().show();
										}
									}, (long) (delay * 1000));
								} else
								{
									AlertDialog.Builder bld = new AlertDialog.Builder(context);
						            bld.setTitle(title);
						            bld.setMessage(txt);
						            if (ok.equals("1"))
						            {
							            bld.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int id) {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intent);
											}
										});
						            }
						            if (cancel.equals("1"))
						            bld.setNegativeButton("CANCEL", null);
						            bld.create().show();
								}
								// The throttle timestamp and lastPopupDate are updated only when a
								// popup is shown. A response that shows nothing leaves the
								// 300-second window counting from the older stamp.
								long current_date = System.currentTimeMillis()/1000;
								
								settings = context.getSharedPreferences("GRAVSLLMPrefs", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor;
								editor = settings.edit();
								editor.putString("lastPopupDate", date);
								editor.putLong("rb_lastInternalPopupRequestDate", current_date);
								editor.commit();
							}
						}
					}
					
				} catch (JSONException e1) {
					RBUtils.debugLog("PopupCheckTask: "+e1.getMessage());
				} catch (Exception e1) {
					RBUtils.debugLog("PopupCheckTask: "+e1.getMessage());
				}
			}
		}
	}
	
	

	
	
	//Interstitial
	//----------------------------------------------------------------------------------------------------------------

	public static class InternalInterstitialTask extends AsyncTask<Context, Void, JSONObject> {
		private Context context;
		/**
		 * Filled by loadRemoteImage in the background and read in onPostExecute. The interstitial
		 * is shown only if it is non-null.
		 */
		private Bitmap image;


		@Override
		protected JSONObject doInBackground(Context... params) {
			this.context = params[0];
			
			JSONObject result_json = null;
				
	        SharedPreferences settings = context.getSharedPreferences("GRAVSLLMPrefs", Context.MODE_PRIVATE);
			// The same scheme as the popup task, under its own key, but with a 3600-second window.
			long last_request_date = settings.getLong("rb_lastInternalInterstitialRequestDate", 0);
			
			long current_date = System.currentTimeMillis()/1000;
			
			// The first run only records the time and returns null, so nothing is shown on that
			// run.
			if (last_request_date == 0)
			{
				//First run: store the date and skip the request
				SharedPreferences.Editor editor;
				editor = settings.edit();
				editor.putLong("rb_lastInternalInterstitialRequestDate", current_date);
				editor.commit();
				return null;
			} else {
				
				//Check if the seconds difference from last request is major than 1 hour
				if ((current_date - last_request_date) <= 3600)
				{
					//Reuse the cached interstitial data, if any
					String local_data = settings.getString("rb_lastInternalInterstitialLocalData", "");
					
					// Within the hour, the data object cached under
					// rb_lastInternalInterstitialLocalData is reused, and its image is downloaded
					// again. Any failure, or an empty cache, returns null.
					if (local_data.length() > 0)
					{
						try {
							JSONObject old_json = new JSONObject(local_data);
							loadRemoteImage(old_json.getString("image_url"));
							return old_json;
						} catch (Exception e) {
							
							return null;
						}
					} else {
						return null;	
					}
				}
			}
			
			
			// The request carries the language, ISO3 country code, versionName and the display
			// size in pixels as query parameters.
			String language = Locale.getDefault().getLanguage();
			String locale = Locale.getDefault().getISO3Country();
			
			//Get current app version
			String version = "";
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			String url = "http://cloud.gamestudio.example/product/{{APPNAME}}/internal_interstitial.php".replace("{{APPNAME}}", "GRAVSLLM")
					+ "?os=" + "AND"
					+ "&c=" + "GRAVSLLM"
					+ "&v=" + version
					+ "&l=" + language
					+ "&sdk_ver=" + "1.0"
					+ "&country=" + locale
					+ "&w=" + width
					+ "&h=" + height
					;
			
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStreamReader is = new InputStreamReader(
							httpEntity.getContent());
					BufferedReader reader = new BufferedReader(is);
					StringBuilder strBuilder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						strBuilder.append(line);
					}
					
					JSONObject json = new JSONObject(strBuilder.toString());
					if(json == null)
						return null;
					
					//JSON VALIDO MA AGIUNGO IL VALORE DEL FLAG SULL'INTIERSTITIAL
					((RedBitCocosActivity)(this.context)).setInterstitialDisplayed(true);

					
					String status;
					try {
						status = json.getString("status");
						// Only an "OK" status caches the data object with a new timestamp and
						// downloads its image. Otherwise result_json stays null.
						if (status.equals("OK")) {
							JSONObject json_data = json.getJSONObject("data");
							
							//Save info to local
					        settings = context.getSharedPreferences("GRAVSLLMPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor;
							editor = settings.edit();
							editor.putString("rb_lastInternalInterstitialLocalData", json_data.toString());
							editor.putLong("rb_lastInternalInterstitialRequestDate", current_date);
							editor.commit();
							
							loadRemoteImage(json_data.getString("image_url"));
							
							result_json = json_data;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					

					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				// Null unless the OK branch completed. If the image download throws after caching,
				// the cache and timestamp are still saved.
				return result_json;
				
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if(result != null){
				
				try {
					// Needs a decoded image. The link, dismiss_min_interval and date keys are read
					// only then, and a missing key ends in the JSONException catch.
					if (image != null)
					{
						
						String urlToOpen = result.getString("link");
						int close_button_min_interval = result.getInt("dismiss_min_interval");
						
						String currentDate = result.getString("date");
				        SharedPreferences settings = context.getSharedPreferences("GRAVSLLMPrefs", Context.MODE_PRIVATE);
						String lastInterstitialDate = settings.getString("rb_lastInterstitialDate", "");
						
						// The interstitial is shown once per distinct date value from the server.
						// The date is saved before the views are built.
						if (!lastInterstitialDate.equals(currentDate))
						{
							SharedPreferences.Editor editor;
							editor = settings.edit();
							editor.putString("rb_lastInterstitialDate", currentDate);
							editor.commit();
						
    						        
						// A full-screen, center-cropped image is added on top of the activity's
						// content frame. A confirmed single tap opens the link in a new task.
						FrameLayout layout = ((Activity)this.context).getWindow().getDecorView().findViewById(android.R.id.content);
	                    FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(
	                            FrameLayout.LayoutParams.MATCH_PARENT, // Width of view on screen
	                            FrameLayout.LayoutParams.MATCH_PARENT, // Height of view on
	                                                        // screen
	                            Gravity.CENTER);
	                    

	
	                    ImageView image = new ImageView(this.context);
	                    image.setLayoutParams(framelayout_params);
	                    image.setImageBitmap(this.image);
	                    // Scale the image to fill its frame
	                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                    
	                    GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
	        				
	        				@Override
	        	            public boolean onSingleTapConfirmed(MotionEvent e) {
	        					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
								    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        					context.startActivity(intent);
	        	                return true;
	        	            }
	        			});
	                    
	                    
	                    image.setOnTouchListener(new View.OnTouchListener() {
	                        @Override
	                        public boolean onTouch(View v, MotionEvent event) {
	                            return !gestureDetector.onTouchEvent(event);
	                        }
	                    });
	                    
	                    
	                    layout.addView(image);
	                    image.bringToFront();
	                    
	                    
	                    //Close button
	                    // Get the screen's density scale
	                    final float scale = this.context.getResources().getDisplayMetrics().density;
	                    // Convert the dps to pixels, based on density scale
	                    int width = (int) (40 * scale + 0.5f);
	                    // Both sides are 40 dp converted to pixels with rounding. At density 2.0,
	                    // 40*2+0.5 = 80.5, which is truncated to 80 px.
	                    int height = (int) (40 * scale + 0.5f);
	                    
	                    FrameLayout.LayoutParams close_button_params = new FrameLayout.LayoutParams(
	                        		width,
	                        		height,
	                                Gravity.RIGHT);
	                    
	                    ImageView close_button = new ImageView(this.context);
	                    close_button.setLayoutParams(close_button_params);
	                    close_button.setImageResource(R.drawable.rb_close);
	                    close_button.bringToFront();
	                    
	                    
	                    //Close click
				
	                    close_button.setOnClickListener(new View.OnClickListener() {
	                    	// Removes both the interstitial image and the close button itself from
	                    	// the content frame.
	                    	public void onClick(View v) {
	                    		layout.removeView(image);
	                    		layout.removeView(v);
	                    	}
	                    });
	                    
	                    Handler asyncHandler = new Handler();
	                    // The close button is added only after dismiss_min_interval seconds. For
	                    // example, 3 gives a 3000 ms delay, and until then the image cannot be
	                    // dismissed.
	                    asyncHandler.postDelayed(new Runnable() {
	                        @Override
	                        public void run() {
	                        	layout.addView(close_button);
	                        }
	                    }, (long) close_button_min_interval * 1000);
						}
					}
				}  catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		
		
		/**
		 * The entity is buffered before shutdown releases the connection, so the stream read
		 * afterwards comes from memory. The result goes into the image field rather than being
		 * returned.
		 */
		private void loadRemoteImage(String url) throws ClientProtocolException,
		IOException {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet imageRequest = new HttpGet(url);
			HttpResponse imageResponse = httpClient.execute(imageRequest);
			
			HttpEntity imageEntity = imageResponse.getEntity();
			BufferedHttpEntity b_entity = new BufferedHttpEntity(imageEntity);
			httpClient.getConnectionManager().shutdown();
			
			InputStream input = b_entity.getContent();
			
			image = BitmapFactory.decodeStream(input);
		}
	}
}
