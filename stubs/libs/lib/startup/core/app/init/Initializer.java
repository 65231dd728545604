/*
 * Stand-in for lib.startup.core.app.init.Initializer, an outside start-up library whose origin is unknown and which
 * no package registry serves. This file was written for this project from its single caller and does not copy any
 * original source.
 *
 * MainActivity.onCreate calls Initializer.init(this) first and uses no result. Nothing else in the app depends on
 * it, so this plain stand-in does nothing. The app runs without it.
 */
package lib.startup.core.app.init;

import android.content.Context;

public final class Initializer {

    private Initializer() {
    }

    /** Start-up hook called first in MainActivity.onCreate. It does nothing here (see the comment above). */
    public static void init(Context context) {
    }
}
