// Stand-in for an outside library that the launcher calls at start and that can't be had here.
// It does nothing.
package com.android.support;

import android.content.Context;

public final class Main {
    private Main() {}

    public static void Start(Context context) {}
}
