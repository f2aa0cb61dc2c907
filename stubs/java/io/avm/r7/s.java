// Stand-in for an outside library that the launcher calls at start and that can't be had here.
// It does nothing.
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {}
}
