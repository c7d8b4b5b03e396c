package com.work.util;

import android.content.Context;

public class SizeUtils {
    /**
     * Converts density-independent pixels to pixels with the context's display density, rounded
     * to the nearest pixel.
     */
    public static int dp2px(Context context, float dpValue) {
        // Example: 3dp at density 1.5 gives 4.5; adding 0.5 and truncating gives 5px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
