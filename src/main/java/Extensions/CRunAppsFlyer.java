/*
 * Connects the runtime to the AppsFlyer SDK. Action 1 sends its string parameter as an event name,
 * expression 1 returns AFApplication.isOrganic as an int, and condition 1 turns true a single time
 * once AFApplication.tracked holds 1.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Runtime.MMFRuntime;

import android.util.Log;

import cn.garrilia.application.AFApplication;

import com.appsflyer.AppsFlyerLib;

/*
 * CAppsFlyer
 *
 * Extension for Appsflyer
 *
 */
public class CRunAppsFlyer extends CRunExtension {

    /**
     * Expression index for reading AFApplication.isOrganic, returned as an int.
     */
    public static final int    EXP_IS_ORGANIC = 1;
    public static final int    CND_LAST = 2;

    public static final String LOG_TAG = "-AppsFlyer-";

    public static final int ACT_LogEvent = 1;

    // One common CValue for all expressions
    private CValue expRet = new CValue(0);

    public CRunAppsFlyer() {
    }

    @Override
    public void action(int action, CActExtension act) {
        switch (action){
            case ACT_LogEvent:{
                logEvt(act.getParamExpString(rh,0));
                break;
            }
        }
    }

    // Expressions
    // --------------------------------------------
    public CValue expression(int num) {
        // Stays null for any expression number other than EXP_IS_ORGANIC.
        CValue retour = null;

        switch (num) {
            case EXP_IS_ORGANIC: {
                expRet.forceInt(AFApplication.isOrganic);
                Log.d(LOG_TAG,"expression is auto: "+expRet.getInt());
                retour = expRet;
                break;
            }
        }

        return retour;
    }

    @Override
    public boolean condition(int num, CCndExtension cnd) {
        switch (num) {
            case 1:
                // compareAndSet moves tracked from 1 to 2, so only one evaluation sees true and
                // later ones see 2 and return false.
                if(AFApplication.tracked.get() == 1){
                    return AFApplication.tracked.compareAndSet(1,2);
                }
                return false;
        }
        return false;
    }

    private void logEvt(String event){
        Log.d(LOG_TAG,"log event："+event);
        // The event is sent with no value map, using the runtime activity as context.
        AppsFlyerLib.getInstance().trackEvent(MMFRuntime.inst, event, null);
    }

    @Override
    public int getNumberOfConditions() {
        return CND_LAST;
    }
}
