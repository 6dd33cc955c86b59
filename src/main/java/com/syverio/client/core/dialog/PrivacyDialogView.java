/*
 * Non-cancelable dialog that shows the privacy policy page in a WebView, with a rotating loader
 * until the page is ready. onCreate builds the view, sizes the window by orientation, wires both
 * buttons and starts the load. The web client's error and finish callbacks share the loadWebError,
 * reloaded and loadSuccess flags, so a failed first load is retried once before the page is
 * revealed. Agree dismisses the dialog. Disagree clears the stored agreement time and closes the
 * activity's task.
 */
package com.syverio.client.core.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syverio.client.api.IXGSDK;
import com.syverio.client.api.utils.RUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;

public class PrivacyDialogView extends Dialog {
    private Context context;
    private Button bt_agree;
    private Button bt_disagree;
    private WebView webView;
    private boolean readComplete = true;

    private RelativeLayout rl_progressbar;
    private ImageView img_loading;

    /**
     * Set by onReceivedError before any successful finish. The next onPageFinished consumes it to
     * decide on the single retry.
     */
    private boolean loadWebError = false;

    /**
     * Once true, later onReceivedError calls, for example from a failing subresource, no longer
     * hide the page.
     */
    private boolean loadSuccess = false;

    /**
     * Caps retries at one: after it is set, a failed reload still ends in the reveal branch of
     * onPageFinished.
     */
    private boolean reloaded = false;

    public PrivacyDialogView(Context context) {
        super(context);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogView(context);
    }


    /**
     * Views are found by resource name through RUtils. The layout must contain bt_agree,
     * bt_disagree, wv_xg_privacy, rl_progressbar and img_loading, or the calls made on them will
     * throw.
     */
    public void setDialogView(Context context) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RUtils.getLayout(context, "syverio_privacy_dialog"));
        // With cancel disabled, back presses and outside taps do not close the dialog, so the two
        // buttons are the only way out.
        this.setCancelable(false);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Width is given in dp and converted to pixels: 380dp in portrait, 480dp in every
            // other orientation.
            layoutParams.width = dp2px(context, 380);
        } else {
            layoutParams.width = dp2px(context, 480);
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        setClickButton();
        setWebView();
    }

    private void setClickButton() {
        // This default handler only dismisses. setAgreeButtonListener replaces it later.
        bt_agree = findViewById(RUtils.getId(context, "bt_agree"));
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bt_disagree = findViewById(RUtils.getId(context, "bt_disagree"));
        bt_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing 0 marks the policy as not agreed. finishAffinity then closes this
                // activity and the ones below it in the task. context must be an Activity, or the
                // cast throws ClassCastException.
                XGSharePreferenceUtils.getInstance(context).setLongValue(IXGSDK.AGREE_XG_PRIVACY_TIME, 0);
                ((Activity) context).finishAffinity();
            }
        });
    }

    private void setWebView() {
        webView = findViewById(RUtils.getId(context, "wv_xg_privacy"));
        rl_progressbar = findViewById(RUtils.getId(context, "rl_progressbar"));
        rl_progressbar.setVisibility(View.VISIBLE);
        img_loading = findViewById(RUtils.getId(context, "img_loading"));
// Loading效果
        Animation animation = AnimationUtils.loadAnimation(context,
                RUtils.getResIdentifier(context, "loading_ratate", "anim"));
        animation.setInterpolator(new LinearInterpolator());
        img_loading.startAnimation(animation);

        webView.setSaveEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                XGLog.i( "onPageFinished");
                // After the first error, the next finish reloads the same URL once rather than
                // revealing the page. Any other finish shows the page and hides the spinner.
                if (loadWebError && !reloaded) {
                    loadWebError = false;
                    reloaded = true;
                    webView.loadUrl(url);
                } else {
                    XGLog.i( "onPageFinished,loadSuccess");
                    loadSuccess = true;
                    rl_progressbar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors after a successful load are ignored. Before that, the spinner is shown
                // again and the page is hidden until onPageFinished either retries or reveals it.
                XGLog.i( "onReceivedError");
                if (!loadSuccess) {
                    rl_progressbar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    loadWebError = true;
                }
            }
        });
        webView.loadUrl( XGInfo.getXGPrivacyUrl());
    }

    /**
     * bt_agree is assigned in onCreate, so this must be called after the dialog is created,
     * otherwise bt_agree is null. The new handler dismisses first and then runs the caller's
     * listener; a null listener just dismisses.
     */
    public void setAgreeButtonListener(final View.OnClickListener onClickListener) {
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }

            }
        });
    }

    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, at density 2.75, 380dp gives 380*2.75+0.5 =
        // 1045.5, truncated to 1045.
        return (int) (dpValue * scale + 0.5f);
    }

}
