/*
 * Stand-in for the game engine's extension base class (the engine is a host program and is not
 * part of this project): what the engine calls on an extension object, with do-nothing defaults.
 */
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

import android.content.Intent;

public class CRunExtension {

    public CExtension ho;
    public CRun rh;

    public void init(CExtension ext) {
        ho = ext;
        rh = ext.rh;
    }

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        return false;
    }

    public int handleRunObject() {
        return 0;
    }

    public void action(int num, CActExtension act) {
    }

    public boolean condition(int num, CCndExtension cnd) {
        return false;
    }

    public CValue expression(int num) {
        return null;
    }

    public int getNumberOfConditions() {
        return 0;
    }

    public void pauseRunObject() {
    }

    public void continueRunObject() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onNewIntent(Intent intent) {
    }

    public void destroyRunObject(boolean fast) {
    }
}
