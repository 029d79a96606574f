package ro.daldalio.sfatulmedicului;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host that starts MainActivity here, as the launcher does or, with
 * -Dlink=&lt;uri&gt;, as a link opened from another app does; it prints what the WebView was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webviewListing);
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("url: " + shadow.getLastLoadedUrl());
        System.out.println("headers: " + shadow.getLastAdditionalHttpHeaders());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    }
}
