/*
 * Each test starts MainActivity through Robolectric and then plays the page, the system or the
 * user by calling the activity's WebView clients, its JavaScript bridge or its callbacks directly.
 * It checks what the WebView loads, what the activity saves and what the activity starts. The
 * controller field holds the most recently started activity, so `controller.recreate()` can stand
 * in for a rotation. The `@Config` shadow swaps Robolectric's WebView shadow for one that records
 * `stopLoading`, so that `web()` can cast what it extracts. Saved terms are written to the
 * "prefsFile" preferences before `start`, which lets a launch find them.
 */
package ro.daldalio.sfatulmedicului;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app does, each played from its start as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowStoppingWebView.class)
public class MainActivityTest {
    /**
     * The exact URL loaded on a plain launch or on a link that is turned down. Tests compare whole
     * strings, so any change in parameter order or value fails them.
     */
    private static final String MENU =
            "http://portal.example/index.php?module=MobileApp&action=menu&accepted=0&version=0&os=android";

    /** Robolectric's WebView, also recording that loading was stopped. */
    @Implements(WebView.class)
    public static class ShadowStoppingWebView extends ShadowWebView {
        /**
         * False for each new WebView's shadow, since shadows are per view. Only `stopLoading` sets
         * it.
         */
        boolean stopped;

        /**
         * Replaces `WebView.stopLoading` for every WebView while this shadow is configured. It
         * calls no superclass code, so the only effect is the flag.
         */
        @Implementation
        protected void stopLoading() {
            stopped = true;
        }
    }

    /**
     * `start` overwrites it, so `recreate` and `get` always refer to the last activity started,
     * even when one test starts two.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(String link) {
        // A null link gives a bare ACTION_MAIN intent, which counts as a launch. Any other link is
        // delivered as ACTION_VIEW with that URI, and `setup()` drives create, start and resume
        // before the activity is returned.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webviewListing);
    }

    private static ShadowStoppingWebView web(Activity activity) {
        return Shadow.extract(webView(activity));
    }

    /**
     * `commit()` writes synchronously, so the values are saved before the next `start` reads them.
     * Mode 0 is `MODE_PRIVATE`, and the file name and keys match those the denied-terms test reads
     * back.
     */
    private static void saveTerms(String version, String date) {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", 0).edit()
                .putString("accepted_terms_version", version).putString("accepted_terms_date", date).commit();
    }

    /** What a page's script does: calls a method of the HtmlViewer bridge by its name. */
    private static Object page(Activity activity, String name, Object... args) throws Exception {
        // The object the activity registered under "HtmlViewer". If nothing was registered, this
        // is null and the loop below throws.
        Object bridge = web(activity).getJavascriptInterface("HtmlViewer");
        // Only methods marked `@JavascriptInterface` are reachable from a page, so only those are
        // matched. The first match by name wins, overloads are not told apart, and `args` must fit
        // that method's parameters.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static WebResourceRequest request(String url) {
        // A minimal request built from `url`: `getUrl` returns the parsed URI and every other
        // method returns `Boolean.TRUE`. Only `getUrl` and boolean getters may therefore be called
        // on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
    }

    /** A camera app on the device, and the chooser that a page's file input opens. */
    private static ShadowActivity.IntentForResult chooseFile(MainActivity activity, List<Uri[]> received) {
        // A fake camera app is registered for image capture, so that a query for
        // ACTION_IMAGE_CAPTURE finds an app and the chooser can offer a camera entry.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // `received::add` serves as the file-path callback: each answer the activity gives appends
        // one entry, null included. The chooser parameters are null.
        web(activity).getWebChromeClient().onShowFileChooser(webView(activity), received::add, null);
        // Takes and consumes the chooser the activity started, together with its request code.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void pressBack(Activity activity) {
        // A full down/up pair, so back handling that acts on either key action is triggered.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launchLoadsTheMenuWithTheSavedTerms() {
        saveTerms("3", "2026-01-02");
        MainActivity activity = start(null);

        assertEquals(MENU, web(activity).getLastLoadedUrl());
        assertEquals(Map.of("terms", "3", "terms_date", "2026-01-02"), web(activity).getLastAdditionalHttpHeaders());
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The saved version follows "T:" and the saved date follows "TD:" in the tag appended to
        // the user agent.
        assertTrue(settings.getUserAgentString().endsWith(" [Android:1.7#-#T:3#-#TD:2026-01-02]"));
    }

