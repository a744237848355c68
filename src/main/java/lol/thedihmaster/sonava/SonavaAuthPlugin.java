package lol.thedihmaster.sonava;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * SonavaAuth: intercept top-frame navigations to the OAuth-start endpoints
 * (/auth/google, /auth/github, /auth/apple) and launch them in the *system
 * browser* instead of letting them load inside the WebView.
 */
@CapacitorPlugin(name = "SonavaAuth")
public class SonavaAuthPlugin extends Plugin {

    /**
     * Returning null leaves the load to the WebView; returning true cancels it there because the
     * browser has taken it.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        if (!isOAuthStart(url)) {
            return null;
        }

        // Mark the request as coming from the app.
        Uri externalUrl = url.buildUpon()
            .appendQueryParameter("client", "app")
            .build();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, externalUrl);
            // Required when starting an activity from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            // No browser to handle the intent — leave the load to the WebView.
            return null;
        }
    }

    // Only intercept the OAuth *start* paths on our own domain — leave all
    // other navigations untouched. Paths are matched exactly, not as a prefix.
    private boolean isOAuthStart(Uri url) {
        if (url == null || url.getHost() == null) {
            return false;
        }
        String expectedHost = Uri.parse(BuildConfig.SONAVA_SITE).getHost();
        if (!expectedHost.equals(url.getHost())) {
            return false;
        }
        // Matches must be exact, so "/auth/google/" with a trailing slash stays in the WebView.
        String path = url.getPath();
        if (path == null) {
            return false;
        }
        return path.equals("/auth/google")
            || path.equals("/auth/github")
            || path.equals("/auth/apple");
    }
}
