/*
 * Static helpers for measuring a stream of x/y samples. add times the gap between calls and,
 * through getxValue and getyValue, sums absolute per-axis steps, tracks the smallest non-zero step
 * and returns a formatted line. The getters derive averages from those sums, and clear resets
 * them. Other helpers read the app's version name and code and measure the distance from the
 * previous point. All state is static and shared by every caller.
 */
package com.xj.gamesir.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class MyUtil {
    public static long first,end,cache,interval;

    private static int lastX,lastY,sumX,sumY,minX,minY,sumTime,sampleCount;
    /**
     * The first two calls after clear only start the clock; from the third call on, each returns a
     * line. Example: calls at 0, 10 and 30 ms give t 20 on the third.
     */
    public static String add(int x,int y) {
        if ( sampleCount > 1 ) {
            interval = System.currentTimeMillis() - first;
            first = System.currentTimeMillis();
            sampleCount ++ ;

            sumTime += interval;
            return "dx:" + getxValue(x) + " dy:" + getyValue(y) +" t:" + getFormat(interval) + " x:" + getFormat(x) + " y:" + getFormat(y)+"\n";
        }else {
            first = System.currentTimeMillis();
            sampleCount++;
        }
        return "";
    }

    public static void clear() {
        sampleCount = 0 ;
        sumX = 0 ;
        sumY = 0 ;
        sumTime = 0 ;
        minX = 0 ;
        minY = 0 ;
        lastX =0;
        lastY =0;
    }

    /**
     * Divides by sampleCount - 2, the number of calls that returned a line; gives 0 when exactly
     * two calls were made.
     */
    public static int getAverageX() {
        return  (sampleCount - 2) == 0 ? 0 : sumX / (sampleCount - 2) ;
    }

    public static int getAverageY() {
        return (sampleCount - 2) == 0 ? 0 : sumY/ (sampleCount - 2);
    }

    public static int getMinX () {
        return minX ;
    }

    public static int getMinY () {
        return minY ;
    }

    public static int getAverageTime() {
        return (sampleCount - 2) == 0  ? 0 : sumTime/ (sampleCount - 2) ;
    }

    public static int getNum() {
        return sampleCount - 2;
    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public static int getVersionCode( Context context )// 获取版本号
    {
        int verCode = 0;
        try {
            verCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return verCode;
    }

    private static int prevX,prevY;

    /**
     * Measures from the previous call's point, starting at (0,0). Example: (3,4) after (0,0) gives
     * 5.
     */
    public static double getLine ( int x, int y ) {
        int dx1 = prevX - x ;
        int dy1 = prevY - y ;
        prevX = x ;
        prevY = y ;
        return Math.sqrt( dx1 * dx1 + dy1 * dy1 ) ;
    }

    private static StringBuilder logBuilder = new StringBuilder() ;

    /**
     * Example: 7 pads to three spaces then 7, the spaces double to six, and a tab follows.
     */
    public static String getFormat( Object obj ) {
        return String.format("%4s",obj).replace(" ","  ") + "\t";
    }

    public static String getxValue (int x) {
        int dx = Math.abs(x - lastX);
        sumX += dx;
        // A minimum of 0 counts as unset, so the next step of any size replaces it; after that,
        // only smaller non-zero steps replace it.
        if ( minX == 0 ) {
            minX = dx ;
        }else {
            if ( dx > 0 && minX > dx ) {
                minX = dx ;
            }
        }
        lastX = x ;

        return getFormat(dx);
    }

    public static String getyValue (int y ) {
        int dy = Math.abs(y - lastY);
        sumY += dy;
        if ( minY == 0 ) {
            minY = dy ;
        }else {
            if ( dy > 0 && minY > dy ) {
                minY = dy ;
            }
        }
        lastY = y ;
        return  getFormat(dy);
    }
}
