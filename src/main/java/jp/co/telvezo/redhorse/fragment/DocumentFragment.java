/*
 * Shows an image file, a PDF or a web page by placing one of three inner fragments in
 * R.id.layout_frame, and remembers which kind is showing in _mode. onRcvDocument picks PDF or
 * image from the file suffix, and onRcvUrl picks web. Both go through setMode. When the mode
 * changes, setMode swaps in a new inner fragment through a synchronous transaction. When the mode
 * is the same, it hands the new path or URL to the fragment already in the frame. Inner fragments
 * report back to the hosting activity through IDocumentCallback. Navigation calls and the
 * speech-command callback act only in web or PDF mode, casting whatever fragment the frame holds.
 */
package jp.co.telvezo.redhorse.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;

import jp.co.telvezo.graphics.pdf.PdfDocument;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.ocam.FujitsuHmdSpeechRecognizer.Callback;
import jp.co.telvezo.ocam.FujitsuHmdSpeechRecognizer.Command;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.GalleryView;
import jp.co.telvezo.redhorse.pdf.PdfPagerFragment;
import jp.co.telvezo.redhorse.util.FileUtils;

public class DocumentFragment extends Fragment {
    /**
     * Values for _mode. MODE_NONE is only the starting value, since the callers shown pass only
     * the other three to setMode.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_IMAGE = 1;
    public static final int MODE_PDF = 2;
    public static final int MODE_WEB = 3;

    /**
     * Key under which _mode survives recreation of the fragment.
     */
    private static final String BUNDLE_KEY_MODE = "mode";

    //region Inner Bases
    public interface IDocumentCallback {
        /**
         * Called by both ImageFragment and PdfFragment each time they load content.
         */
        void onImageMode();
        /**
         * Receives the view that was clicked inside the PDF pager.
         */
        void onPdfFragmentClicked(View v);
        /**
         * out and in carry the WebView's canGoBack and canGoForward flags, sent after each
         * navigation call and page event.
         */
        void onWebMode(boolean out, boolean in);
    }
    //endregion

    //region Variables
    private static final String TAG = DocumentFragment.class.getName();

    /**
     * 表示されているFragmentのモード
     */
    private int _mode = MODE_NONE;

    //endregion

    //region State Save/Restore

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that after recreation setMode compares against the real mode instead of
        // MODE_NONE; otherwise the next document would always replace the inner fragment.
        outState.putInt(BUNDLE_KEY_MODE, _mode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt yields 0 (MODE_NONE) if the key is absent.
            _mode = savedInstanceState.getInt(BUNDLE_KEY_MODE);
            Log.d(TAG, "onCreate: MODE="+_mode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pager_fragment_document, container, false);
    }

    //endregion

    //region Methods

    public void onRcvUrl(String _url) {
        // setMode either creates a WebFragment with these arguments or passes the URL to the
        // existing one's loadUrl.
        Bundle args = new Bundle();
        args.putString(WebFragment.BUNDLE_KEY_WEB_URL, _url);
        setMode(DocumentFragment.MODE_WEB, args);
    }

    public void onBack() {
        // The cast below relies on this guard, since only MODE_WEB puts a WebFragment in the
        // frame.
        if (_mode != MODE_WEB) return;
        ((WebFragment)getInner()).goBack();
    }

    public void onForward() {
        if (_mode != MODE_WEB) return;
        ((WebFragment)getInner()).goForward();
    }

    public void onRefresh() {
        if (_mode != MODE_WEB) return;
        ((WebFragment)getInner()).reload();
    }

    public void onRcvDocument(String _filePath) {
        Bundle args = new Bundle();
        // The suffix check is case-sensitive: "a.pdf" opens as PDF, while "a.PDF" goes to the
        // image branch.
        if (_filePath.endsWith(".pdf")) {
            args.putString(PdfFragment.BUNDLE_KEY_PDF_PATH, _filePath);
            setMode(MODE_PDF, args);
        }
        else {
            args.putString(ImageFragment.BUNDLE_KEY_IMAGE_PATH, _filePath);
            setMode(MODE_IMAGE, args);
        }
    }

    /**
     * Handed out so the speech recognizer can deliver commands to this fragment.
     */
    public Callback getFHMDSpeechCallback() { return mFHMDSpeechCallback; }

    public int getMode() { return _mode; }

    private Fragment getInner() {
        // Looks in the manager this fragment itself belongs to, not a child manager; returns null
        // if the frame is empty.
        return getFragmentManager().findFragmentById(R.id.layout_frame);
    }

