/*
 * Builds a floating connection panel entirely in code: a rounded background holds a row of four
 * equal tiles (GCM/BLE, HID, SPP, hide) separated by thin dividers, then a horizontal divider,
 * then a bottom strip with a key-mapping icon, a Bluetooth-settings icon and a status line. Every
 * icon is decoded from an app asset through inputStream2Drawable, and every size goes through
 * dip2px. Connection state is not held here; it is read from static flags on MyWindowManager, and
 * updateConnectStatus turns those flags into the tile labels and the status line. Tile clicks
 * either switch Bluetooth on or connect or disconnect through BluetoothInstance. The constructor
 * publishes the panel size in the static viewWidth/viewHeight fields, and calls initBluetooth as
 * its last step.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConnectUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;

public class FloatWindowBigView extends LinearLayout {
    /**
     * Static and reassigned by every constructor call, so it holds the context of the most
     * recently built panel.
     */
    public static Context mContext;

    /**
     * Filled at the end of the constructor from the layout params set on this view, so they hold
     * pixels, not dp; they stay 0 until the first panel is built. At density 2.0 they become 720
     * and 300.
     */
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Asset source for all six icon streams opened in the constructor.
     */
    private AssetManager assets;

    public FloatWindowBigView(Context context) {
        super(context);
        mContext = context;
        assets = context.getAssets();

        // Declared before the try block so the close calls after the catch can reach them; any
        // stream whose open was never reached stays null.
        InputStream m_gamesir_conn_hid = null;
        InputStream m_gamesir_conn_spp = null;
        InputStream m_gamesir_conn_help = null;
        InputStream m_gamesir_conn_hide = null;
        InputStream m_gamesir_bletoothsetting = null;
        InputStream m_gamesir_customkey=null;

        this.setOrientation(LinearLayout.VERTICAL);

        // dip2px rounds dp to whole pixels: at density 2.0, 360dp gives 720.5, truncated to 720,
        // and 150dp gives 300.
        int width = dip2px(context, 360f);
        int height = dip2px(context, 150f);
        LayoutParams bigViewParams = new LayoutParams(width, height);


        // Any exception inside this block, such as a missing asset, is logged by the catch below,
        // and the constructor then continues with the size read-back, the stream closing and
        // initBluetooth.
        try {
            m_gamesir_conn_hid = assets.open("gamesir_conn_hid.png");
            m_gamesir_conn_spp = assets.open("gamesir_conn_spp.png");
            m_gamesir_conn_help = assets.open("gamesir_conn_help.png");
            m_gamesir_conn_hide = assets.open("gamesir_conn_hide.png");
            m_gamesir_bletoothsetting = assets.open("gamesir_bluetoothsetting.png");
            m_gamesir_customkey = assets.open("gamesir_CustonKey.png");

            //包裹大窗口布局
            LinearLayout bigView = this;

            // Setting the params on this view is what makes getLayoutParams() return the 360x150dp
            // size at the end of the constructor.
            bigView.setLayoutParams(bigViewParams);
            GradientDrawable drawable = new GradientDrawable();//创建drawable
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.parseColor("#C0211b1a"));
            drawable.setCornerRadius(20);//设置圆角弧度
            drawable.setStroke(dip2px(context, 1), Color.parseColor("#FFEBEBEB"));
            bigView.setBackground(drawable);


            //更改状态布局
            LinearLayout layout1 = new LinearLayout(context);
            int w1 = dip2px(context, 100f);
            LayoutParams layout1Params = new LayoutParams(LayoutParams.MATCH_PARENT, w1);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            layout1.setGravity(Gravity.CENTER);

            //stateListSelector

            GradientDrawable drawable1 = new GradientDrawable();//创建drawable
            drawable1.setShape(GradientDrawable.RECTANGLE);
            // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
            // bottom-left corners. Only top-left is rounded, by 20px, the same radius as the
            // panel, because this shape backs the leftmost tile.
            drawable1.setCornerRadii(new float[]{20, 20, 0, 0, 0, 0, 0, 0});
            drawable1.setColor(Color.parseColor("#FFFD8900"));

            // Square corners, because this shape backs the two middle tiles, HID and SPP.
            GradientDrawable drawable2 = new GradientDrawable();//创建drawable
            drawable2.setShape(GradientDrawable.RECTANGLE);
            drawable2.setColor(Color.parseColor("#FFFD8900"));

            GradientDrawable drawable3 = new GradientDrawable();//创建drawable
            drawable3.setShape(GradientDrawable.RECTANGLE);
            // Only the top-right pair is 20px, because this shape backs the rightmost (hide) tile.
            drawable3.setCornerRadii(new float[]{0, 0, 20, 20, 0, 0, 0, 0});
            drawable3.setColor(Color.parseColor("#FFFD8900"));

            // Only the pressed, focused and selected states are listed, and no default item is
            // added. In any other state nothing matches, so the tile shows no fill at rest and
            // turns orange only while it is touched, focused or selected.
            StateListDrawable drawable_BLE = new StateListDrawable();
            drawable_BLE.addState(View.PRESSED_STATE_SET, drawable1);
            drawable_BLE.addState(View.FOCUSED_STATE_SET, drawable1);
            drawable_BLE.addState(View.SELECTED_STATE_SET, drawable1);

            StateListDrawable drawable_SPP = new StateListDrawable();
            drawable_SPP.addState(View.PRESSED_STATE_SET, drawable2);
            drawable_SPP.addState(View.FOCUSED_STATE_SET, drawable2);
            drawable_SPP.addState(View.SELECTED_STATE_SET, drawable2);


            StateListDrawable drawable_HID = new StateListDrawable();
            drawable_HID.addState(View.PRESSED_STATE_SET, drawable2);
            drawable_HID.addState(View.FOCUSED_STATE_SET, drawable2);
            drawable_HID.addState(View.SELECTED_STATE_SET, drawable2);

            StateListDrawable drawable_HIDE = new StateListDrawable();
            drawable_HIDE.addState(View.PRESSED_STATE_SET, drawable3);
            drawable_HIDE.addState(View.FOCUSED_STATE_SET, drawable3);
            drawable_HIDE.addState(View.SELECTED_STATE_SET, drawable3);

            LinearLayout layoutBLE = new LinearLayout(context);
            // A width of 0 with weight 1 makes the four tiles split what the 1dp dividers leave.
            // At density 2.0 the row is 720px, the three dividers take 6px, and each tile gets
            // 178.5px.
            LayoutParams params_ble = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params_ble.weight = 1;
            layoutBLE.setGravity(Gravity.CENTER);
            layoutBLE.setClickable(true);
            layoutBLE.setOrientation(LinearLayout.VERTICAL);
            layoutBLE.setBackground(drawable_BLE);

            TextView tvble = new TextView(context);
            LayoutParams params_tvble = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tvble.setTextColor(Color.WHITE);
            tvble.setId(10004);
            // This label is rewritten to connect/disconnect/unsupported by updateConnectStatus
            // once the HID device list callback arrives.
            tvble.setText("连接");
            tvble.setGravity(Gravity.CENTER);

            ImageView imvble = new ImageView(context);
            int b_w = dip2px(context, 60f);
            int b_h = dip2px(context, 40f);
            LayoutParams params_imvble = new LayoutParams(b_w, b_h);
            // The BLE tile's image comes from the conn_help asset; gamesir_conn_help.png is used
            // nowhere else in this class.
            imvble.setBackground(inputStream2Drawable(m_gamesir_conn_help));

            // Without the BLE system feature the tile is disabled and labelled as unsupported. A
            // disabled view does not perform clicks, so the BLE click listener set further down
            // never fires. Otherwise the red recommendation badge is added to the tile.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                layoutBLE.setEnabled(false);
                layoutBLE.setGravity(Gravity.CENTER);
                tvble.setText("不支持GCM");
            } else {
                //推荐的ui
                GradientDrawable drawable_rec = new GradientDrawable();//创建drawable
                drawable_rec.setShape(GradientDrawable.RECTANGLE);
                drawable_rec.setColor(Color.parseColor("#C0FF0000"));
                drawable_rec.setCornerRadius(20);

                TextView tvble_rec = new TextView(context);
                LayoutParams params_rec = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // In a vertical LinearLayout only the horizontal part of a child's gravity
                // applies, so the badge sits at the right edge. The negative bottom margin pulls
                // the icon below it up by 5dp, so the badge overlaps the icon's top.
                params_rec.gravity = Gravity.RIGHT | Gravity.TOP;
                params_rec.rightMargin = dip2px(context, 8);
                params_rec.topMargin = dip2px(context, 8);
                params_rec.bottomMargin = dip2px(context, -5);
                tvble_rec.setTextColor(Color.WHITE);
                tvble_rec.setText("推荐");
                tvble_rec.setTextSize(10);
                tvble_rec.setPadding(15, 3, 15, 3);
                tvble_rec.setBackground(drawable_rec);
                // The tile's own gravity switches from CENTER to CENTER_HORIZONTAL, so the badge,
                // icon and label stack from the top and the badge stays in the top corner instead
                // of being centred as part of the group.
                layoutBLE.setGravity(Gravity.CENTER_HORIZONTAL);
                layoutBLE.addView(tvble_rec, params_rec);
            }
            // Children are added in the order badge (when present), icon, label, so the badge is
            // always on top of the stack.
            layoutBLE.addView(imvble, params_imvble);
            layoutBLE.addView(tvble, params_tvble);


            LinearLayout layoutHID = new LinearLayout(context);
            LayoutParams params_hid = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params_hid.weight = 1;
            // HID gets the top-aligned, badged layout only when the device lacks BLE,
            // FloatWindowConfig recommends HID and MyWindowManager.isHIDSupport is set. The same
            // three-part condition is repeated for the badge below, and the two must stay
            // identical or the gravity and badge will disagree.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && FloatWindowConfig.getRecommendHID() && MyWindowManager.isHIDSupport)
                layoutHID.setGravity(Gravity.CENTER_HORIZONTAL);
            else
                layoutHID.setGravity(Gravity.CENTER);
            layoutHID.setClickable(true);
            layoutHID.setOrientation(LinearLayout.VERTICAL);
            layoutHID.setBackground(drawable_HID);

            TextView tvhid = new TextView(context);
            LayoutParams params_tvhid = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tvhid.setTextColor(Color.WHITE);
            tvhid.setId(10001);
            tvhid.setText("连接");
            tvhid.setGravity(Gravity.CENTER);

            ImageView imvhid = new ImageView(context);
            int b1_w = dip2px(context, 60f);
            int b1_h = dip2px(context, 40f);
            LayoutParams params_imvhid = new LayoutParams(b1_w, b1_h);
            // The icon is set as a background, so it is stretched to the 60x40dp box whatever the
            // asset's pixel size.
            imvhid.setBackground(inputStream2Drawable(m_gamesir_conn_hid));

            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && FloatWindowConfig.getRecommendHID() && MyWindowManager.isHIDSupport) {
                //推荐的ui
                GradientDrawable drawable_rec = new GradientDrawable();//创建drawable
                drawable_rec.setShape(GradientDrawable.RECTANGLE);
                drawable_rec.setColor(Color.parseColor("#C0FF0000"));
                drawable_rec.setCornerRadius(20);

                TextView tvhid_rec = new TextView(context);
                LayoutParams params_rec = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params_rec.gravity = Gravity.RIGHT | Gravity.TOP;
                params_rec.rightMargin = dip2px(context, 8);
                params_rec.topMargin = dip2px(context, 8);
                params_rec.bottomMargin = dip2px(context, -5);
                tvhid_rec.setTextColor(Color.WHITE);
                tvhid_rec.setText("推荐");
                tvhid_rec.setTextSize(10);
                tvhid_rec.setPadding(15, 3, 15, 3);
                tvhid_rec.setBackground(drawable_rec);
                layoutHID.addView(tvhid_rec, params_rec);
            }
            layoutHID.addView(imvhid, params_imvhid);
            layoutHID.addView(tvhid, params_tvhid);

            LinearLayout layoutSPP = new LinearLayout(context);
            LayoutParams params_spp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params_spp.weight = 1;
            // SPP is recommended only when both BLE and HID support are missing. Worked cases:
            // with BLE present only the BLE tile has a badge. Without BLE but with HID supported
            // and recommended, only HID has one. Without BLE, with HID supported but not
            // recommended, no tile is badged.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && !MyWindowManager.isHIDSupport)
                layoutSPP.setGravity(Gravity.CENTER_HORIZONTAL);
            else
                layoutSPP.setGravity(Gravity.CENTER);
            layoutSPP.setClickable(true);
            layoutSPP.setOrientation(LinearLayout.VERTICAL);
            layoutSPP.setBackground(drawable_SPP);

            TextView tvspp = new TextView(context);
            LayoutParams params_tvspp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tvspp.setTextColor(Color.WHITE);
            tvspp.setId(10002);
            tvspp.setText("连接");
            tvspp.setGravity(Gravity.CENTER);

            ImageView imvspp = new ImageView(context);
            int b2_w = dip2px(context, 60f);
            int b2_h = dip2px(context, 40f);
            LayoutParams params_imvspp = new LayoutParams(b2_w, b2_h);
            imvspp.setBackground(inputStream2Drawable(m_gamesir_conn_spp));

            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && !MyWindowManager.isHIDSupport) {
                //推荐的ui
                GradientDrawable drawable_rec = new GradientDrawable();//创建drawable
                drawable_rec.setShape(GradientDrawable.RECTANGLE);
                drawable_rec.setColor(Color.parseColor("#C0FF0000"));
                drawable_rec.setCornerRadius(20);

                TextView tvspp_rec = new TextView(context);
                LayoutParams params_rec = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params_rec.gravity = Gravity.RIGHT | Gravity.TOP;
                params_rec.rightMargin = dip2px(context, 8);
                params_rec.topMargin = dip2px(context, 8);
                params_rec.bottomMargin = dip2px(context, -5);
                tvspp_rec.setTextColor(Color.WHITE);
                tvspp_rec.setText("推荐");
                tvspp_rec.setTextSize(10);
                tvspp_rec.setPadding(15, 3, 15, 3);
                tvspp_rec.setBackground(drawable_rec);
                layoutSPP.addView(tvspp_rec, params_rec);
            }
            layoutSPP.addView(imvspp, params_imvspp);
            layoutSPP.addView(tvspp, params_tvspp);

            // The hide tile is always centred and never carries a badge.
            LinearLayout layoutHIDE = new LinearLayout(context);
            LayoutParams params_hide = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params_hide.weight = 1;
            layoutHIDE.setGravity(Gravity.CENTER);
            layoutHIDE.setClickable(true);
            layoutHIDE.setOrientation(LinearLayout.VERTICAL);
            layoutHIDE.setBackground(drawable_HIDE);

            TextView tvhide = new TextView(context);
            LayoutParams params_tvhide = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tvhide.setTextColor(Color.WHITE);
            tvhide.setText("隐藏");
            tvhide.setGravity(Gravity.CENTER);

            ImageView imvhide = new ImageView(context);
            int b3_w = dip2px(context, 60f);
            int b3_h = dip2px(context, 40f);
            LayoutParams params_imvhide = new LayoutParams(b3_w, b3_h);
            imvhide.setBackground(inputStream2Drawable(m_gamesir_conn_hide));

            layoutHIDE.addView(imvhide, params_imvhide);
            layoutHIDE.addView(tvhide, params_tvhide);


            // Bottom strip, 50dp high. RelativeLayout is used so the two icons can be pinned to
            // the right while the status text spans the whole strip.
            RelativeLayout help_layout = new RelativeLayout(context);
            int w2 = dip2px(context, 50f);
            LayoutParams params_hpl = new LayoutParams(LayoutParams.MATCH_PARENT, w2);

            //自定义按键
            ImageButton imbcuskey = new ImageButton(context);
            int ia_w = dip2px(context, 16f);
            int ia_h = dip2px(context, 16f);
            // Both icons are 16dp squares pinned to the right edge. This one sits 40dp in and the
            // settings icon 10dp in, so the settings icon is rightmost. At density 2.0 this icon
            // covers 80–112px from the right edge and the settings icon covers 20–52px.
            RelativeLayout.LayoutParams params_imvct = new RelativeLayout.LayoutParams(ia_w, ia_h);
            params_imvct.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params_imvct.addRule(RelativeLayout.CENTER_VERTICAL);
            params_imvct.rightMargin = dip2px(context, 40f);
            imbcuskey.setBackground(inputStream2Drawable(m_gamesir_customkey));

            //点击进入自定义按键
            imbcuskey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // The panel is removed before the key-map window is created, so the two are not
                // shown at the same time.
                MyWindowManager.removeBigWindow(context);
                MyWindowManager.createKeyMapWindow(context);


                }
            });
            help_layout.addView(imbcuskey, params_imvct);
            //蓝牙图标
            ImageButton imbvhelp = new ImageButton(context);
            int i_w = dip2px(context, 16f);
            int i_h = dip2px(context, 16f);
            RelativeLayout.LayoutParams params_imvhelp = new RelativeLayout.LayoutParams(i_w, i_h);
            params_imvhelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params_imvhelp.addRule(RelativeLayout.CENTER_VERTICAL);
            params_imvhelp.rightMargin = dip2px(context, 10f);
            imbvhelp.setBackground(inputStream2Drawable(m_gamesir_bletoothsetting));
            //蓝牙设置
            imbvhelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyWindowManager.removeBigWindow(context);
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    // Starting an activity from a context that may not be an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent); //启动Activity
                }
            });
            help_layout.addView(imbvhelp, params_imvhelp);

            TextView tvhelp = new TextView(context);
            tvhelp.setId(10003);
            tvhelp.setText("请在上方选择手柄连接模式");
            tvhelp.setTextColor(Color.WHITE);
            tvhelp.setGravity(Gravity.CENTER);
            // The status text fills the whole strip and is centred. It is added after both icons,
            // so it is drawn over them.
            RelativeLayout.LayoutParams params_tvhelp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params_tvhelp.addRule(RelativeLayout.CENTER_IN_PARENT);
            help_layout.addView(tvhelp, params_tvhelp);

            View lineV1 = new View(context);
            int v_w = dip2px(context, 1f);
            int v_h = LayoutParams.MATCH_PARENT;
            // One params object is shared by the three vertical dividers: 1dp wide and as tall as
            // the tile row.
            LayoutParams params_vt1 = new LayoutParams(v_w, v_h); // 这里的width是分割线的宽度
            lineV1.setBackgroundColor(Color.parseColor("#38D9DED9"));
            lineV1.setLayoutParams(params_vt1);

            View lineV2 = new View(context);
            lineV2.setBackgroundColor(Color.parseColor("#38D9DED9"));
            lineV2.setLayoutParams(params_vt1);

            View lineV3 = new View(context);
            lineV3.setBackgroundColor(Color.parseColor("#38D9DED9"));
            lineV3.setLayoutParams(params_vt1);

            View lineV4 = new View(context);
            int v4_w = LayoutParams.MATCH_PARENT;
            int v4_h = dip2px(context, 1f);
            LayoutParams params_vt4 = new LayoutParams(v4_w, v4_h); // 这里的height是分割线的高度
            lineV4.setBackgroundColor(Color.parseColor("#38D9DED9"));
            lineV4.setLayoutParams(params_vt4);

            // This order fixes the tiles left to right as BLE, HID, SPP, hide. It must match the
            // corner shapes: top-left rounding on BLE, top-right rounding on hide.
            layout1.addView(layoutBLE, params_ble);
            layout1.addView(lineV1);
            layout1.addView(layoutHID, params_hid);
            layout1.addView(lineV2);
            layout1.addView(layoutSPP, params_spp);
            layout1.addView(lineV3);
            layout1.addView(layoutHIDE, params_hide);

            // Final vertical stack: 100dp tile row, 1dp horizontal line, 50dp bottom strip.
            addView(layout1, layout1Params);
            addView(lineV4);
            addView(help_layout, params_hpl);

            //更改HID连接状态
            layoutHID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When Bluetooth is on, the click toggles on MyWindowManager.isHIDConnnected,
                    // disconnecting if set and connecting if not. When Bluetooth is off, the click
                    // only calls initBluetooth, and the user must tap again to connect. Labels are
                    // not refreshed here.
                    if (BluetoothInstance.getInstance().isOn()) {

                        if (MyWindowManager.isHIDConnnected) {
                            //disconnect
                            BluetoothInstance.getInstance().disConnectHID(context);


                        } else {
                            //connect HID
                            BluetoothInstance.getInstance().autoConnectToHID(context);
                        }
                    } else {
                        //开启蓝牙
                        BluetoothInstance.getInstance().initBluetooth();
                    }
                }
            });
            //更改SPP连接状态
            layoutSPP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle pattern as HID, keyed on MyWindowManager.isSPPConnnected.
                    if (BluetoothInstance.getInstance().isOn()) {
                        //连接过设备
                        if (MyWindowManager.isSPPConnnected) {
                            BluetoothInstance.getInstance().disConnectSPP(context);

                        } else
                        {
                          BluetoothInstance.getInstance().autoConnectToSPP(context);
                        }
                    } else
                    {
                        //蓝牙未开启
                        BluetoothInstance.getInstance().initBluetooth();

                    }

                }
            });
            //更改BLE连接状态
            layoutBLE.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike HID and SPP, this tile does not check whether Bluetooth is on; it
                    // toggles on isBLEConnnected directly.
                    if (MyWindowManager.isBLEConnnected) {
                        //断开连接
                        BluetoothInstance.getInstance().disConnectBLE(context);
                    } else {

                        BluetoothInstance.getInstance().autoConnectToBLE(context);
                    }
                }
            });
            //隐藏按钮
            layoutHIDE.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The panel always closes. The small icon window is created only when
                    // FloatWindowConfig.displayConnectIcon is true, so otherwise nothing floating
                    // remains.
                    MyWindowManager.removeBigWindow(context);

                    if (FloatWindowConfig.displayConnectIcon)
                        MyWindowManager.createSmallWindow(context);
                }
            });

            //初始化按钮状态
            Context appContext = context.getApplicationContext();
            // The helper is given the application context rather than the view's context.
            HidConnectUtil hidConnectUtil = new HidConnectUtil(appContext);
            hidConnectUtil.getHidConnectList(new HidConnectUtil.GetHidConnectListListener() {
                @Override
                public void getSuccess(ArrayList<BluetoothDevice> devices) {

                    // Each device whose name passes GamesirUtil.checkHidDeviceName sets the HID
                    // flag and the device name. With two matching devices the name ends as the
                    // last one's, and the labels are refreshed once per match plus once after the
                    // loop. With an empty list the flags are left as they were.
                    for (BluetoothDevice dev : devices) {
                        String name = dev.getName();
                        if (GamesirUtil.checkHidDeviceName(name)) {
                            MyWindowManager.isHIDConnnected = true;
                            MyWindowManager.conn_dev_name = dev.getName();
                            updateConnectStatus(tvhelp, tvhid, tvspp, tvble);
                        }
                    }

                    //更新输入设备列表
                    InputDeviceUtil.updateInputDeviceList(context);
                    // This final refresh runs whether or not any device matched, after the input
                    // device list is updated.
                    updateConnectStatus(tvhelp, tvhid, tvspp, tvble);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(GamesirUtil.LOGTAG, e.toString());
        }
        // Reads back the size set earlier on this view, so the static fields always describe the
        // 360x150dp panel in pixels.
        viewWidth = this.getLayoutParams().width;
        viewHeight = this.getLayoutParams().height;
        // Each close has its own try, so one null or failing stream does not stop the others. A
        // stream that was never opened is null, and its NullPointerException is silently
        // swallowed.
        try {
            m_gamesir_conn_hid.close();
        } catch (Exception e) {
        }
        try {
            m_gamesir_conn_spp.close();
        } catch (Exception e) {
        }
        try {
            m_gamesir_conn_help.close();
        } catch (Exception e) {
        }
        try {
            m_gamesir_conn_hide.close();
        } catch (Exception e) {
        }

        try {
            m_gamesir_bletoothsetting.close();
        } catch (Exception e) {
        }
        try {
            m_gamesir_customkey.close();
        } catch (Exception e) {
        }
        // Runs on every construction, after the panel is built, whether or not building it threw.
        BluetoothInstance.getInstance().initBluetooth();
    }

    /**
     * 更新连接状态
     */
    private void updateConnectStatus(TextView tvHelp, TextView tvHID, TextView tvSPP, TextView tvBLE) {
        // Each tile label shows disconnect ("断开") when its flag is set and connect ("连接")
        // otherwise. The BLE label falls back to the unsupported text when the device lacks the
        // BLE feature.
        if (MyWindowManager.isHIDConnnected)
            tvHID.setText("断开");
        else
            tvHID.setText("连接");

        if (MyWindowManager.isSPPConnnected)
            tvSPP.setText("断开");
        else
            tvSPP.setText("连接");

        if (MyWindowManager.isBLEConnnected)
            tvBLE.setText("断开");
        else {
            if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                tvBLE.setText("不支持GCM");
            else
                tvBLE.setText("连接");
        }

        // The four checks run in order HID, SPP, BLE, USB, and each one overwrites the last, so
        // the last true flag wins. For example, HID and BLE both set gives the GCM message. With
        // no flag set the status text is left as it was.
        if (MyWindowManager.isHIDConnnected)
            tvHelp.setText(MyWindowManager.conn_dev_name + " HID模式已连接");
        if (MyWindowManager.isSPPConnnected)
            tvHelp.setText(MyWindowManager.conn_dev_name + " SPP模式已连接");
        if (MyWindowManager.isBLEConnnected)
            tvHelp.setText(MyWindowManager.conn_dev_name + " GCM模式已连接");
        if (MyWindowManager.isUSBConnnected)
            tvHelp.setText(MyWindowManager.conn_dev_name + " 已连接");
    }

    /**
     * inputstream转bitmap
     */
    public Bitmap InputStream2Bitmap(InputStream inputStream) {
        // The stream is read from its current position. BitmapFactory returns null if the data
        // cannot be decoded.
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * bitmap转drawable
     */
    public Drawable bitmap2Drawable(Bitmap bitmap) {
        // Wraps the bitmap as a drawable for use as a view background, where it is scaled to the
        // view's bounds.
        return new BitmapDrawable(bitmap);
    }

    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For
        // negatives the cast truncates toward zero: -5dp at density 2.0 gives -9.5, then -9.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Each asset stream is consumed by a single call here, which must happen before the stream is
     * closed at the end of the constructor.
     */
    public Drawable inputStream2Drawable(InputStream inputStream) {
        return bitmap2Drawable(InputStream2Bitmap(inputStream));
    }
}
