/*
 * Keeps one process-wide session object that mirrors the user, the user type, the payment card and
 * the saved location between its memory fields and a private SharedPreferences file. The
 * constructor loads every field from preferences once, and each setter updates its field and
 * writes it back, so the two copies stay in step. Server traffic goes through ApiClient.
 * createSession and sendFBToken register the Firebase instance token, and getProfile refreshes the
 * user and maps its devices onto the app's device list. logOut notifies the server, signs out of
 * Firebase UI, wipes the stored keys and returns to UserTypeActivity.
 */
package com.welderix.appifix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welderix.appifix.activities.UserTypeActivity;
import com.welderix.appifix.api.ApiClient;
import com.welderix.appifix.api.ApiConfigKt;
import com.welderix.appifix.models.Device;
import com.welderix.appifix.models.User;
import com.welderix.appifix.models.mCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

public class SessionManager
{
	/**
	 * Callback for getProfile that fires after both a successful and a failed request, so it
	 * signals completion, not success.
	 */
	public interface CompleteListener
	{
		void onComplete();
	}
	
	/**
	 * Values stored under USER_TYPE and compared by isClient, isProvider and sendFBToken.
	 */
	public static final String ClientType = "client_type";
	public static final String ProviderType = "provider_type";
	private static final String PREFERENCES_NAME = "cjapps.repository.session.manager";
	private static final String IS_LOGIN = "cjapps.repository.is.logged.in";
	private static final String USER_KEY = "cjapps.repository.user";
	private static final String USER_TYPE = "cjapps.repository.user_type";
	private static final String CARD_KEY = "cjapps.repository.card";
	private static final String LOCATION_KEY = "cjapps.repository.location";
	/**
	 * Created on the first call to session and never replaced afterwards.
	 */
	private static SessionManager mInstance;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedEditor;
	/**
	 * Static and overwritten on every call to session, so requests use whichever context was
	 * passed last.
	 */
	private static Context context;
	private String userType = null;
	private User user;
	private mCard card;
	private String stringLatLng;
	/**
	 * App-wide device catalogue used to resolve the device ids listed in a profile response.
	 */
	private ArrayList<Device> devices;
	
	private SessionManager(Context context) {
		SessionManager.context = context;
		// The editor is kept and reused by every setter and by logout.
		this.sharedPreferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.sharedEditor = this.sharedPreferences.edit();
		loadDataFromSharedPref();
	}
	
	/**
	 * Later calls keep the existing instance and only swap the stored context, so the preferences
	 * opened with the first context stay in use.
	 */
	public static SessionManager session(Context context) {
		if(mInstance == null) {
			mInstance = new SessionManager(context);
		} else {
			SessionManager.context = context;
		}
		return mInstance;
	}
	
	/**
	 * Writes the login flag and the current user as JSON right away; the token upload runs
	 * asynchronously and is not awaited.
	 */
	public void createSession() {
		sendFBToken();
		sharedEditor.putBoolean(IS_LOGIN, true);
		sharedEditor.putString(USER_KEY,new Gson().toJson(this.user));
		sharedEditor.apply();
	}
	
	/**
	 * Missing keys leave user, card and userType null and location an empty string. It is also
	 * called after logout so the fields match the cleared preferences.
	 */
	private void loadDataFromSharedPref() {
		userType = sharedPreferences.getString(USER_TYPE,null);
		
		String userString = sharedPreferences.getString(USER_KEY,"");
		if(userString.isEmpty())
			this.user = null;
		else
			this.user = new Gson().fromJson(userString,User.class);
		
		devices = new ArrayList<>();
		devices.addAll(ExtensionsKt.getAppDevices());
		
		String cardString = sharedPreferences.getString(CARD_KEY, "");
		if(cardString.isEmpty())
			this.card = null;
		else
			this.card = new Gson().fromJson(cardString,mCard.class);
		
		stringLatLng = sharedPreferences.getString(LOCATION_KEY,"");
	}
	
