/*
 * Stand-in for the game engine's Android activity (the engine is a host program and is not part of
 * this project). It keeps the extension objects that it runs and hands them its Activity callbacks
 * as the engine does.
 */
package Runtime;

import Extensions.CRunExtension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MMFRuntime extends Activity {

    public static MMFRuntime inst;

    public final List<CRunExtension> extensions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
    }

    /** A resource of the app by "type/name", such as "drawable/launcher"; 0 when there is none. */
    public int getResourceID(String name) {
        return getResources().getIdentifier(name, null, getPackageName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (CRunExtension extension : extensions) {
            extension.onNewIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (CRunExtension extension : extensions) {
            extension.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (CRunExtension extension : extensions) {
            extension.continueRunObject();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (CRunExtension extension : extensions) {
            extension.pauseRunObject();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (CRunExtension extension : extensions) {
            extension.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (CRunExtension extension : extensions) {
            extension.onDestroy();
            extension.destroyRunObject(false);
        }
    }

    @Override
    public void onBackPressed() {
        for (CRunExtension extension : extensions) {
            if (extension.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
