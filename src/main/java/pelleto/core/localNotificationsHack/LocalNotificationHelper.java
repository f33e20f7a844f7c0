/*
 * Keeps notification definitions as one delimited string in SharedPreferences and parses it into
 * an in-memory map keyed by type. Init stores a new string and reparses it. DeleteDefs removes the
 * string and clears the map. GetDefByType reparses lazily whenever the map is empty. Schedule
 * looks up a definition, computes a delivery time, moves it into an allowed window of the local
 * day, and hands it to the hacked wrapper. The notification id is the type's value plus 10000, and
 * the reverse mapping uses the enum index.
 */
package pelleto.core.localNotificationsHack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import pelleto.core.common.Logger;
import pelleto.core.common.ResourcesHelper;

import org.apache.commons.lang3.StringUtils;

public class LocalNotificationHelper
{
	/**
	 * The allowed window runs from 10:00:00 to 23:00:00 local time, as seconds since midnight
	 * (36000 to 82800). Both ends are inclusive.
	 */
	private static final int ALLOWED_TIME_SECONDS_MIN = 60 * 60 * 10;
	private static final int ALLOWED_TIME_SECONDS_MAX = 60 * 60 * 23;
	
	/**
	 * The row separator contains the field separator. Rows are therefore split first on the whole
	 * five-character string, before any three-character field split.
	 */
	private static final String DELIMITER_ROWS = "@@@@@";
	private static final String DELIMITER_FIELDS = "@@@";
	
	private static final String PREF_NAME = "NOTIFICATIONS";
	private static final String PREF_KEY = "NOTIFICATIONS_DEFS";
	
	/**
	 * Never reassigned. ParseDefs clears and refills it, and every method shares it.
	 */
	private static Map<LocalNotificationType, LocalNotificationDef> sDefs = new HashMap<LocalNotificationType, LocalNotificationDef>();
	
	private static Context sContext;
	
	public static LocalNotificationDef GetDefByType(LocalNotificationType type)
	{
		LocalNotificationDef ret = null;
		
		try
		{
			// sDefs is never null. An empty map triggers a reparse, so a failed parse is retried on
			// every lookup.
			if (sDefs == null || sDefs.isEmpty())
				ParseDefs();
			
			ret = sDefs.get(type);
		}
		catch (Exception e)
		{
			Logger.e(e);
		}
		
		return ret;
	}
	
	public static LocalNotificationType GetDefByNotificationId(int id)
	{
		// This reverses GetIdByType by index into values(), so it matches only when each type's
		// getValue equals its ordinal. An index out of range is caught and logged, and the method
		// returns null.
		id -= 10000;
		LocalNotificationType ret = null;
		
		try
		{
			ret = LocalNotificationType.values()[id];
		}
		catch (Exception e)
		{
            Logger.e(e);
		}
		
		return ret;
	}
	
	public static int GetIdByType(LocalNotificationType type)
	{
		return type.getValue() + 10000;
	}
	
	public static void SetContext(Context context)
	{
		sContext = context;
		ParseDefs();
	}
	
	/**
	 * A context that was set explicitly is kept. If the fallback is also null, the later
	 * getSharedPreferences calls throw.
	 */
	private static void SetDefaultContext()
	{
		if (sContext == null)
			sContext = BFGUnityPlayerActivity.currentInstance();
		
		if (sContext == null)
			Logger.e("LocalNotificationHelper: SetDefaultContext: can't set context!");
	}
	
	public static void Init(String defs)
	{
		SetDefaultContext();
		SharedPreferences sharedPref = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit ();
		editor.putString(PREF_KEY, defs);
		// commit writes synchronously, so ParseDefs below reads the new string.
		editor.commit ();
		
		ParseDefs();
	}
	
	public static void DeleteDefs()
	{
		SetDefaultContext();
		SharedPreferences sharedPref = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit ();
		editor.remove(PREF_KEY);
		editor.commit ();
		sDefs.clear();
	}
	
	private static void ParseDefs()
	{
		SetDefaultContext();
		
		// A bad row throws and ends the loop. Rows parsed before it stay in the map, and later
		// rows are lost.
		sDefs.clear();
		
		boolean isOK = false;
		
		SharedPreferences sharedPref = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String defsStr = sharedPref.getString(PREF_KEY, null);
		
		// A missing or empty string leaves isOK false, so DeleteDefs removes the key.
		if (StringUtils.isEmpty(defsStr))
		{
            Logger.e("LocalNotificationHelper: ParseDefs: stored value is null or empty!");
		}
		else
		{
			try
			{
				String[] rows = StringUtils.splitByWholeSeparator(defsStr, DELIMITER_ROWS);
				
				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++)
				{
					String row = rows[rowIndex];
                    LocalNotificationDef currentDef = new LocalNotificationDef();

					String[] fields = StringUtils.splitByWholeSeparator(row, DELIMITER_FIELDS);
                    // Row fields in order are: type name, delay in seconds, Base64 title, Base64
                    // message, and an optional debug flag. With four fields, Debug stays 0.
                    if (fields.length != 4 && fields.length != 5)
                    {
                        throw new Exception("LocalNotificationHelper: ParseDefs: Wrong fields count: " + fields.length);
                    }
					
					for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++)
					{
						String value = fields[fieldIndex];
						switch(fieldIndex)
						{
							case 0:
                                currentDef.Type = LocalNotificationType.valueOf(value);
                                break;

							case 1:
                                currentDef.DelayInSeconds = Integer.parseInt(value);
								break;
							case 2:
							{
								byte[] dataTitle = Base64.decode(value, Base64.DEFAULT);
                                currentDef.Title = new String(dataTitle, "UTF-8");
								break;
							}
							case 3:
							{
								byte[] dataMessage = Base64.decode(value, Base64.DEFAULT);
                                currentDef.Message = new String(dataMessage, "UTF-8");
								break;
							}
                            case 4:
                            {
                                currentDef.Debug = Integer.parseInt(value);
                                break;
                            }
							default:
                            {
                                throw new Exception("LocalNotificationHelper: ParseDefs: Unknown type  for index: " + fieldIndex);
                            }
						}
					}

                    // Id comes from the type, e.g. a type value of 2 gives id 10002.
                    currentDef.Id = GetIdByType(currentDef.Type);
                    sDefs.put(currentDef.Type, currentDef);
				}
			}
			catch(Exception e)
			{
                Logger.e(e);
			}
			