    /**
     * A different mode builds a fresh inner fragment carrying args, and the same mode reuses the
     * current one. In either case args must hold the key that matches the mode.
     */
    private void setMode(final int mode, Bundle args) {
        if (_mode != mode) {
            Fragment inner = null;
            switch (mode) {
                case MODE_IMAGE: {
                    inner = new ImageFragment();
                    inner.setArguments(args);
                    break;
                }
                case MODE_PDF: {
                    inner = new PdfFragment();
                    inner.setArguments(args);
                    break;
                }
                case MODE_WEB: {
                    inner = new WebFragment();
                    inner.setArguments(args);
                    break;
                }
            }

            // The mode is recorded before the commit, so any code reached during the synchronous
            // transaction already sees the new mode.
            _mode = mode;
            replaceInner(inner);
        }
        else {
            // Same mode: the fragment already in the frame must exist, or nothing is shown for the
            // new content.
            Fragment inner = getInner();
            if (inner == null) {
                Log.e(TAG, "getInner() must return non-null.");
                return;
            }
            switch (_mode) {
                case MODE_WEB: {
                    ((WebFragment) inner).loadUrl(args.getString(WebFragment.BUNDLE_KEY_WEB_URL));
                    break;
                }
                case MODE_IMAGE: {
                    ((ImageFragment) inner).setImage(args.getString(ImageFragment.BUNDLE_KEY_IMAGE_PATH));
                    break;
                }
                case MODE_PDF: {
                    ((PdfFragment) inner).setPdf(args.getString(PdfFragment.BUNDLE_KEY_PDF_PATH));
                    break;
                }
            }
        }
    }

