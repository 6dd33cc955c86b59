/*
 * Four activity lifecycle hooks, each receiving the Activity whose event is reported.
 */
package com.syverio.client.api;

import android.app.Activity;

public interface IAndroidLifeCycle {

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);
}
