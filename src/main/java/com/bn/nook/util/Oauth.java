package com.bn.nook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class Oauth
{

	public static final String PACKAGE_SOCIAL = "com.bn.nook.social";
	
    public static final String NETWORK_NAME_FACEBOOK = "facebook";
    public static final String NETWORK_NAME_GOOGLE = "google";
    public static final String NETWORK_NAME_TWITTER = "twitter";
    public static final String NETWORK_NAME_LINKEDIN = "linkedin";
    public static final String NETWORK_NAME_YAHOO = "yahoo";
    public static final String NETWORK_NAME_EMAIL = "email";
    public static final String NETWORK_NAME_NETFLIX = "netflix";
    public static final String NETWORK_NAME_UNKNOWN = "unknown";

    private static final String SOCIAL_PREF = "social";
    public static final String OAUTH_JSON_STATUS = "status";
    

	public static final String INTENT_LAUNCH_OAUTH = "com.encore.intent.action.social.oauth"; 
	public static final String KEY_NETWORK_TYPE = "com.bn.nook.social.util.CommonSocialUtil.SocialNetworkType";
	public static final String KEY_OAUTH_IS_VIEW_MODE = "com.bn.nook.social.util.CommonSocialUtil.OauthIsViewMode";
	public static final String KEY_NETWORK_IS_LINKED = "com.bn.nook.social.util.CommonSocialUtil.SocialNetworkIsLinked";

    public static final String INTENT_OAUTH_CHANGED = "com.encore.intent.action.social.oauth_changed";

    /**
     * Only codes 1 to 5 and 7 are mapped. Every other code, including 6, gives "unknown" and never
     * null.
     */
    public static String getNetworkName(int networkType) {
        switch (networkType) {
            case 1:
                return NETWORK_NAME_FACEBOOK;
            case 4:
                return NETWORK_NAME_TWITTER;
            case 7:
                return NETWORK_NAME_NETFLIX;
            case 2:
                return NETWORK_NAME_GOOGLE;
            case 3:
                return NETWORK_NAME_LINKEDIN;
            case 5:
                return NETWORK_NAME_YAHOO;
            default:
                return NETWORK_NAME_UNKNOWN;
        }
    }

	public static Context createSocialContext(Context context) {
		Context context2;
		try {
			// CONTEXT_INCLUDE_CODE allows loading the social package's classes. Returns null if
			// that package is not installed.
			context2 = context.createPackageContext(
					PACKAGE_SOCIAL, Context.CONTEXT_INCLUDE_CODE);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			context2 = null;
		}
		return context2;
	}

	public static void launchOauthForResult(Activity activity, int networkType, int requestCode, Bundle extras) {
		
		Intent intent = new Intent(INTENT_LAUNCH_OAUTH);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		
		intent.putExtra(KEY_NETWORK_TYPE, networkType);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void launchOauth(Context context, int networkType, Bundle extras) {
		
		Intent intent = new Intent(INTENT_LAUNCH_OAUTH);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		intent.putExtra(KEY_NETWORK_TYPE, networkType);
		context.startActivity(intent);
	}

	/**
	 * Get a SharedPref reference from within the social app sandbox.
	 * @param socialAppContext a context created for the social app 
	 * @return SharedPrefs instance
	 */
	public static SharedPreferences getPreferences(Context socialAppContext) 
	{
		// The check uses the package name, so only a context created for the social package
		// passes.
		if (!isSocialContext(socialAppContext))
		{
			throw new IllegalArgumentException("Context must be a social context");
		}
		
		return socialAppContext.getSharedPreferences(SOCIAL_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Determine if a social context user on device is already linked to a network.
	 * 
	 * @param socialAppContext a context created for the social app
	 * @return true if the user has a linked account
	 */
	public static boolean isOauthLinked(Context socialAppContext, int networkType)
	{
		if (!isSocialContext(socialAppContext))
		{
			throw new IllegalArgumentException("Context must be a social context");
		}
		
		final SharedPreferences sp = getPreferences(socialAppContext);
		
		final String networkName = getNetworkName(networkType);
		
		// The preference key is the network name, so an unknown type reads the "unknown" key and
		// defaults to false.
		return sp.getBoolean(networkName, false);
	}

	public static boolean isOauthError (JSONObject json, int networkType)
	{
		if (json != null)
		{
			return isJsonAccountError(json, getNetworkName(networkType));
		}
		else
		{
			return false;
		}
	}

	
	/**
	 * Parse the json and store in the shared preferences the JSON linking results.
	 * @param socialAppContext a context created for the social app
	 * @param json the description of linked status
	 * @return false if there was some error with the commit
	 */
	public static boolean cacheOauthInfo(Context socialAppContext, final JSONObject json ) 
	{
		if (!isSocialContext(socialAppContext))
		{
			throw new IllegalArgumentException("Context must be a social context");
		}
		
		boolean ok = false;
		
		if (json != null)
		{
			final SharedPreferences sp = getPreferences(socialAppContext);
			final SharedPreferences.Editor editor = sp.edit();
			
			// Write
			editor.putBoolean(NETWORK_NAME_FACEBOOK, isJsonAccountLinked(json, NETWORK_NAME_FACEBOOK) );
			editor.putBoolean(NETWORK_NAME_GOOGLE, isJsonAccountLinked(json, NETWORK_NAME_GOOGLE) );
			editor.putBoolean(NETWORK_NAME_TWITTER, isJsonAccountLinked(json, NETWORK_NAME_TWITTER) );
			editor.putBoolean(NETWORK_NAME_NETFLIX, isJsonAccountLinked(json, NETWORK_NAME_NETFLIX) );
			
			// Commit
			ok = editor.commit();
		}
		
		return ok;
	}

	private static boolean isJsonAccountLinked(final JSONObject json, final String network) 
	{
		// Status 1 means linked and 2 means error. A missing network or an unreadable status gives
		// -1, which counts as neither.
		return getJsonAccountStatus(json, network) == 1;
	}
	
	private static boolean isJsonAccountError(final JSONObject json, final String network) 
	{
		return getJsonAccountStatus(json, network) == 2;
	}

	private static int getJsonAccountStatus(final JSONObject json, final String network) 
	{
		if (json.has(network))
		{
			try {
				// Expects a shape like {"twitter": {"status": 1}}. A non-object value or a missing
				// status falls through to -1.
				return json.getJSONObject(network).getInt(OAUTH_JSON_STATUS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return -1; // not linked
	}

	/**
	 * Clear the on-device cached details about a given network
	 * @param socialAppContext 
	 * @param networkType
	 * @return false if unable to clear cache
	 */
	public static boolean clearOauthInfoCache(Context socialAppContext, int networkType)
	{
		if (!isSocialContext(socialAppContext))
		{
			throw new IllegalArgumentException("Context must be a social context");
		}
		
		boolean ok = false;
		
		final SharedPreferences sp = getPreferences(socialAppContext);
		
		final String networkName = getNetworkName(networkType);
		// Skip if there is no network name
		if (networkName != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			// Marks the network as unlinked by storing false rather than removing the key, which
			// gives the same result when read back.
			editor.putBoolean(networkName, false);
			ok = editor.commit();
		}
		
		return ok;
	}
	
	/**
	 * Is {@code ctx} from the social app's sandbox?
	 * @param ctx 
	 * @return true if the context is a package context of the social app
	 */
	public static boolean isSocialContext(Context ctx) 
	{
		return PACKAGE_SOCIAL.equals(ctx.getPackageName());
	}

}