    private void replaceInner(Fragment fragment) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // The else branch runs only for a null fragment, that is, a mode with no matching inner
        // type.
        if (fragment != null) {
            trans.replace(R.id.layout_frame, fragment);
        } else {
            if (getInner() != null) {
                trans.remove(getInner());
                // trans.remove is only queued at this point, so getInner still returns the old
                // fragment here.
                if (getInner() instanceof ImageFragment) {
                    ((ImageFragment) getInner()).destroy();
                }
            }
        }
        // commitNow applies the change at once. For example, a second onRcvUrl right after the
        // first finds the WebFragment and reaches loadUrl.
        trans.commitNow();
    }

    //endregion

    //region Inner Classes

    /**
     * 画像用Fragment
     */
    public static class ImageFragment extends Fragment {
        /**
         * Same key for the creation arguments and the saved state.
         */
        private static final String BUNDLE_KEY_IMAGE_PATH = "image_path";

        /**
         * Set in onAttach only if the activity implements the interface; cleared in onDetach.
         */
        IDocumentCallback _parent = null;
        private GalleryView mImgDocument = null;
        private Bitmap mBmpDocument = null;
        /**
         * Kept so onSaveInstanceState can store it.
         */
        private String mFilePath = null;    // 画像ファイルのパス

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            outState.putString(BUNDLE_KEY_IMAGE_PATH, mFilePath);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof IDocumentCallback) {
                _parent = (IDocumentCallback)activity;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_image, container, false);
            mImgDocument = root.findViewById(R.id.img_document);

            // A saved path takes priority over the original arguments, so an image switched in by
            // setImage survives recreation.
            if (savedInstanceState != null) {
                // フラグメント再生成時は自動取得されないので再配置
                setImage(savedInstanceState.getString(BUNDLE_KEY_IMAGE_PATH));
            }else {
                setImage(getArguments().getString(BUNDLE_KEY_IMAGE_PATH));
            }
            return root;
        }

        @Override
        public void onDestroy() {
            destroy();
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            _parent = null;
            super.onDetach();
        }

        /**
         * Releases both the decoded bitmap held in the field and the bitmap behind the view's
         * drawable. The drawable is cast to BitmapDrawable, and an already recycled bitmap is
         * skipped so it is not recycled twice.
         */
        private void destroy() {
            if (mBmpDocument != null) {
                mBmpDocument.recycle();
                mBmpDocument = null;
            }
            if (mImgDocument.getDrawable() != null) {
                Bitmap img = ((BitmapDrawable)mImgDocument.getDrawable()).getBitmap();
                if (img != null && !img.isRecycled()) {
                    mImgDocument.setImageDrawable(null);
                    img.recycle();
                }
            }
        }

        /**
         * Order: store the path for state saving, notify the activity, recycle the previous
         * bitmap, decode the new file, then show it rotated by the angle FileUtils.getExifDegree
         * returns for that file.
         */
        public void setImage(String _imgPath) {
            mFilePath = _imgPath;
            _parent.onImageMode();
            if (mBmpDocument != null) {
                mBmpDocument.recycle();
            }
            mBmpDocument = GalleryView.createBmp(_imgPath);
            mImgDocument.setImageBitmap(mBmpDocument, FileUtils.getExifDegree(_imgPath));
        }
    }

    /**
     * PDF用Fragment
     */
    public static class PdfFragment extends PdfPagerFragment {
        /**
         * These keys hold the file path and the current page for state saving.
         */
        private static final String BUNDLE_KEY_PDF_PATH = "pdf_path";
        private static final String BUNDLE_KEY_PAGE_INDEX = "page_index";
        /**
         * Durations passed to zoomTo and scrollByRatio for the voice-driven moves.
         */
        private static final long ZOOM_DURATION = 200;
        private static final long SCROLL_DURATION = 200;
        //region Variables
        IDocumentCallback _parent = null;

        private String _filePath = null;

        //endregion

        //region State Save/Restore

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            outState.putString(BUNDLE_KEY_PDF_PATH, _filePath);
            // The page index is saved so recreation reopens the same page rather than page 0.
            outState.putInt(BUNDLE_KEY_PAGE_INDEX, getCurrentPageIndex());
            super.onSaveInstanceState(outState);
        }

        //endregion

        //region Lifecycle

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof IDocumentCallback) {
                _parent = (IDocumentCallback)activity;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = super.onCreateView(inflater, container, savedInstanceState);
            // Restored state wins over arguments, passing the saved page as the initial page.
            if (savedInstanceState != null) {
                // フラグメント再生成時は自動取得されないので再配置
                setPdf(savedInstanceState.getString(BUNDLE_KEY_PDF_PATH), savedInstanceState.getInt(BUNDLE_KEY_PAGE_INDEX));
            }else {
                setPdf(getArguments().getString(BUNDLE_KEY_PDF_PATH));
            }

            // Taps on the pager are forwarded to the activity through the interface.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _parent.onPdfFragmentClicked(v);
                }
            });

            return root;
        }

        //endregion

        //region Public Methods

        public void setPdf(String _pdfPath) {
            // A new document opens on the first page.
            setPdf(_pdfPath, 0);
        }

        public void setPdf(String _pdfPath, int initialPageIndex) {
            // If PdfDocument reports unavailable, nothing changes, not even _filePath.
            if (!PdfDocument.isAvailable()) return;
            _filePath = _pdfPath;
            _parent.onImageMode();
            // The path is stored and the activity notified before opening. If the file fails to
            // open, the exception is only printed and the previously shown document stays.
            try {
                // Opened read-only; the descriptor is given to PdfDocument, which show() displays
                // before the pager scrolls to the requested page.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(_pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
                PdfDocument doc = new PdfDocument(pfd);
                show(doc, false);
                scrollToPageIndex(initialPageIndex);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 前のページに移動
         */
        public void gotoPreviousPage() {
            smoothScrollToPreviousPage();
        }

        /**
         * 次のページに移動
         */
        public void gotoNextPage() {
            smoothScrollToNextPage();
        }

        /**
         * 最初のページに移動
         */
        public void gotoFirstPage() {
            scrollToFirstPage();
        }

        /**
         * 最後のページに移動
         */
        public void gotoLastPage() {
            scrollToLastPage();
        }

        /**
         * 縮小
         */
        public void zoomOut() {
            // Halves the current scale, for example 1.0 to 0.5; zoomIn doubles it, 1.0 to 2.0.
            zoomTo(getScale() * 0.5f, ZOOM_DURATION);
        }

        /**
         * 拡大
         */
        public void zoomIn() {
            zoomTo(getScale() * 2f, ZOOM_DURATION);
        }

        /**
         * 上にスクロール
         */
        public void scrollToUp() {
            // Negative y scrolls up and positive y down; the x sign does the same for left and
            // right.
            scrollByRatio(0f, -1f, SCROLL_DURATION);
        }

        /**
         * 下にスクロール
         */
        public void scrollToDown() {
            scrollByRatio(0f, 1f, SCROLL_DURATION);
        }

        /**
         * 左にスクロール
         */
        public void scrollToLeft() {
            scrollByRatio(-1f, 0f, SCROLL_DURATION);
        }

        /**
         * 右にスクロール
         */
        public void scrollToRight() {
            scrollByRatio(1f, 0f, SCROLL_DURATION);
        }

        //endregion
    }

    /**
     * Web用Fragment
     */
    public static class WebFragment extends Fragment {
        /**
         * Key for the URL in the creation arguments; no state is saved, so recreation reloads this
         * URL.
         */
        private static final String BUNDLE_KEY_WEB_URL = "web_url";

        //region Variables
        IDocumentCallback _parent = null;

        /**
         * Assigned in onCreateView, so loadUrl and the navigation methods need the view to exist
         * first.
         */
        private WebView _webView = null;
        //endregion

        //region Lifecycle

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof IDocumentCallback) {
                _parent = (IDocumentCallback)activity;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_url, container, false);
            _webView = root.findViewById(R.id.webview_room);
            // JavaScript is enabled, and overview mode plus wide viewport fit pages to the screen
            // width, with built-in pinch zoom.
            _webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            _webView.setVerticalScrollbarOverlay(true);
            _webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (_parent != null) {
                        _parent.onWebMode(_webView.canGoBack(), _webView.canGoForward());
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    if (_parent != null) {
                        _parent.onWebMode(_webView.canGoBack(), _webView.canGoForward());
                    }
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    Log.d(TAG, String.format("onReceivedHttpAuthRequest(host: %s, realm: %s", host, realm));
                    ProxyProperties proxy = ((RedHorseApplication)getActivity().getApplication()).getProxyProperties();
                    if (proxy.hasCredential() && (String.format("%s:%d", proxy.host, proxy.port).equals(host) || proxy.host.equals(host))) {
                        handler.proceed(proxy.userName, proxy.password);
                    }
                    else {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }
                }

            });
            // Loads the argument URL each time the view is created.
            loadUrl(getArguments().getString(BUNDLE_KEY_WEB_URL));
            return root;
        }

        @Override
        public void onDetach() {
            _parent = null;
            super.onDetach();
        }

        //endregion

        //region Method

        public void loadUrl(String url) {
            // loadUrl only starts an asynchronous load, so these flags reflect history at call
            // time; onPageStarted sends them again once the page begins.
            _webView.loadUrl(url);
            _parent.onWebMode(_webView.canGoBack(), _webView.canGoForward());
        }

        public void goForward() {
            _webView.goForward();
            _parent.onWebMode(_webView.canGoBack(), _webView.canGoForward());
        }

        public void goBack() {
            _webView.goBack();
            _parent.onWebMode(_webView.canGoBack(), _webView.canGoForward());
        }

        public void reload() {
            _webView.reload();
            _parent.onWebMode(_webView.canGoBack(), _webView.canGoForward());
        }

        //endregion
    }

    //endregion

    //region FHMD Speech Recognizer Events

    private final Callback mFHMDSpeechCallback = new Callback() {
        // Commands act only in PDF mode, where the frame holds a PdfFragment; in any other mode
        // they are dropped.
        @Override
        public void onCommand(Command _command) {
            if (_mode == MODE_PDF) {
                PdfFragment pdf = (PdfFragment)getInner();
                switch (_command) {
                    // Each voice command maps to exactly one PdfFragment navigation, zoom or
                    // scroll method.
                    case VOICE_COMMAND_PREVIOUS: {
                        pdf.gotoPreviousPage();
                        break;
                    }
                    case VOICE_COMMAND_NEXT: {
                        pdf.gotoNextPage();
                        break;
                    }
                    case VOICE_COMMAND_TOP: {
                        pdf.gotoFirstPage();
                        break;
                    }
                    case VOICE_COMMAND_BOTTOM: {
                        pdf.gotoLastPage();
                        break;
                    }
                    case VOICE_COMMAND_ZOOM_OUT: {
                        pdf.zoomOut();
                        break;
                    }
                    case VOICE_COMMAND_ZOOM_IN: {
                        pdf.zoomIn();
                        break;
                    }
                    case VOICE_COMMAND_UP: {
                        pdf.scrollToUp();
                        break;
                    }
                    case VOICE_COMMAND_DOWN: {
                        pdf.scrollToDown();
                        break;
                    }
                    case VOICE_COMMAND_LEFT: {
                        pdf.scrollToLeft();
                        break;
                    }
                    case VOICE_COMMAND_RIGHT: {
                        pdf.scrollToRight();
                        break;
                    }
                }
            }
        }

        @Override
        public void onUnknownCommand(short code) {

        }
    };

    //endregion
}
