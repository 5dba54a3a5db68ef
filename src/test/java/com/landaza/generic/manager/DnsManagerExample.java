package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: a caller of DnsManager, with Robolectric as its host. It asks for each endpoint of the
 * system property "endpoints" (comma separated) and prints what its callback receives. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {
    private int answers;

    @Test
    public void findUrls() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        String[] endpoints = System.getProperty("endpoints", DnsManager.SERVER_URL).split(",");
        for (final String endpoint : endpoints) {
            DnsManager.getInstance().findUrlFromDns(context, endpoint, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(endpoint + ": " + url);
                    answers++;
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(endpoint + ": error " + code + ": " + message);
                    answers++;
                }
            });
        }
        for (int i = 0; i < 1000 && answers < endpoints.length; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
