/*
 * Shows a privacy dialog that the user cannot cancel, with the privacy page from XGInfo loaded in
 * a WebView and agree and disagree buttons. onCreate calls setDialogView, which inflates the
 * layout by resource name, sizes the window, then wires the buttons and the WebView. Agree only
 * dismisses unless setAgreeButtonListener adds a follow-up action. Disagree stores zero under the
 * privacy-agreement key and ends the process.
 */
package com.syverio.client.api.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.syverio.client.api.IXGSDK;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGSharePreferenceUtils;

public class PrivacyDialogView extends Dialog {

    private Context context;
    private WebView webView;
    private Button bt_agree;
    private Button bt_disagree;
    private boolean readComplete = true;

    public PrivacyDialogView(Context context) {
        super(context);
        this.context = context;
    }

    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating so the pixel count rounds to nearest, e.g. 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getId(Context context, String idName){
        return getResIdentifier(context, idName, "id");
    }
    public static int getLayout(Context context, String layoutName){
        return getResIdentifier(context, layoutName, "layout");

    }
    /**
     * Resolves a resource by name in the app's own package; getIdentifier returns 0 when no such
     * resource exists.
     */
    public static int getResIdentifier(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    private void setClickButton(){
        bt_agree = findViewById(getId(context, "bt_agree"));
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        bt_disagree = findViewById(getId(context, "bt_disagree"));
        bt_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes 0 as the agreement time before System.exit, so the stored value no longer
                // holds an agreement time.
                XGSharePreferenceUtils.getInstance(context).setLongValue(IXGSDK.AGREE_XG_PRIVACY_TIME, 0L);
                System.exit(0);
            }
        });
    }

    private void setWebView(){
        webView = findViewById(getId(context, "wv_xg_privacy"));
        webView.setSaveEnabled(false);
        // 获取websettings 使得能够去控制 web
        WebSettings webSettings = webView.getSettings();
        //设置可以访问文件
        webSettings.setAllowFileAccess(true);
        //不允许 file URL 中的 JS 访问其他 file URL
        webSettings.setAllowFileAccessFromFileURLs(false);
        //不允许 file URL 中的 JS 访问任意来源
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        webSettings.setBuiltInZoomControls(true); //使用内置缩放机制
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(XGInfo.getXGPrivacyUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogView(context);
    }

    /**
     * Replaces the default agree listener from setClickButton, keeping the dismiss and then
     * running the given listener if non-null; bt_agree is only found in onCreate, so call this
     * after the dialog has been created.
     */
    public void setAgreeButtonListener(final View.OnClickListener onClickListener){
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (onClickListener != null){
                    onClickListener.onClick(view);
                }
            }
        });
    }


    public void setDialogView(Context context){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout(context, "syverio_privacy_dialog"));
        setCancelable(false);
        WindowManager.LayoutParams params =  getWindow().getAttributes();
        // Portrait uses a 380 dp wide window and any other orientation uses 480 dp, converted to
        // pixels by dp2px.
        int width = context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_PORTRAIT ? 380 : 480;
        params.width = dp2px(context, width);  // 宽度
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;  // 高度
        // The buttons and WebView are found only after setContentView, since findViewById needs
        // the inflated layout.
        setClickButton();
        setWebView();
    }
}
