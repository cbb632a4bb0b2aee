/*
 * Schedules local notifications through AlarmManager and reports when the app is opened from one.
 * Actions store the title, ticker, message, sound, vibrate and LED settings in fields; actions 3
 * and 9 copy them into a broadcast Intent whose action is filter_id and schedule it now or at a
 * given date, one-shot or repeating. Extras "arg" and "last_id" on the launch intent or a new
 * intent set flags that handleRunObject turns into events 0 and 1. When badge is 1, a counter kept
 * in the "MyPref" SharedPreferences is reset at creation, decremented per opened notification and
 * broadcast to the launcher.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.Calendar;
import java.util.List;

public class CRunNativeNotification extends CRunExtension
{
	/**
	 * Static, so it is taken from MMFRuntime.inst once when the class is loaded, and the field
	 * initializers below depend on it.
	 */
	public final static Context context = MMFRuntime.inst;

    /**
     * Two conditions, numbers 0 and 1.
     */
    public static final int CND_LAST=2; 

    public CRunNativeNotification() 
	{
    
	}
	
    private AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private PendingIntent pendingIntent;
    private Intent myIntent;
    private Calendar calendar;    
    
    /**
     * The id of the last scheduled notification; it is also the request code used by action 8 to
     * cancel.
     */
    private int id=0;
    /**
     * The id carried by the last notification that opened the app, returned by expression 3.
     */
    private int last_id=0;
    /**
     * -1 is the sentinel for no id received.
     */
    private int last_temp=-1;
    
    private int vibrate=0;
    private int sound=0;
    private int led=0;
    private int repeat=0;
    /**
     * Read from the first byte of the object data; 1 turns on badge counting.
     */
    private char badge=0;
    
    private String filter_id=""; 
    private String title="";
	private String ticker="";
	private String message="";
	private String param="";
    private String arg="";
    /**
     * Flags set on intent arrival and cleared by handleRunObject when it pushes the matching
     * event.
     */
    private int argReceived = 0;
    private int notificationOpened = 0;
    private int badge_counter = 0;

    @Override
    public void onNewIntent(Intent intent){
        Bundle extras = intent.getExtras(); 
    	if (extras != null) {
            if(extras.containsKey("arg")){
                arg = extras.getString("arg");
                intent.removeExtra("arg");
                // Condition 0 is raised only for a non-empty arg. The extra is removed so the same
                // intent does not fire twice.
                if(!arg.equals("")){
                    argReceived = 1;
                }
            }
            if(extras.containsKey("last_id")){
                last_temp = extras.getInt("last_id");
                intent.removeExtra("last_id");
                // -1 means no id was present. notificationOpened queues condition 1 for the next
                // handleRunObject, once.
                if(last_temp != -1){
                    last_id = last_temp;
                    last_temp = -1;
                    notificationOpened = 1;
                    if(badge == 1){
                        final SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        badge_counter = preferences.getInt("badge_counter",0);
                        badge_counter--;
                        // The counter is decremented, stored and broadcast unless it would go
                        // below 0.
                        if(badge_counter >= 0){
                            setBadge(context, badge_counter);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("badge_counter", badge_counter);
                            editor.commit();
                        }
                    }
                }
            }
        }
    }
    
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{

		calendar = Calendar.getInstance();
		// The strings in the object data are read as single-byte text.
		file.bUnicode = false;
		
		badge = (char) file.readByte();
		filter_id = file.readString();
		// With badges on, every creation clears both the launcher badge and the stored counter.
		if(badge == 1){
			final SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preferences.edit();
			setBadge(context, 0);
			editor.putInt("badge_counter", 0);
			editor.commit();
		}
        // The launch intent is handled like onNewIntent, but here an opened notification does not
        // decrement the badge counter.
        Intent intent = MMFRuntime.inst.getIntent();
        if(intent.hasExtra("arg")){
            arg = intent.getStringExtra("arg");
            intent.removeExtra("arg");
            if(!arg.equals("")){
            	argReceived = 1;
            }
        }
        if(intent.hasExtra("last_id")){
            last_temp = intent.getIntExtra("last_id",-1);
            intent.removeExtra("last_id");
            if(last_temp != -1){
                last_id = last_temp;
                last_temp = -1;
                notificationOpened = 1;
            }
        }
        return true;
    }
    
    public int handleRunObject()
    {
    
		// Each flag is cleared before its event is pushed, so one received intent produces one
		// event. Example: an intent with arg "x" and last_id 5 pushes event 0, then event 1 on the
		// same call.
		if(argReceived==1){
			argReceived=0;
			ho.pushEvent(0, 0);
		}


		if(notificationOpened==1){
			notificationOpened=0;
			ho.pushEvent(1, 0);
		}
        // Returns 0 on every call.
        return 0;
    }

	public static void setBadge(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		// Without a matching launcher activity no broadcast is sent.
		if (launcherClassName == null) {
			return;
		}
		// The broadcast names the package and launcher class so a launcher handling this action
		// can find the icon to badge.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Queries the MAIN/LAUNCHER activities and returns the name of the first whose package equals
	 * this app's package, ignoring case, or null if none does.
	 */
	public static String getLauncherClassName(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

    // Actions
    // -------------------------------------------------
    public void action(int num, CActExtension act)
    {
        switch(num)
        {
        case 0: 
			title = act.getParamExpString(rh, 0);
			break;
			
        case 1: 
			ticker = act.getParamExpString(rh, 0);
			break;
			
        case 2: 
			message = act.getParamExpString(rh, 0);
			break;
		
		case 3:
			id = act.getParamExpression(rh, 0);
			param = act.getParamExpString(rh, 1);
			// The parameter is in seconds and converted to milliseconds, e.g. 60 becomes 60000; 0
			// means a one-shot alarm.
			repeat = act.getParamExpression(rh, 2)*1000;
			
			// The Intent action is filter_id, so the receiver must filter on that action to get
			// the broadcast.
			myIntent = new Intent(filter_id);
			myIntent.putExtra("id", id);
			myIntent.putExtra("icon", MMFRuntime.inst.getResourceID("drawable/launcher"));
			myIntent.putExtra("title",title);
			myIntent.putExtra("ticker", ticker);
			myIntent.putExtra("message", message);
			myIntent.putExtra("param", param);
			myIntent.putExtra("sound", sound);
			myIntent.putExtra("vibrate", vibrate);
			myIntent.putExtra("led", led);
			myIntent.putExtra("badge", badge);
			
			if(repeat == 0){
				myIntent.putExtra("alarm_type", 1);
				// The request code is id and FLAG_UPDATE_CURRENT replaces the extras of an
				// existing PendingIntent, so scheduling the same id again overwrites the earlier
				// notification and its alarm.
				pendingIntent = PendingIntent.getBroadcast(context, id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// A one-shot alarm set to the current time, so it fires right away.
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),pendingIntent);
			}
			else{
				myIntent.putExtra("alarm_type", 0);
				pendingIntent = PendingIntent.getBroadcast(context, id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The first delivery is now and later ones follow every repeat milliseconds.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), repeat, pendingIntent);
			}
			break;

		case 5:
			sound = act.getParamExpression(rh, 0);
			break;

		case 6:
			vibrate = act.getParamExpression(rh, 0);
			break;

		case 7:
			led = act.getParamExpression(rh, 0);
			break;

         case 8:
        	// PendingIntent matching ignores extras, so a bare Intent with the same action and
        	// request code id finds the alarm; id is the one from the last action 3 or 9.
        	myIntent = new Intent(filter_id);
			pendingIntent = PendingIntent.getBroadcast(context, id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
            break;

           case 9:
            //id, YYYY,MM,DD,HH,MM,SS, param, repeat
            id = act.getParamExpression(rh,0);
            int in_year = act.getParamExpression(rh, 1);
            int in_month = act.getParamExpression(rh, 2);
            int in_day = act.getParamExpression(rh, 3);
            int in_hour = act.getParamExpression(rh, 4);
            int in_minute = act.getParamExpression(rh, 5);
            int in_second = act.getParamExpression(rh, 6);
            param = act.getParamExpString(rh,7);
            repeat = act.getParamExpression(rh, 8)*1000;
            
            calendar.set(Calendar.YEAR, in_year);
            // Calendar months start at 0, so the 1-based input is shifted, e.g. 12 becomes 11 for
            // December. Milliseconds are not set and keep the value from when calendar was
            // created.
            calendar.set(Calendar.MONTH, in_month-1);
			calendar.set(Calendar.DAY_OF_MONTH, in_day);
			calendar.set(Calendar.HOUR_OF_DAY, in_hour);
			calendar.set(Calendar.MINUTE, in_minute);
			calendar.set(Calendar.SECOND, in_second);
			
			myIntent = new Intent(filter_id);
			myIntent.putExtra("id", id);
			myIntent.putExtra("icon", MMFRuntime.inst.getResourceID("drawable/launcher"));
			myIntent.putExtra("title",title);
			myIntent.putExtra("ticker", ticker);
			myIntent.putExtra("message", message);
			myIntent.putExtra("param", param);
			myIntent.putExtra("sound", sound);
			myIntent.putExtra("vibrate", vibrate);
			myIntent.putExtra("led", led);
			myIntent.putExtra("badge", badge);
			
			if(repeat == 0){
				myIntent.putExtra("alarm_type", 1);
				pendingIntent = PendingIntent.getBroadcast(context, id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),pendingIntent);
			}
			else{
				myIntent.putExtra("alarm_type", 0);
				pendingIntent = PendingIntent.getBroadcast(context, id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeat, pendingIntent);
			}
			break;

		case 10:
			int n = act.getParamExpression(rh,0);
			// Sets the launcher badge directly without changing the stored counter.
			setBadge(context,n);
			break;

        }
    }

    public CValue expression(int num)
    {
        switch (num)
        {
        case 0: 
            return new CValue(arg);
        case 1:
        	return new CValue(System.currentTimeMillis());
        case 2:
        	//YYYY,MM,DD,HH,MM,SS
        	int in_year = ho.getExpParam().getInt();
        	int in_month = ho.getExpParam().getInt();
        	int in_day = ho.getExpParam().getInt();
        	int in_hour = ho.getExpParam().getInt();
        	int in_minute = ho.getExpParam().getInt();
        	int in_second = ho.getExpParam().getInt();
        	calendar.set(Calendar.YEAR, in_year);
			calendar.set(Calendar.MONTH, in_month);
			calendar.set(Calendar.DAY_OF_MONTH, in_day);
			calendar.set(Calendar.HOUR_OF_DAY, in_hour);
			calendar.set(Calendar.MINUTE, in_minute);
			calendar.set(Calendar.SECOND, in_second);
			calendar.set(Calendar.AM_PM, 1);
            return new CValue(0);
        case 3:
        	return new CValue(last_id);
        default: 
            return new CValue(0);
        }
    }

    // Conditions
    // ---------------------------------------------
    public boolean condition(int num, CCndExtension cnd)
    {	
		// Conditions 0 and 1 are true whenever they are evaluated, because they are driven by
		// pushEvent.
		if(num==0){return true;}
		if(num==1){return true;}
        return false;
    }
    /**
     * Nothing is cancelled here, so scheduled alarms remain after the object is destroyed.
     */
    public void destroyRunObject(boolean bFast)
    {
    
    }
	public void continueRunObject() {
	}
    public int getNumberOfConditions()
    {
        return CND_LAST;
    }
}