    @Test
    public void deepLinkToThePortalReachesTheAppAndOpensThatPage() {
        String link = "sfm://portal.example/index.php?module=Article&id=7";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves through the app's manifest; the first handler must be MainActivity.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);

        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
        assertEquals("http://portal.example/index.php?module=Article&id=7", web(start(link)).getLastLoadedUrl());
    }

    @Test
    public void onlyLinksToThePortalHostOpenTheirPage() {
        for (String link : new String[]{"https://portal.example/a", "http://portal.example?id=1", "sfm://portal.example#top"}) {
            assertEquals(link.replace("sfm://", "http://"), web(start(link)).getLastLoadedUrl());
        }
        for (String link : new String[]{"sfm://other.example/", "sfm://portal.example.other/", "sfm://portal.example"}) {
            // Another host, a host that only begins with "portal.example", and the bare host with
            // no path, query or fragment each fall back to MENU. The link is the failure message,
            // which names the case that failed.
            assertEquals(link, MENU, web(start(link)).getLastLoadedUrl());
        }
    }

    @Test
    public void acceptedTermsReplaceTheTagAnswerThePageAndGoWithTheNextLaunch() throws Exception {
        saveTerms("3", "2026-01-02");
        MainActivity activity = start(null);
        webView(activity).loadUrl("http://other.example/");
        // While a non-portal URL is loaded, the bridge ignores the call and the saved version
        // stays "3".
        page(activity, "setAcceptTerms", "5", "2026-12-02");
        assertEquals("a foreign page", "3", page(activity, "getAcceptedTermsVersion"));
        webView(activity).loadUrl(MENU);

        page(activity, "setAcceptTerms", "4", "2026-12-01 10:00");

        assertEquals("4", page(activity, "getAcceptedTermsVersion"));
        assertEquals("2026-12-01 10:00", page(activity, "getAcceptedTermsDate"));
        String userAgent = webView(activity).getSettings().getUserAgentString();
        // The user agent carries the new terms, and the next line checks that its tag was replaced
        // rather than appended a second time.
        assertTrue(userAgent.endsWith(" [Android:1.7#-#T:4#-#TD:2026-12-01 10:00]"));
        assertEquals(userAgent.indexOf("[Android:"), userAgent.lastIndexOf("[Android:"));
        PackageInfo app = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals(app.versionCode, page(activity, "getAppVersionCode"));
        assertEquals(app.versionName, page(activity, "getAppVersionName"));
        // A fresh launch reads the terms saved by the bridge and sends them as headers.
        assertEquals(Map.of("terms", "4", "terms_date", "2026-12-01 10:00"),
                web(start(null)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void deniedTermsAreClearedAndTheAppCloses() throws Exception {
        saveTerms("3", "2026-01-02");
        MainActivity activity = start(null);
        webView(activity).loadUrl("http://other.example/");
        // Like acceptance, denial is ignored while the loaded page is not the portal.
        page(activity, "setDeniedTerms");
        assertFalse("a foreign page", activity.isFinishing());
        webView(activity).loadUrl(MENU);

        page(activity, "setDeniedTerms");

        SharedPreferences saved = activity.getSharedPreferences("prefsFile", 0);
        // Denial keeps the keys but stores empty strings; a removed key would return the null
        // default here.
        assertEquals("", saved.getString("accepted_terms_version", null));
        assertEquals("", saved.getString("accepted_terms_date", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageHistoryThenCloses() {
        MainActivity activity = start(null);
        // Two history entries: going back once lands on MENU, and with one entry left the next
        // back press finishes the activity.
        web(activity).pushEntryToHistory(MENU);
        web(activity).pushEntryToHistory("http://portal.example/news");

        pressBack(activity);
        assertEquals(MENU, webView(activity).getUrl());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsThePageUnlessADeepLinkOpenedTheApp() {
        web(start(null)).pushEntryToHistory("http://portal.example/news");
        controller.recreate();
        // A null header map shows that no load with headers followed the recreation; the URL comes
        // back from the earlier page state instead.
        assertNull("loaded anew", web(controller.get()).getLastAdditionalHttpHeaders());
        assertEquals("http://portal.example/news", webView(controller.get()).getUrl());

        // Replaces the controller, so the next `recreate` acts on the deep-linked activity, which
        // loads its link again.
        start("sfm://portal.example/news");
        controller.recreate();
        assertEquals("http://portal.example/news", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void fileInputOffersCameraAndFilesAndSendsThePickedFileBack() {
        MainActivity activity = start(null);
        List<Uri[]> received = new ArrayList<>();

        Intent chooser = chooseFile(activity, received).intent;

        // The chooser wraps a GET_CONTENT picker for openable content of any type and puts the
        // camera capture first among its initial intents.
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertTrue(files.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", files.getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is to be written straight into the external cache directory.
        assertEquals(activity.getExternalCacheDir(), new File(photo.getPath()).getParentFile());

        Uri picked = Uri.parse("content://files/report.pdf");
        // Delivered under the chooser's request code; the picked URI comes back as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));
    }

    @Test
    public void uploadGivesThePhotoOnlyWhenOneWasTakenAndNothingOnCancel() throws Exception {
        MainActivity activity = start(null);
        List<Uri[]> received = new ArrayList<>();

        // The same `request` value is used after each later `chooseFile`, so the test expects the
        // code to be the same every time.
        int request = chooseFile(activity, received).requestCode;
        File photo = new File(Uri.parse(activity.mCameraPhotoPath).getPath());
        // One byte makes the photo non-empty, the condition for it to be sent back.
        Files.write(photo.toPath(), new byte[]{1});
        // A result under another request code delivers nothing.
        activity.onActivityResult(request + 1, Activity.RESULT_OK, null);
        assertTrue(received.isEmpty());
        // OK with no data URI sends back the camera photo's path.
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(photo.getPath(), received.get(0)[0].getPath());

        chooseFile(activity, received);
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent());
        // Its photo file exists but is empty, so null is delivered.
        assertNull("empty photo", received.get(1));

        chooseFile(activity, received);
        // Deleting the new photo file leaves nothing to send.
        new File(Uri.parse(activity.mCameraPhotoPath).getPath()).delete();
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent());
        assertNull("no photo", received.get(2));

        chooseFile(activity, received);
        activity.onActivityResult(request, Activity.RESULT_CANCELED, null);
        assertNull("cancelled", received.get(3));

        chooseFile(activity, received);
        // The callback was held by the activity before recreation; cancelling in the new one adds
        // no entry, so the count stays at four.
        controller.recreate();
        controller.get().onActivityResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled after a rotation", 4, received.size());
    }

    @Test
    public void alertShowsADialogWhoseOkAnswersThePage() {
        MainActivity activity = start(null);
        boolean[] answered = {false};

        assertTrue(web(activity).getWebChromeClient().onJsAlert(webView(activity), MENU, "Saved",
                new JsResult(result -> answered[0] = result.getResult())));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click work queued on the main looper before `answered` is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
    }

    @Test
    public void progressBarHidesWhenThePageIsNearlyLoaded() {
        MainActivity activity = start(null);
        View bar = activity.findViewById(R.id.progressBar);
        WebChromeClient chrome = web(activity).getWebChromeClient();

        // The bar hides at 96 and shows at 95, which places the cut-off between those two values.
        chrome.onProgressChanged(webView(activity), 96);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView(activity), 95);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void telLinksOpenTheDiallerOtherLinksStayInTheWebView() {
        MainActivity activity = start(null);
        WebViewClient client = web(activity).getWebViewClient();

        // A tel: link is handled outside the WebView, with a dial intent that carries the same
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("tel:0212345678")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0212345678"), dial.getData());

        // False lets the WebView load the page itself, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("http://portal.example/news")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsTheErrorScreenWhoseButtonReloads() {
        MainActivity activity = start(null);
        View errorSplash = activity.findViewById(R.id.errorSplash);

        web(activity).getWebViewClient().onReceivedError(webView(activity), request(MENU), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.VISIBLE, errorSplash.getVisibility());
        // The error also stops loading. The splash's second child is what the test then clicks,
        // expecting it to hide the splash and reload exactly once.
        assertTrue(web(activity).stopped);

        ((ViewGroup) errorSplash).getChildAt(1).performClick();
        assertEquals(View.GONE, errorSplash.getVisibility());
        assertEquals(1, web(activity).getReloadInvocations());
    }
}
