/*
 * Stand-in for SDL's SDLActivity, the host of the native engine (SDL and the port's engine are
 * outside this project). Only the members the app uses: it loads the engine library "main" (here
 * the stand-in stubs/native/main.c), shows a plain placeholder where the game's surface would be
 * and starts the engine with getArguments(). It renders nothing.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    protected static ViewGroup mLayout;

    public void loadLibraries() {
        System.loadLibrary("main");
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLibraries();
        mLayout = new RelativeLayout(this);
        mLayout.addView(new View(this), new RelativeLayout.LayoutParams(-1, -1));
        setContentView(mLayout);
        // This stub runs the engine's main synchronously in onCreate, unlike SDL, which calls it
        // on its own thread once the surface exists.
        nativeRunMain("main", "SDL_main", getArguments());
    }

    public static native void nativeSetenv(String name, String value);

    public static native int nativeRunMain(String library, String function, Object arguments);

    public static native void nativeSendQuit();
}
