/*
 * Holds a static init hook that takes a Context and has an empty body.
 */
package biz.valnonix.mdplayer;

import android.content.Context;

class AppInit {

    public static void init(Context context) {
    }

}
