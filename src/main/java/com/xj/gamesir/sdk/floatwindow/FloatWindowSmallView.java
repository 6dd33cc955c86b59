/*
 * Builds the small floating icon view, a LinearLayout wrapping a 30dp ImageView, and lets the user
 * drag it, snap it to an edge, or tap it to open the big window. On creation it asks
 * HidConnectUtil for connected HID devices; matching names set MyWindowManager's shared HID state,
 * the input-device list is refreshed, and the icon image is chosen from
 * MyWindowManager.isHandleConnected(). Dragging moves the window through the LayoutParams passed
 * in via setParams, so setParams must be called before any touch arrives. The static viewWidth and
 * viewHeight are shared by every instance and feed the edge-snap thresholds.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConnectUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FloatWindowSmallView extends LinearLayout{

    /**
     * 小悬浮窗的宽
     */
    public static int viewWidth;

    /**
     * 小悬浮窗的高
     */
    public static int viewHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float posX;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float posY;

    /**
     * 手指按下瞬间,记录手指在屏幕上的坐标
     */
    private float downRawX,downRawY;

    /**
     * 记录手指按下时在小悬浮窗的X轴的坐标
     */
    private float touchOffsetX;

    /**
     * 记录手指按下时在小悬浮窗的Y轴的坐标
     */
    private float touchOffsetY;


    // 资源管理
    private AssetManager assetManager;
    private ImageView iconView;


    public FloatWindowSmallView(final Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assetManager = context.getAssets();
        iconView = new ImageView(context);
        iconView.setLayoutParams(new LayoutParams(dip2px(context,30), dip2px(context,30)));

        // Both statics are overwritten by each new instance with the same dip2px(30) value, e.g.
        // 90 px at density 3.0.
        viewWidth = iconView.getLayoutParams().width;
        viewHeight = iconView.getLayoutParams().height;

        addView(iconView);
        // 根据连接状态选择图片
        HidConnectUtil hidConnectUtil = new HidConnectUtil(context.getApplicationContext());
        // The listener may run after the constructor returns; whenever it runs, it refreshes the
        // icon from the shared connection state.
        hidConnectUtil.getHidConnectList(new HidConnectUtil.GetHidConnectListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> devices) {
                for(BluetoothDevice dev:devices){
                    // Every matching device sets the shared flag and name, so with several matches
                    // the last one's name remains. The icon is refreshed once per match and again
                    // after the loop.
                    if(GamesirUtil.checkHidDeviceName(dev.getName())){
                        MyWindowManager.isHIDConnnected = true;
                        MyWindowManager.conn_dev_name = dev.getName();
                        setIconBitmap();
                    }
                }

                // 更新已连接的输入设备列表
                InputDeviceUtil.updateInputDeviceList(context);
                setIconBitmap();
            }
        });

        // 蓝牙未打开时直接更新输入设备列表
        if(!BluetoothInstance.getInstance().isOn()) {
            // 看下已经建立连接的通用joystick.
            InputDeviceUtil.updateInputDeviceList(context);

            // With Bluetooth off, the input-device list and icon are updated here directly instead
            // of waiting for the HID listener.
            setIconBitmap();
        }
    }


    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updatePosition() {

        // The touch offset inside the view is subtracted so the point first touched stays under
        // the finger. For example, a raw X of 500 with a touch offset of 20 gives layoutParams.x =
        // 480.
        layoutParams.x = (int) (posX - touchOffsetX);
        layoutParams.y = (int) (posY - touchOffsetY);
        windowManager.updateViewLayout(this, layoutParams);
    }


    /**
     * 点击浮标图标,切换到大窗口
     */
    private void switchToBigWindow() {
        MyWindowManager.createBigWindow(getContext());
        MyWindowManager.removeSmallWindow(getContext());
    }

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     *
     * @param params
     *            小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    /**
     * The 0.5 makes the int cast round to nearest, for example 30 dp at density 2.75 gives 82.5 +
     * 0.5 = 83 px.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时记录必要数据
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();

                this.downRawX = event.getRawX();
                this.downRawY = event.getRawY();
                posX = event.getRawX();
                posY = event.getRawY();

                break;
            case MotionEvent.ACTION_MOVE:
                // The window follows the finger on each move event.
                posX = event.getRawX();
                posY = event.getRawY();
                updatePosition();
                break;
            // The tap test compares the press point with the last DOWN or MOVE position, not the
            // UP coordinates. A release within 15 px on both axes, e.g. a press at (300,400) with
            // a last move at (310,405), counts as a click and switches to the big window with no
            // snapping.
            case MotionEvent.ACTION_UP:
                // 如果手指离开屏幕时，发现位置与按下时的位置相同，视为触发了点击事件，切换到大悬浮窗
                if (Math.abs(downRawX-posX)<15 && Math.abs(downRawY-posY)<15) {
                    switchToBigWindow();
                    break;
                }

                //否则拖动到左边或者右边
                posX = event.getRawX();
                // Horizontal snap: at or past half the display width goes to the right edge,
                // otherwise to 0. On a 1080 px wide display, a release at X 700 gives posX 1080,
                // then x = 1080 minus the touch offset.
                if (posX >= MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getWidth() / 2) {
                    posX = MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getWidth();
                } else {
                    posX = 0;
                }

                // Vertical snap overrides the horizontal one. Within viewHeight + 30 px of the
                // bottom or top edge, X goes back to the release point and Y snaps to that edge.
                // For example, with a height of 1920, viewHeight 90 and posY 1850: 1920 - 1850 =
                // 70 <= 120, so Y becomes 1920.
                if( MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getHeight()- posY <= viewHeight+30){
                    posX = event.getRawX();
                    posY = MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getHeight();
                }
                else if(posY <= viewHeight + 30){
                    posX = event.getRawX();
                    posY = 0;
                }

                updatePosition();

                break;
            default:
                break;
        }
        // Every event is consumed, so this view receives the whole gesture regardless of its
        // action.
        return true;
    }



    /**
     * Both asset streams are opened on every call, but only the one for the current connection
     * state is decoded. If decoding fails or returns null, the previous image is kept.
     */
    public void setIconBitmap(){
        InputStream ims_active = null;
        InputStream ims_noactive = null;
        Bitmap bitmap = null;

        try {
            ims_active = assetManager.open("gamesir_icon_conn.png");
            ims_noactive = assetManager.open("gamesir_icon_disconn.png");
            if(MyWindowManager.isHandleConnected())
                bitmap = BitmapFactory.decodeStream(ims_active);
            else
                bitmap = BitmapFactory.decodeStream(ims_noactive);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(iconView != null && bitmap!=null)
            iconView.setImageBitmap(bitmap);

        try {
            // Both streams are closed after decoding, including the one that was not read.
            ims_active.close();
            ims_noactive.close();
        } catch (IOException e) { e.printStackTrace(); }

    }
}