            // isOK is set even after a parse exception. A malformed string therefore stays stored
            // and is parsed again on each lookup while the map is empty.
            isOK = true;
		}
		
        if (!isOK)
            DeleteDefs();
	}
	
	public static void ScheduleDays()
	{
        Schedule(LocalNotificationType.Day1, 0);
	}
	
	public static void ScheduleLifes(int useTime)
	{
		Schedule(LocalNotificationType.Life, useTime);
	}

	public static void Schedule(LocalNotificationType type, int additionalDelayInSeconds)
	{
		try
		{
			// If the type has no definition, def is null. The def.Debug access then throws, the
			// catch logs it, and nothing is scheduled.
			LocalNotificationDef def = GetDefByType(type);
		
			int icon = ResourcesHelper.GetNotificationIcon(sContext);
		
			Date dateNow = new Date ();
			long timeNowMs = dateNow.getTime();
			
			// Debug mode ignores additionalDelayInSeconds. Life fires 7 s later. Other types fire
			// 15 s per whole day of delay, e.g. 259200 (3 days) gives 45 s, and any delay under a
			// day gives 0.
			if (def.Debug > 0)
			{
				if (def.Type == LocalNotificationType.Life)
					timeNowMs += 7000;
				else
					timeNowMs += (15 * 1000) * (def.DelayInSeconds / (60 * 60 * 24));
			}
			else
			{
				// The multiplication is done in int before it is added to the long. Sums above
				// 2147483 seconds therefore wrap.
				timeNowMs += (def.DelayInSeconds + additionalDelayInSeconds) * 1000;
			}
			
			Calendar calendar = Calendar.getInstance();
			TimeZone tz = TimeZone.getDefault();
			calendar.setTimeZone(tz);
			calendar.setTimeInMillis(timeNowMs);
			
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);
			
			// Seconds since local midnight at the target time, e.g. 14:30:15 gives 52215.
			int secondsSum = (hours * 60 * 60) + (minutes * 60) + (seconds);
			
			// Times outside the allowed hours of the day are moved forward to the next allowed start
			if (secondsSum >= ALLOWED_TIME_SECONDS_MIN && secondsSum <= ALLOWED_TIME_SECONDS_MAX)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
				String dateString = sdf.format (timeNowMs);
                Logger.d("LocalNotificationHelper: Schedule: '" + type + "' at " + dateString);
			}
			else
			{
				// Example: 08:00:00 (28800) gets +7200 and moves to 10:00. 23:30:00 (84600) gets
				// 86400-84600+36000 = 37800 and moves to 10:00 the next day.
				int correction = 0;
				if (secondsSum < ALLOWED_TIME_SECONDS_MIN)
				{
					correction += ALLOWED_TIME_SECONDS_MIN - secondsSum;
				}
				else if (secondsSum > ALLOWED_TIME_SECONDS_MAX)
				{
					correction += ((24 * 60 * 60) - secondsSum) + ALLOWED_TIME_SECONDS_MIN;
				}
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
				String dateStringBefore = sdf.format (timeNowMs);
				timeNowMs += (correction * 1000);
				String dateStringAfter = sdf.format (timeNowMs);

                Logger.d("LocalNotificationHelper: Schedule: '" + type + "' at " + dateStringBefore + " (corrected by +" + correction + "s to " + dateStringAfter + ")");
			}

			LocalNotificationManagerHackedUnityWrapper.scheduleNotification(sContext, def.Title, def.Message, icon, def.Id, timeNowMs, true);
		}
		catch (Exception e)
		{
            Logger.e(e);
		}
	}
	
	public static void Dismiss(LocalNotificationType type)
	{
        Logger.d("LocalNotificationHelper: Unschedule: " + type);

        // Cancels by the same id that Schedule passes as def.Id.
        LocalNotificationManager.sharedInstance().cancelNotification(GetIdByType(type));
	}
	
	public static void UnscheduleAll()
	{
        Logger.d("LocalNotificationHelper: UnscheduleAll");

		// Cancels the id of every type, including Unknown, whether or not it was scheduled.
		for (LocalNotificationType type : LocalNotificationType.values())
		{
            LocalNotificationManager.sharedInstance().cancelNotification(GetIdByType(type));
		}
	}
}
