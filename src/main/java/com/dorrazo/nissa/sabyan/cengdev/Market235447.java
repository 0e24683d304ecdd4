package com.dorrazo.nissa.sabyan.cengdev;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market235447 {
    public void runIntent(final Context context){
        Resources res = context.getApplicationContext().getResources();
        final String sublink = res.getString(R.string.Market235447_sublink);
        
        if (ExternalIntents.isAmazonStore()) {
            // Use Amazon intents
            final String packageName = ExternalIntents.extractPackageName(sublink);
            // If no package name can be found, nothing is opened and the user sees a toast.
            if (packageName.length() > 0) {
                ExternalIntents.openWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (ExternalIntents.usesCustomStore()) {
            final String url = ExternalIntents.getCustomStoreUrl(context, sublink);

            // A null or empty custom store URL opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                ExternalIntents.openWithFallback(context, url, url);
            }
        }
        else {
            // Use Google Play intents
            final String gmsDetailsUrl = sublink.startsWith("details?") || sublink.startsWith("developer?") 
                                        ? "http://play.google.com/store/apps/" + sublink
                                        : sublink.startsWith("dev?")
                                        ? "https://play.google.com/store/apps/" + sublink
                                        : "http://play.google.com/store/" + sublink;

            ExternalIntents.openWithFallback(context, "market://" + sublink, gmsDetailsUrl);
        }
    }
}
