/*
 * Builds the JSON string for a notification, or returns null when the notification is null. A
 * missing argument becomes an empty string, so "arg" is always filled. The argument is
 * Gson-encoded, and the purchase-with-receipt name gets it Base64-wrapped as well.
 */
package com.telvator.bfgunityandroid.notifications;

import android.util.Base64;

import com.telvator.bfglib.NSNotification;
import com.google.gson.Gson;

///
///  Serializes NSNotification objects to a JSON string of the form
///  {"name":..., "arg":...}
///
public class NotificationSerializer
{
    public static String notificationToJson(NSNotification note)
    {
       String finalJSON = null;
        if( note != null )
        {
            String noteName = note.getName();
            Object noteObject = note.getObject();
            if (noteObject == null)
            {
                noteObject = "";
            }
            finalJSON = notificationArgsToJson(noteName,noteObject);
        }

        return finalJSON;
    }

    private static String notificationArgsToJson(String name, Object arg)
    {
        Gson gson = new Gson();
        String jsonArg = gson.toJson(arg);
        // The name match ignores case, and only this name has its serialized argument
        // Base64-encoded into a quoted string.
        if(name.equalsIgnoreCase("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT"))
            jsonArg = base64Encode(jsonArg);

        return "{\"name\":\""+name+"\", \"arg\":" + jsonArg + "}";

    }

    private static String base64Encode(String val)
    {
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks, so the
        // quoted value needs no JSON escaping.
        return "\"" + Base64.encodeToString(val.getBytes(),Base64.NO_CLOSE | Base64.URL_SAFE | Base64.NO_WRAP) + "\"";
    }
}
