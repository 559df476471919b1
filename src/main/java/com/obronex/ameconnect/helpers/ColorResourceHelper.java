package com.obronex.ameconnect.helpers;

import android.content.Context;
import android.os.Build;

/**
 * Reads a color resource the same way on old and new API levels.
 */
public class ColorResourceHelper {

    /*
    Get Color from different resources.
    getColor(int) has been deprecated in Android 6.0
     */
    public static int getColor(Context context, int resourceID){
        int result;

        // API 23+ uses the theme-aware overload with no theme; older levels use the deprecated
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = context.getResources().getColor(resourceID, null);

        } else {
            result = context.getResources().getColor(resourceID);
        }
        return result;
    }

}
