/*
 * Static helpers for store links. The market checks and the alternate URI are fixed for this
 * build, toAmazonAppPath rewrites a details link, and openMarket launches a view intent that falls
 * back to a web address.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. This build is for Google Play, so neither the Amazon store nor an
 * alternate market is used.
 */
public final class MarketIntentUtil {

    private MarketIntentUtil() {
    }

    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isAlternateMarket() {
        return false;
    }

    /**
     * "details?id=PACKAGE" becomes Amazon's "?p=PACKAGE"; other links have no Amazon form.
     */
    public static String toAmazonAppPath(String subLink) {
        // For "details?id=com.example.app" this gives "?p=com.example.app"; "search?q=x" gives an
        // empty string.
        return subLink.startsWith("details?id=") ? "?p=" + subLink.substring("details?id=".length()) : "";
    }

    public static String getAlternateMarketUri(Context context, String subLink) {
        // Returns null for every link in this build.
        return null;
    }

    /**
     * Views the store URI, or the web address when no store app takes it.
     */
    public static void openMarket(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallbackUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity, such as the application or
        // a service, requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