	public void logOut(Activity activity) {
		
		Log.d("Logout","Sending request logout");
		// The endpoint is chosen from userType, so a user type must already be set.
		String url = isClient() ? ApiConfigKt.apiLogOutUser : ApiConfigKt.apiLogOutPro;
		
		ApiClient.getInstance(context).addToRequestQueue(new ApiClient.GsonRequest(url, JsonObject.class, Request.Method.POST, null, true,
				new Response.Listener<JsonObject>() {
					@Override
					public void onResponse(JsonObject response) {
						Log.d("Logout","response success");
						// Local logout runs on success and on error alike, so a failed server call
						// never leaves the user signed in locally.
						logOutSession(activity);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						logOutSession(activity);
						Log.d("LogOut", "response " + error.getMessage());
					}
				}
				, true));

	}
	
	private void logOutSession(Activity activity) {
		
		OnFailureListener onFailureListener = new OnFailureListener() {
			
			@Override
			public void onFailure(Exception e) {
				SessionManager.this.removeFBToken();
				SessionManager.this.sharedEditor.putBoolean(IS_LOGIN, false);
				SessionManager.this.sharedEditor.remove(USER_KEY);
				SessionManager.this.sharedEditor.remove(USER_TYPE);
				SessionManager.this.sharedEditor.remove(CARD_KEY);
				SessionManager.this.sharedEditor.remove(LOCATION_KEY);
				// commit writes synchronously, so the removals are stored before the reload on the
				// next line.
				SessionManager.this.sharedEditor.commit();
				// After the removals this resets user, card and userType to null and the location
				// to an empty string.
				SessionManager.this.loadDataFromSharedPref();
				Intent i = new Intent(SessionManager.context,UserTypeActivity.class);
				i.addFlags(0);
				activity.startActivity(i);
				activity.finish();
			}
		};
		
		OnCompleteListener<Void> onCompleteListener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				// When sign-out fails both listeners run, and this early return leaves the cleanup
				// to onFailureListener so it happens once.
				if (task.getException() != null) return; // a failure is handled by onFailureListener
				SessionManager.this.removeFBToken();
				SessionManager.this.sharedEditor.putBoolean(IS_LOGIN, false);
				SessionManager.this.sharedEditor.remove(USER_KEY);
				SessionManager.this.sharedEditor.remove(USER_TYPE);
				SessionManager.this.sharedEditor.remove(CARD_KEY);
				SessionManager.this.sharedEditor.remove(LOCATION_KEY);
				SessionManager.this.sharedEditor.commit();
				SessionManager.this.loadDataFromSharedPref();
				Intent i = new Intent(SessionManager.context,UserTypeActivity.class);
				i.addFlags(0);
				activity.startActivity(i);
				activity.finish();
			}
		};
		
		// Task listeners also run if they are added after the task has finished, so attaching them
		// after starting sign-out loses no result.
		Task<Void> signOut = AuthUI.getInstance().signOut(context);
		signOut.addOnFailureListener(onFailureListener);
		signOut.addOnCompleteListener(onCompleteListener);
	}
	
	/**
	 * An IOException is only printed, so logout carries on even if the token was not deleted.
	 */
	private void removeFBToken() {
		try {
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the current instance token and forwards it to the public overload; on failure it
	 * logs and sends nothing.
	 */
	private void sendFBToken() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Log.d("FIREBASE", "getInstanceId failed", task.getException());
					return;
				}
				String token = task.getResult().getToken();
				sendFBToken(token);
			}
		});
	}
	
	public void sendFBToken(String token) {
		LinkedHashMap<String,Object> tokenMap = new LinkedHashMap<>();
		tokenMap.put("token_app",token);
		// Only ProviderType selects the provider value; a client type or a null userType both send
		// the client value.
		tokenMap.put("tipo", Objects.equals(session(context).userType, ProviderType) ? "proveedor" : "cliente");
		Log.d("FIREBASE","sending request with token");
		ApiClient.getInstance(context).addToRequestQueue(new ApiClient.GsonRequest(true, ApiConfigKt.apiSendToken, String.class, Request.Method.POST, tokenMap, true,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("FIREBASE","response success");
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("FIREBASE", "response " + error.getMessage());
					}
				}
				, context instanceof Activity));
	}
	
	/**
	 * On success the response replaces the stored user through setUserWithDevices. On error the
	 * stored user stays unchanged.
	 */
	public void getProfile(final CompleteListener listener) {
		
		String url = isClient() ? ApiConfigKt.apiGetUser : ApiConfigKt.apiGetUserPro;
		
		ApiClient.getInstance(context).addToRequestQueue(new ApiClient.GsonRequest(url, JsonObject.class, Request.Method.POST, null, true,
				new Response.Listener<JsonObject>() {
					@Override
					public void onResponse(JsonObject response) {
						SessionManager.this.setUserWithDevices(response);
						listener.onComplete();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onComplete();
					}
				}
				, false));
		
	}
	
	public void setUserType(String type) {
		this.userType = type;
		sharedEditor.putString(USER_TYPE,userType);
		sharedEditor.commit();
	}
	
	public String getUserType() {
		return this.userType;
	}
	
	public Boolean isClient() {
		// Calls equals on userType, so setUserType or a stored type must come first.
		return this.userType.equals(ClientType);
	}
	
	public Boolean isProvider() {
		return this.userType.equals(ProviderType);
	}
	
	/**
	 * Persists the whole user, devices included, as JSON with a synchronous commit.
	 */
	public void setUser(User user) {
		ArrayList<Device> list = user.getDevices();
		this.user = user;
		this.user.setDevices(list);
		sharedEditor.putString(USER_KEY,new Gson().toJson(user));
		sharedEditor.commit();
	}
	
	/**
	 * Example: "disp" [{"id_dispositivos":3}] against catalogue ids 1, 3 and 5 gives a user whose
	 * devices hold only the device with id 3. Ids with no catalogue match are dropped. Without
	 * "disp", the devices are whatever Gson parsed from the response.
	 */
	public void setUserWithDevices(JsonObject jo) {
		Gson gson = new Gson();
		this.user = gson.fromJson(jo,User.class);
		if(jo.has("disp")) {
			ArrayList<Device> userDevices = new ArrayList<>();
			JsonArray jsonArray = jo.getAsJsonArray("disp");
			for (JsonElement jsonElement : jsonArray) {
				int id = jsonElement.getAsJsonObject().get("id_dispositivos").getAsInt();
				for (Device device : devices) {
					// getId can be null, and the comparison below unboxes it, so a null id would
					// throw without this check.
					if(device.getId() != null) {
						if(device.getId() == id) {
							userDevices.add(device);
						}
					}
				}
			}
			user.setDevices(userDevices);
		}
		setUser(user);
	}
	
	public User getUser() {
		return this.user;
	}
	
	/**
	 * Read from preferences on every call rather than cached in a field.
	 */
	public boolean isLoggedIn() {
		return sharedPreferences.getBoolean(IS_LOGIN,false);
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect later device matching.
	 */
	public ArrayList<Device> getDevices() {
		return devices;
	}
	
	public mCard getCard() {
		return card;
	}
	
	public void setCard(mCard newCard) {
		this.card = newCard;
		sharedEditor.putString(CARD_KEY, new Gson().toJson(this.card));
		sharedEditor.commit();
	}
	
	public String getStringLatLng() {
		return stringLatLng;
	}
	
	/**
	 * Stored exactly as given; an empty string means no saved location.
	 */
	public void setStringLatLng(String latlng) {
		this.stringLatLng = latlng;
		this.sharedEditor.putString(LOCATION_KEY,this.stringLatLng);
		this.sharedEditor.commit();
	}
	
}
