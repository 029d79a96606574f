package ro.daldalio.sfatulmedicului;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity  {
    /**
     * Name of the private preferences file that holds the two accepted-terms keys below; onCreate
     * reads them and changeTermsAcceptance writes them.
     */
    private static final String share_pref = "prefsFile";
    private static final String share_pref_ACCEPTED_TERMS_VERSION = "accepted_terms_version";
    private static final String share_pref_ACCEPTED_TERMS_DATE = "accepted_terms_date";

    /**
     * Start page and reference for isSiteUrl, which takes only its host, so deep links and bridge
     * calls are judged against this host.
     */
    private static final String siteUrl = "http://portal.example/index.php?module=MobileApp&action=menu";

    private WebView webviewListing;
    /**
     * Both terms fields start as the stored strings, or "" when nothing was saved, and feed the
     * headers, the user agent and the bridge getters.
     */
    String AcceptedTermsDate;
    String AcceptedTermsVersion;

    /**
     * Shown by onReceivedError on a failed load and hidden again by reload.
     */
    View errorSplash;
    View progressBar;

    /*
    An <input type="file" /> form will not do anything unless there exists a WebChromeClient for your WebView.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Lollipop and later path: onShowFileChooser stores this callback and onActivityResult answers
     * and clears it; mUploadMessage plays the same role for the openFileChooser overloads.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Set to "file:" plus the temp image's absolute path when a camera entry is offered, so
     * Uri.parse gives a file URI whose getPath is checked for an empty or missing photo.
     */
    public String mCameraPhotoPath;
    /**
     * Request code that lets onActivityResult tell chooser results apart from any other activity
     * result.
     */
    private final static int FILECHOOSER_RESULTCODE = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_main);
        // Preferences must be read before commonWebViewSetup, because the user-agent suffix built
        // there embeds AcceptedTermsVersion and AcceptedTermsDate.
        SharedPreferences settings = getSharedPreferences(share_pref, MODE_PRIVATE);

        AcceptedTermsDate = settings.getString(share_pref_ACCEPTED_TERMS_DATE,"");
        AcceptedTermsVersion = settings.getString(share_pref_ACCEPTED_TERMS_VERSION,"");

        errorSplash = findViewById(R.id.errorSplash);
        progressBar = findViewById(R.id.progressBar);

        webviewListing = findViewById(R.id.webviewListing);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webviewListing, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        // Cookies are enabled before any load so the first request and its session already carry
        // and store cookies; sync pushes the settings through the legacy sync manager.
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(webviewListing.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webviewListing, true);
        }
        cookieSyncMngr.sync();

        commonWebViewSetup(webviewListing);
        // Page scripts see this object as window.HtmlViewer; only methods marked
        // @JavascriptInterface are callable from them.
        webviewListing.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");


        webviewListing.setWebViewClient(new AndroidClient());
        webviewListing.setWebChromeClient(new jsChromeClient());

        boolean intentFound=false;
        // Default first load reports accepted=0 and version=0 in the query; the real stored values
        // travel in the headers and the user agent.
        String url=siteUrl+"&accepted=0&version=0&os=android";

        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if ( uri != null ){
                String linkUrl = uri.toString().replace("sfm://","http://");
                if (isSiteUrl(linkUrl)) {
                    intentFound=true;
                    url = linkUrl;
                }
            }
        }

        // A matching deep link takes precedence over restored history; otherwise a recreated
        // activity keeps its back stack instead of reloading the start page.
        if (savedInstanceState != null && !intentFound) {
            Log.d("restore","true");
            webviewListing.restoreState(savedInstanceState);
        } else {
            // Extra headers go only with this first request; later navigations carry the terms
            // through the user agent instead.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("terms", AcceptedTermsVersion);
            extraHeaders.put("terms_date", AcceptedTermsDate);
            webviewListing.loadUrl(url, extraHeaders);
        }
    }

    private static boolean isSiteUrl(String url) {
        String host = Uri.parse(siteUrl).getHost();
        if (host == null) {
            return false;
        }
        for (String prefix : new String[]{"http://" + host, "https://" + host}) {
            // The length test guards charAt, which would otherwise throw for a URL equal to the
            // prefix.
            if (url.length() > prefix.length() && url.startsWith(prefix)
                    && "/?#".indexOf(url.charAt(prefix.length())) >= 0) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void commonWebViewSetup(WebView webView) {
        WebSettings wvSettings = webView.getSettings();
        wvSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        wvSettings.setUseWideViewPort(true);
        // Together with setSupportMultipleWindows, scripts may ask to open windows without a user
        // gesture; the chrome client here does not override onCreateWindow.
        wvSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        wvSettings.setLoadsImagesAutomatically(true);
        wvSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wvSettings.setPluginState(WebSettings.PluginState.ON);
            wvSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        wvSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wvSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wvSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);

        wvSettings.setDomStorageEnabled(true);
        // Database and app-cache paths point into the app's own files and cache directories.
        wvSettings.setDatabasePath(webView.getContext().getFilesDir().getPath());
        wvSettings.setAppCachePath(webView.getContext().getCacheDir().getPath());
        wvSettings.setAppCacheEnabled(true);

        String userAgent = wvSettings.getUserAgentString();

        // The "#-#" marker keeps the suffix from being appended twice; changeWebViewUA relies on
        // the same marker to find and rewrite it. With nothing stored the suffix reads "
        // [Android:1.7#-#T:#-#TD:]".
        if ( ! userAgent.contains("#-#") ){
            userAgent += " [Android:1.7#-#T:"+ AcceptedTermsVersion+ "#-#TD:"+AcceptedTermsDate+"]";
        }

        wvSettings.setUserAgentString(userAgent);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the WebView's navigation history into the bundle; onCreate and
        // onRestoreInstanceState read it back.
        webviewListing.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        webviewListing.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (webviewListing.canGoBack()) {
            webviewListing.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the key here when the page can go back stops the default back handling from
        // also running.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webviewListing.canGoBack()) {
                webviewListing.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any foreign request code goes to the superclass; the version check then picks which
        // pending callback, array or single URI, receives the result.
        if (requestCode != FILECHOOSER_RESULTCODE) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Uri[] results = null;
            // No pending callback means nothing to answer, so the result is dropped.
            if (mFilePathCallback == null) {
                return;
            }
            // A cancelled chooser leaves results null, which the WebView takes as "no file
            // chosen".
            if (resultCode == RESULT_OK) {
                if (intent == null) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();

                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        // No data string after RESULT_OK is treated as the camera having returned;
                        // the photo goes to the file prepared in the chooser code, so its size
                        // tells whether a picture was taken.
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                            // discard the camera file if no photo was taken
                            File tmpFile = new File(Uri.parse(mCameraPhotoPath).getPath());
                            if (!tmpFile.exists() || tmpFile.exists() && tmpFile.length() == 0) {
                                results = null;
                            }
                        }
                    }
                }
            }
            // The callback is answered once and then cleared, together with the camera path, so
            // the next chooser starts fresh and onShowFileChooser does not answer a stale
            // callback.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            mCameraPhotoPath = null;
        } else {
            if (mUploadMessage == null) return;
            Uri result = null;
            // In this older path a missing intent alone selects the camera file, kept only if it
            // exists and is non-empty; a returned intent supplies its data URI only on RESULT_OK.
            if (intent == null) {
                if (mCameraPhotoPath != null) {
                    result = Uri.parse(mCameraPhotoPath);
                    File tmpFile = new File(result.getPath());
                    if (!tmpFile.exists() || tmpFile.exists() && tmpFile.length() == 0) {
                        result = null;
                    }
                }
            } else {
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            mCameraPhotoPath = null;
        }

    }

    /**
     * Hiding the splash first lets a successful reload show the page; another failure shows the
     * splash again through onReceivedError.
     */
    public void reload(View view) {
        errorSplash.setVisibility(View.GONE);

        webviewListing.reload();
    }

    /**
     * Stops the current load before closing the activity; setDeniedTerms calls this after clearing
     * the terms.
     */
    public void stopApplication() {
        webviewListing.stopLoading();
        finish();
    }

    /**
     * With an existing suffix the greedy "#-#T:.*#-#" runs to the last marker, so
     * "[Android:1.7#-#T:2#-#TD:d1]" becomes "[Android:1.7#-#T:5#-#TD:d1]" and then "#-#TD:.*]"
     * turns it into "[Android:1.7#-#T:5#-#TD:d2]". It must run after changeTermsAcceptance so the
     * fields hold the new values.
     */
    public void changeWebViewUA(){
        WebSettings wvSettings = webviewListing.getSettings();
        String userAgent = wvSettings.getUserAgentString();

        if ( ! userAgent.contains("#-#") ){
            userAgent += " [Android:1.7#-#T:"+ AcceptedTermsVersion+
                         "#-#TD:"+AcceptedTermsDate+"]";
        } else {
            userAgent = userAgent.replaceAll("#-#T:.*#-#", "#-#T:"+AcceptedTermsVersion+"#-#");
            userAgent = userAgent.replaceAll("#-#TD:.*]", "#-#TD:"+AcceptedTermsDate+"]");
        }

        wvSettings.setUserAgentString(userAgent);
    }

    /**
     * Updates the fields at once so changeWebViewUA and the bridge getters see the new values
     * right away; apply writes the preferences in the background. Passing two empty strings, as
     * setDeniedTerms does, resets both to the "never accepted" state read in onCreate.
     */
    public void changeTermsAcceptance( String dateTimeUTC, String version) {
        SharedPreferences settings = getSharedPreferences(share_pref, MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(share_pref_ACCEPTED_TERMS_DATE, dateTimeUTC);
        AcceptedTermsDate = dateTimeUTC;

        editor.putString(share_pref_ACCEPTED_TERMS_VERSION, version);
        AcceptedTermsVersion = version;

        editor.apply();
    }

    /**
     * The name is "img_" plus a second-resolution timestamp and an underscore, and createTempFile
     * appends a unique part and ".jpg", so two calls within one second still get different files;
     * a null external cache dir makes createTempFile fall back to the system temp directory.
     */
    public static File createImageFile(Context context ) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File dir = context.getExternalCacheDir();
        return File.createTempFile( imageFileName, ".jpg", dir ) ;
    }

    /**
     * Receives page events that need UI: alerts, load progress and file inputs.
     */
    private class jsChromeClient extends WebChromeClient {
        /**
         * Shows the script's alert text in a dialog that cannot be dismissed by back or outside
         * taps, so the only way out is OK, which confirms the JsResult; returning true tells the
         * WebView the alert is handled here.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        public void onProgressChanged(WebView view, int newProgress) {
            // Progress 96 to 100 hides the bar and 0 to 95 shows it, so the bar disappears
            // slightly before the load fully completes.
            if( newProgress > 95 ) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }

        /**
         * Plain single-URI picker for any type of openable content; the result comes back in
         * onActivityResult under FILECHOOSER_RESULTCODE.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
            mUploadMessage = uploadMsg;
            Intent fileChooserIntent = new Intent();
            fileChooserIntent.setAction( Intent.ACTION_GET_CONTENT );
            fileChooserIntent.setType( "*/*" );
            fileChooserIntent.addCategory( Intent.CATEGORY_OPENABLE );
            Intent chooserIntent = Intent.createChooser( fileChooserIntent, "Select Source" );
            startActivityForResult( chooserIntent, FILECHOOSER_RESULTCODE );
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
            openFileChooser( uploadMsg );
        }

        /**
         * Offers the camera as an extra entry only if an app handles ACTION_IMAGE_CAPTURE and the
         * temp image file could be created; otherwise the chooser lists just the content picker.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture ) {
            mUploadMessage = uploadMsg;

            Intent captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            if (captureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(MainActivity.this);
                    captureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("openFileChooser", "Image file creation failed", ex);
                }
                if (photoFile != null) {
                    // The "file:" prefix lets onActivityResult rebuild a URI with Uri.parse and
                    // check the file through getPath.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    captureIntent = null;
                }
            }

            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType( "*/*" );


            // An empty array still goes into EXTRA_INITIAL_INTENTS when no camera entry is
            // available.
            Intent[] intents ;
            if ( captureIntent != null ){
                intents = new Intent[]{captureIntent};
            } else {
                intents = new Intent[]{};
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Any earlier pending callback is answered with null first, so the WebView is not left
            // waiting on it once it is replaced.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Same camera-plus-picker chooser as the three-argument openFileChooser, but the
            // answer goes to the Uri-array callback; returning true tells the WebView that this
            // activity will deliver the result.
            if (captureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(MainActivity.this);
                    captureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    captureIntent.putExtra("return-data", true);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("onShowFileChooser", "Image file creation failed", ex);
                }
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    captureIntent = null;
                }
            }

            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType( "*/*" );

            Intent[] intents ;
            if ( captureIntent != null ){
                intents = new Intent[]{captureIntent};
            } else {
                intents = new Intent[]{};
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            return true;
        }
    }

    private class AndroidClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // tel: links open the dialer with the number filled in and are not loaded in the
            // WebView; any other URL gets the default handling, which loads it in this WebView.
            String url = String.valueOf(request.getUrl());
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        // For older API levels
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // other URLs get the default handling
            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Any nonzero code stops the load and shows the error splash over the page; a zero
            // code is only logged under a separate tag.
            if ( error.getErrorCode() != 0 ) {
                Log.d("LoadError", "code:" + error.getErrorCode() + " desc:" + error.getDescription() + " url:" + request.getUrl().toString());
                view.stopLoading();
                errorSplash.setVisibility(View.VISIBLE);
            } else if ( ( error.getErrorCode() & ~0xd ) != 0 ) {
                Log.d("LoadError", "code:" + error.getErrorCode() + " desc:" + error.getDescription() + " url:" + request.getUrl().toString());
                view.stopLoading();
                errorSplash.setVisibility(View.VISIBLE);
            } else {
                Log.d("Uncaught LoadError", "code:" + error.getErrorCode() + " desc:" + error.getDescription() + " url:" + request.getUrl().toString());
            }
            super.onReceivedError(view, request, error);
        }

        // For older API levels
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Same rules as the request-based overload, for WebViews that report errors through
            // this older callback.
            if ( errorCode != 0 ) {
                Log.d("LoadError", "code:" + errorCode + " desc:" + description + " url:" + failingUrl);
                view.stopLoading();
                errorSplash.setVisibility(View.VISIBLE);
            } else if ( (errorCode & ~0xd) != 0 ) {
                Log.d("LoadError", "code:" + errorCode + " desc:" + description + " url:" + failingUrl);
                view.stopLoading();
                errorSplash.setVisibility(View.VISIBLE);
            } else {
                Log.d("Uncaught LoadError", "code:" + errorCode + " desc:" + description + " url:" + failingUrl);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Bridge object registered as HtmlViewer; the setters post their work to the UI thread because
     * bridge calls arrive on a separate WebView thread and the WebView must be read there.
     */
    private class MyJavaScriptInterface {
        private Context mContext;

        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void setAcceptTerms( final String version, final String dateTimeUTC ) {
            if ( mContext instanceof MainActivity ) {
                final Context context = mContext;
                ((MainActivity) mContext).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                // Only a page whose current URL passes isSiteUrl can store terms;
                                // calls from pages on other hosts return without changing
                                // anything.
                                if (!isSiteUrl(String.valueOf(webviewListing.getUrl()))) return;
                                ((MainActivity)context).changeTermsAcceptance(dateTimeUTC,version);
                                ((MainActivity)context).changeWebViewUA();
                            }
                        }
                );
            }
        }

        @JavascriptInterface
        public void setDeniedTerms() {
            if ( mContext instanceof MainActivity ) {
                final Context context = mContext;
                ((MainActivity) mContext).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                // Clears the stored terms, strips them from the user agent and
                                // then closes the activity; the order matters because
                                // stopApplication finishes the activity.
                                if (!isSiteUrl(String.valueOf(webviewListing.getUrl()))) return;
                                ((MainActivity)context).changeTermsAcceptance("","");
                                ((MainActivity)context).changeWebViewUA();
                                ((MainActivity)context).stopApplication();
                            }
                        }
                );
            }
        }

        @JavascriptInterface
        public String getAcceptedTermsVersion() {
            // Reads the in-memory field, which is "" when no terms are stored.
            return AcceptedTermsVersion;
        }


        @JavascriptInterface
        public String getAcceptedTermsDate() {
            return AcceptedTermsDate;
        }
        /**
         * Fixed values returned to scripts; the name "1.7" is also hard-coded in the user-agent
         * suffix, so both places must change together.
         */
        @JavascriptInterface
        public int getAppVersionCode() {
            return 27;
        }
        @JavascriptInterface
        public String getAppVersionName() {
            return "1.7";
        }
    }
}
