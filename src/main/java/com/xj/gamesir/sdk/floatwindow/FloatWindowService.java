/*
 * Runs a bound service that keeps the floating icon in step with the connect-icon flag and with
 * whether this app is in the foreground. A java.util.Timer fires ConnectCheckTask every second on
 * a background thread. The task reads MyWindowManager's showing state,
 * FloatWindowConfig.displayConnectIcon and isAppInForeground(), then posts the matching create or
 * remove calls to a Handler, so window work happens on the main looper. Bound clients get the
 * service through MyBinder and call the open/close methods, which post to the same Handler.
 * Unbinding posts removal of all three windows, and onDestroy stops the timer.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description: 后台服务来判断是否显示小窗，以及删除小窗口
 */
public class FloatWindowService extends Service {

    /**
     * 定时器，定时进行检测当前应该创建还是移除悬浮窗。
     */
    private Timer timer;
    /**
     * Android instantiates services on the main thread, so this field-initialized Handler is tied
     * to the main looper. Every window create or remove goes through it, because ConnectCheckTask
     * runs on the Timer's thread.
     */
    private Handler handler = new Handler();

    /**
     * One binder instance per service, so every bound client gets the same FloatWindowService
     * through getService().
     */
    private MyBinder binder = new MyBinder();

    public class MyBinder extends Binder {

        public FloatWindowService getService() {
            return FloatWindowService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService onBind");
        // 从Acitivity绑定到Service上来,提供给Activity一些变量和接口
        if(binder != null) {
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService onCreate");

        super.onCreate();
        // The null check keeps a second onCreate from starting a second timer. The delay of 0
        // makes the first check run immediately, and fixed-rate scheduling keeps later checks
        // about 1000 ms apart.
        if (timer == null) {
            // 开启定时器，每隔1秒刷新一次
            timer = new Timer();
            timer.scheduleAtFixedRate(new ConnectCheckTask(), 0, 1000);

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService onDestroy  ");
        // Cancelling stops further ConnectCheckTask runs, and clearing the field lets a later
        // onCreate start a fresh Timer.
        timer.cancel();
        timer = null;
    }

    // 所有客户端与服务解除绑定时调用
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService onUnbind  ");

        // Removal is posted rather than done here, so it runs on the main looper like every other
        // window change. The super result is returned unchanged, so a rebind is not requested.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 如果正在显示在浮标窗口或者键盘配置窗口，则移除
                MyWindowManager.removeSmallWindow(getApplicationContext());
                MyWindowManager.removeBigWindow(getApplicationContext());
                MyWindowManager.removeKeyMapWindow(getApplicationContext());
            }
        });
        return super.onUnbind(intent);

    }



    /**
     * 定时检查是否应显示或移除浮窗。
     * <p>
     * 显示开关打开且应用在前台时显示浮窗；显示开关关闭或应用退到后台时移除浮窗。
     */
    class ConnectCheckTask extends TimerTask {

        @Override
        public void run() {

            // First branch: nothing showing, display enabled and app in front, so create the small
            // icon. isAppInForeground() is evaluated again in each branch test, so one tick may
            // query the system up to three times.
            if(!MyWindowManager.isWindowShowing() && FloatWindowConfig.displayConnectIcon && isAppInForeground()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyWindowManager.createSmallWindow(getApplicationContext());
                    }
                });
            }else if(MyWindowManager.isWindowShowing() && !FloatWindowConfig.displayConnectIcon && isAppInForeground()){
                // Second branch: display was switched off while in the foreground. Only the small
                // and big windows are removed; a key-map window stays open.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyWindowManager.removeSmallWindow(getApplicationContext());
                        MyWindowManager.removeBigWindow(getApplicationContext());
                    }
                });
            }else if(MyWindowManager.isWindowShowing() && !isAppInForeground()){
                // Third branch: the app has gone to the background while a window shows, so all
                // three windows are removed. The app returning to the foreground with the flag
                // still on falls back into the first branch on a later tick.
                handler.post(new Runnable() {
                    // 如果正在显示在浮标窗口或者键盘配置窗口，则移除
                    @Override
                    public void run() {
                        MyWindowManager.removeSmallWindow(getApplicationContext());
                        MyWindowManager.removeBigWindow(getApplicationContext());
                        MyWindowManager.removeKeyMapWindow(getApplicationContext());
                    }
                });
            }

        }

    }


    /**
     * 方法描述：判断本应用是否正在前台
     */
    private boolean isAppInForeground() {
        // Any exception, including an empty task list on the old path, yields false, so the timer
        // treats the app as being in the background.
        try {
            ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName topActivity;
            // Below API 21 the top activity of the single most recent task decides the answer:
            // true only if its package equals this app's package.
            if (Build.VERSION.SDK_INT < 21)// 18,19,20
            {
                topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
                if (topActivity != null && getPackageName().equals(topActivity.getPackageName())) {
                    return true;
                } else {
                    return false;
                }
            } else // 21及以上
            {
                // From API 21 on, a process whose name equals the package name counts as
                // foreground when its importance is FOREGROUND or VISIBLE. A null list or no match
                // gives false.
                List<ActivityManager.RunningAppProcessInfo> appProcs = activityManager.getRunningAppProcesses();
                if (appProcs != null) {
                    for (ActivityManager.RunningAppProcessInfo proc : appProcs) {
                        if (proc.processName.equals(getPackageName())) {
                            if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * 打开自定义键位配置窗口
     */
    public void openCustKeyMapView(){
        // These public methods only post work to the main-looper Handler, so a client may call
        // them from any thread. The window change happens later, not before the method returns.
        handler.post(new Runnable() {

            @Override
            public void run() {
                MyWindowManager.createKeyMapWindow(getApplicationContext());
            }
        });

    }
    /**
     * 打开gamesir控件配置窗口
     */
    public void openDialog(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyWindowManager.createBigWindow(getApplicationContext());
            }
        });

    }

    /**
     * 关闭gamesir控件配置窗口
     */
    public void closeDialog(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyWindowManager.removeBigWindow(getApplicationContext());
            }
        });

    }

    public void closeCustKeyMapView(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyWindowManager.removeKeyMapWindow(getApplicationContext());
            }
        });

    }
}
