/*
 * Screen that shows one web page given by intent extras, with a title bar, a progress bar and an
 * optional share dialog. The URL, title, share text and hide-share flag are read once in onCreate.
 * The page's own title fills the bar only when no title was passed. Every link followed in the
 * page loads in the same WebView. Both the back icon and the hardware back key step back through
 * its history before closing the screen, and the share dialog is built on first use and then
 * reused.
 */
package com.welvator.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvator.powergo.R;
import com.bratetix.u.Logg;
import com.welvator.util.PublicShare;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 静态网页的页面
 */
@ContentView(R.layout.activity_web)
public class WebActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.web_title_T)
    private TextView titleT;
    @ViewInject(R.id.web_Web)
    private WebView webView;
    @ViewInject(R.id.web_pro)
    private ProgressBar pro;
    @ViewInject(R.id.web_share_Img)
    private ImageView shareImg;

    /**
     * content falls back to title when no KEY_WEB_CONTENT extra is given.
     */
    private String url, title, content;
    private boolean hideShare;
    private AlertDialog alert;
    private LinearLayout weixinLL, circleLL;
    private TextView cancelT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);
        // The clients and settings are installed before the first loadUrl below, so the first page
        // already gets the progress bar and title handling.
        initControls();

        // An intent with no extras makes getExtras() return null. The resulting exception is
        // caught and ignored, leaving the screen open with nothing loaded.
        try {
            url = getIntent().getExtras().getString("KEY_WEB_URL");
            title = getIntent().getExtras().getString("KEY_WEB_TITLE");
            content = getIntent().getExtras().getString("KEY_WEB_CONTENT");
            hideShare = getIntent().getExtras().getBoolean("KEY_WEB_HIDESHARE");
            if (TextUtils.isEmpty(content)) {
                content = title;
            }
            if (!TextUtils.isEmpty(title)) {
                titleT.setText(title);
            }

            // An empty URL leaves nothing to show, so the screen closes straight away.
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            } else {
                finish();
            }

            if (hideShare) {
                shareImg.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {

        }
    }

    private void initControls() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String TitlePage) {
                super.onReceivedTitle(view, TitlePage);
                // A title passed in the intent always wins. Otherwise the page's title is used, or
                // "详情页" when the page has none.
                if (TextUtils.isEmpty(title)) {
                    if (TextUtils.isEmpty(TitlePage)) {
                        TitlePage = "详情页";
                    }
                    titleT.setText(TitlePage);
                }
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network instead of the cache. Text zoom
        // fixed at 100 keeps page text at its authored size.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setTextZoom(100);
        webView.setHapticFeedbackEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                super.shouldOverrideUrlLoading(view, s);
                Logg.e("Web", "load=" + s);

                // Returning true stops the system from handling the link. Loading it manually
                // keeps navigation inside this WebView, and an empty URL is simply ignored.
                if (!TextUtils.isEmpty(s)) {
                    webView.loadUrl(s);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                super.onPageStarted(view, s, bitmap);
                Logg.e("Web", "start=" + s);
                // The progress bar is visible from the start of each page load until
                // onPageFinished hides it.
                pro.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                Logg.e("Web", "finish=" + s);
                pro.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // reject pages whose certificate fails validation
                handler.cancel();
            }
        });
    }

    @Event(R.id.web_back_Img)
    private void back(View v) {
        // Back steps through the WebView's history first and only closes the screen when there is
        // no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Event(R.id.web_share_Img)
    private void share(View v) {
        showAlert();
    }

    private void showAlert() {
        // The dialog view and its listeners are created once; later taps just reshow the same
        // AlertDialog.
        if (alert == null) {
            View view = inflater.inflate(R.layout.alert_share, null);
            weixinLL = (LinearLayout) view.findViewById(R.id.share_weixin_LL);
            circleLL = (LinearLayout) view.findViewById(R.id.share_circle_LL);
            cancelT = (TextView) view.findViewById(R.id.share_cencel_T);
            weixinLL.setOnClickListener(this);
            circleLL.setOnClickListener(this);
            cancelT.setOnClickListener(this);
            alert = new AlertDialog.Builder(context)
                    .setView(view)
                    .create();
        }
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            // Consuming the back key here keeps the default handler from closing the screen while
            // history remains.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_weixin_LL:
                // The page title is passed twice and the loaded URL as the shared link, and the
                // dialog is dismissed after the share call.
                PublicShare publicShare = new PublicShare(this, null, title, title, null, url);
                publicShare.shareToWeixin();
                if (null != alert) {
                    alert.dismiss();
                }
                break;
            case R.id.share_circle_LL:
                PublicShare ps = new PublicShare(this, null, title, title, null, url);
                ps.shareToCircle();
                if (null != alert) {
                    alert.dismiss();
                }
                break;
            case R.id.share_cencel_T:
                if (null != alert) {
                    alert.dismiss();
                }
                break;
            default:
                break;
        }
    }
}
