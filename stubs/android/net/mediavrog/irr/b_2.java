// Stand-in for the rating-request library's default user-action listener under its obfuscated
// name: a(Context) is the user asking to give feedback, which opens the feedback URL if there is
// one; rate(Context) opens the rate URL or the app's store page.
package net.mediavrog.irr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class b_2 {

    private final String rateUrl;
    private final String feedbackUrl;

    public b_2(String rateUrl, String feedbackUrl) {
        this.rateUrl = rateUrl;
        this.feedbackUrl = feedbackUrl;
    }

    /** rate: the rate URL, else the app's page in the store */
    void rate(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl != null ? rateUrl
                : "https://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }

    /** feedback */
    public void a(Context context) {
        if (feedbackUrl != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl)));
        }
    }
}
