/*
 * Shows the end-user license agreement page in a WebView and offers retry or exit when loading
 * fails. onCreate sets up the WebView and the close button, then calls loadEula. loadEula resets
 * the error flag, loads the URL from resources and posts a progress dialog request. The
 * WebViewClient dismisses that dialog when the page finishes or fails. An HTTP or SSL error sets
 * _isWebViewError, so the WebView is not revealed, and posts a retry dialog: accept calls loadEula
 * again and reject finishes. Proxy authentication challenges are answered with the application's
 * stored proxy credentials when the challenging host matches the proxy.
 */
package jp.co.telvezo.redhorse.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;

/**
 * EndUserLicenseAgreementActivity 表示するActivity
 */
public class EulaActivity
        extends CustomActivity implements DialogInterface.OnCancelListener, InquireDialogFragment.ICallback {

    private final static String TAG = EulaActivity.class.getName();

    /**
     * What codes posted through sendUIEvent and matched in handleUIEvent.
     */
    private static final int WHAT_SHOW_PROGRESS  = 1;
    private static final int WHAT_SHOW_RETRY     = 2;

    /**
     * The tags are used to check, show and dismiss each dialog and to route onAccept and onReject.
     */
    private static final String DLG_TAG_PROGRESS = "progress";
    private static final String DLG_TAG_RETRY    = "retry";

    /**
     * Bundle key that carries the progress message from showProgress to handleUIEvent.
     */
    private static final String DLG_HANDLE_KEY_MSG       = "msg";

    /**
     * Either error callback sets this, and each load clears it at its start; onPageFinished reads
     * it to decide whether to reveal the WebView.
     */
    private boolean _isWebViewError;

    /**
     *　WebView
     */
    private WebView _webView = null;
    /**
     * bt_close
     */
    private Button _btnClose = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        setViewCondition();
        loadEula();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any cancel reported to this listener closes the screen.
        finish();
    }

    @Override
    public void onAccept(String tag) {
        switch (tag){
            case DLG_TAG_RETRY:
                // Retry repeats the whole load: it clears the error flag and shows progress again.
                loadEula();
                break;
        }
    }

    @Override
    public void onReject(String tag) {
        switch (tag) {
            case DLG_TAG_RETRY:
                finish();
                break;
        }
    }

    @Override
    public void onDismiss(String tag) {

    }

    /**
     *　round-trip with a fragment via callback.
     * Handle UI based on event.
     */
    @Override
    protected void handleUIEvent(int what, Bundle args){

        // Retry arguments come from showNetworkUnavailableDialog; progress arguments must hold the
        // msg key read below.
        switch(what){
            case WHAT_SHOW_RETRY:
                InquireDialogFragment retryDialog = new InquireDialogFragment();
                retryDialog.setCancelable(true);
                retryDialog.show(getFragmentManager(), DLG_TAG_RETRY, args, null);
                break;
            case WHAT_SHOW_PROGRESS:
                String msg = args.getString(DLG_HANDLE_KEY_MSG);
                ProgressDialogFragment progDialog = new ProgressDialogFragment();
                progDialog.setCancelable(true);
                progDialog.show(getFragmentManager(), DLG_TAG_PROGRESS, msg);
                break;
        }
    }

    private void setViewCondition(){
        _webView = (WebView) findViewById(R.id.webview_eula);
        // With no cache, every load, retries included, fetches the page from the network;
        // JavaScript stays off.
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        _webView.getSettings().setJavaScriptEnabled(false);
        // Overview mode together with a wide viewport fits the page to the screen width.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        _webView.setVerticalScrollbarOverlay(true);
        // The client field is initialised at its declaration, so it already exists when onCreate
        // runs this.
        _webView.setWebViewClient(_webViewClient);

        _btnClose = (Button) findViewById(R.id.btn_close);
        _btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadEula(){
        // Cleared before loading so that an earlier failure does not keep a successful retry from
        // being revealed.
        _isWebViewError = false;
        _webView.loadUrl(getString(R.string.eula_url));
        // The progress request is posted after loadUrl; onPageFinished or an error callback
        // dismisses the dialog.
        showProgress(getString(R.string.progress_load_eula));
    }

    /**
     * 処理中ダイアログを表示する。
     * @param msg ダイアログに表示するメッセージ
     */
    private void showProgress(String msg){
        // Prevents a second progress dialog from stacking if one with this tag is still up, for
        // example on a retry.
        if(isDlgFragmentShowing(DLG_TAG_PROGRESS)){
            return;
        }
        Bundle args = new Bundle();
        args.putString(DLG_HANDLE_KEY_MSG, msg);
        //ダイアログの表示をリクエストする
        sendUIEvent(WHAT_SHOW_PROGRESS, args);
    }

    private final WebViewClient _webViewClient = new WebViewClient(){

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished");
            // If this runs after an error callback for the same load, the flag keeps the failed
            // page from being revealed.
            if(!_isWebViewError){
                _webView.setVisibility(View.VISIBLE);
            }
            // Dismissed whether or not the load failed, so progress never outlives the load.
            dismissDlgFragment(DLG_TAG_PROGRESS);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            dismissDlgFragment(DLG_TAG_PROGRESS);
            Log.d(TAG, String.format("onReceivedError(%d, %s)", errorCode, description));
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The flag is set before the retry dialog is requested, so a later onPageFinished for
            // this load does not reveal the WebView.
            _isWebViewError = true;

            showNetworkUnavailableDialog();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            dismissDlgFragment(DLG_TAG_PROGRESS);
            super.onReceivedSslError(view, handler, error);
            Log.d(TAG, String.format("onReceivedSslError(%s)", error.toString()));
            _isWebViewError = true;
            // cancel declines to continue past the certificate error, so the page does not load.
            handler.cancel();
            showNetworkUnavailableDialog();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.d(TAG, String.format("onReceivedHttpAuthRequest(host: %s, realm: %s", host, realm));
            ProxyProperties proxyProperties =
                    ((RedHorseApplication)getApplication()).getProxyProperties();
            // Credentials are used only if the proxy has them and the challenging host equals
            // "host:port" or the bare host; for example, a proxy px on port 8080 matches a
            // challenge from "px:8080" or from "px".
            if (proxyProperties.hasCredential() &&
                (String.format("%s:%d", proxyProperties.host, proxyProperties.port).equals(host) ||
                proxyProperties.host.equals(host))) {
                handler.proceed(proxyProperties.userName,
                        proxyProperties.password);
            }
            else {
                // The default WebViewClient handling cancels the request, so challenges from other
                // hosts get no credentials.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    };

    private void showNetworkUnavailableDialog(){
        // Prevents another retry dialog from stacking when a second error arrives during the same
        // load.
        if(isDlgFragmentShowing(DLG_TAG_RETRY)){
            return;
        }
        Bundle args = new Bundle();
        args.putString("message",
                getString(R.string.not_reachable_dialog_message));
        // The button titles are passed as resource ids; accept and reject on these buttons reach
        // onAccept and onReject.
        args.putInt("yes_title",
                R.string.not_reachable_dialog_button_retry);
        args.putInt("no_title",
                R.string.not_reachable_dialog_button_exit);
        //ダイアログの表示をリクエストする
        sendUIEvent(WHAT_SHOW_RETRY, args);
    }
}
