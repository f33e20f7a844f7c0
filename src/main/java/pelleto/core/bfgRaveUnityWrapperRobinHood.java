/*
 * Static bridge methods that work on the Unity player's current activity. The first two read the
 * current Rave user's Facebook id or email, and return null when Rave is not initialized or there
 * is no current user. ConnectToFacebook starts a Rave Facebook connect and reports the result as a
 * BFG_RAVE_FACEBOOK_CONNECT notification through the notification center wrapper. The remaining
 * getters expose fields of the current Facebook access token as strings, and each returns "" when
 * there is no token.
 */
package pelleto.core;

import android.app.Activity;

import co.ravesocial.sdk.RaveCompletionListener;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveUser;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfgunityandroid.notifications.NotificationCenterUnityWrapper;
import com.facebook.AccessToken;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class bfgRaveUnityWrapperRobinHood {
	
	public static String CurrentFacebookId()
	{
		String id = null;

		if (RaveSocial.isInitialized())
		{
			RaveUser raveUser = RaveSocial.usersManager.getCurrent();
			if (raveUser != null)
				id = raveUser.getFacebookId ();
		}
		
		return id;
	}
	
	public static String CurrentRaveEmail()
	{
		String email = null;
		
		if (RaveSocial.isInitialized())
		{
			RaveUser raveUser = RaveSocial.usersManager.getCurrent();
			if (raveUser != null)
				email = raveUser.getEmail();
		}

		return email;
	}
	
	/**
	 * A null exception gives "", so an empty "error" entry means success. Otherwise the text is
	 * "Error:<code>:<localized message>".
	 */
	private static String ErrorToString(RaveException re)
	{
		String ret = "";
		
		if (re != null)
			ret = String.format("Error:%d:%s", re.getErrorCode(), re.getLocalizedMessage());
		
		return ret;
	}
	
	public static void ConnectToFacebook()
	{
		Activity activity = UnityPlayer.currentActivity;
		
		// The Rave connect call is made from the activity's UI thread, not from the calling
		// thread.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				RaveSocial.connectTo("Facebook", new RaveCompletionListener () {
					
					@Override
					public void onComplete(RaveException re) {
						
						// Success and failure both post the notification. Listeners tell them
						// apart by whether the "error" value is empty.
						Map<String, String> dictionary = new HashMap<String, String>();
				        dictionary.put("error", ErrorToString(re));
				        
				        NSNotification notification = NSNotification.notificationWithName("BFG_RAVE_FACEBOOK_CONNECT", dictionary);
				        NotificationCenterUnityWrapper.GetInstance().HandleNotification(notification);
					}
				});
			}
		});
	}
	
	public static String GetFBAccessTokenTokenString()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		
		if (token == null)
		{
			return "";
		}
		else
		{
			return token.getToken();
		}
	}
	
	public static String GetFBAccessTokenUserId()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		
		if (token == null)
		{
			return "";
		}
		else
		{
			return token.getUserId();
		}
	}
	
	public static String GetFBAccessTokenExpireDate()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		
		if (token == null)
		{
			return "";
		}
		else
		{
			Date expireDate = token.getExpires();
			// Epoch milliseconds are divided by bfgConsts.MILLISECONDS_PER_SECOND. Integer
			// division drops the remainder, so the result is whole seconds.
			long expireDateSeconds = expireDate.getTime() / bfgConsts.MILLISECONDS_PER_SECOND;
			return Long.toString(expireDateSeconds);
		}
	}
	
	public static String GetFBAccessTokenPermissions()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		
		if (token == null)
		{
			return "";
		}
		else
		{
			Set<String> permissionSet = token.getPermissions();
			
			// A null or empty permission set returns "", the same as a missing token. Otherwise
			// the permissions are joined with commas and no spaces, e.g.
			// {"email","public_profile"} gives "email,public_profile". The order follows the set's
			// iteration order.
			if (permissionSet == null || permissionSet.size() == 0)
			{
				return "";
			}
			else
			{
				return StringUtils.join(permissionSet, ",");
			}
		}
	}
}
