/*
 * Tests DnsManager's endpoint lookups under Robolectric. Built-in defaults answer synchronously,
 * while other endpoints answer only after a DNS refresh whose callback runs on the main looper.
 * Each test first resets the singleton and its static cache by reflection. Every callback answer
 * goes into one list, either a URL or an error's code and message. Tests change the shadowed
 * connectivity state to drive the no-network error and the choice of DNS servers.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs against the DNS stand-in of stubs/dnsmasq.conf, which the dns.server setting points at. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds each answer as a string; an error becomes "code message", e.g. "-2 ..." for a missing
     * endpoint.
     */
    private final List<String> answers = new ArrayList<>();
    private final GetUrlCallback callback = new GetUrlCallback() {
        @Override
        public void onUrlFound(String url) {
            answers.add(url);
        }

        @Override
        public void onError(String message, int code) {
            answers.add(code + " " + message);
        }
    };

    @Before
    public void freshInstance() throws Exception {
        // Clearing the singleton and the cache stops one test's DNS results from answering another
        // test's lookups; getDeclaredField throws if these field names no longer exist in
        // DnsManager.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    /** Asks for the endpoint and waits until the refresh from DNS has answered. */
    private String find(String endpoint) throws InterruptedException {
        answers.clear();
        DnsManager.getInstance().findUrlFromDns(context, endpoint, callback);
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each time
        // so that posted callbacks run; null means that no answer came in time.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.isEmpty() ? null : answers.get(0);
    }

    private String missing(String endpoint) {
        // The expected error: code -2, with the missing-URL string formatted from the endpoint and
        // the domain config.dns.example.
        return "-2 " + context.getString(R.string.dns_missing_url, endpoint, "config.dns.example");
    }

    @Test
    public void answersAtOnceWithTheBuiltInDefaults() {
        String[][] defaults = {
                {DnsManager.SERVER_API_URL, "https://www.portal.example/gestion/api/v1"},
                {DnsManager.SERVER_URL, "https://www.portal.example/"},
                {DnsManager.SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1"},
                {DnsManager.ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1"},
                {DnsManager.FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1"},
                {DnsManager.MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php"},
                {DnsManager.MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200"},
        };
        for (String[] entry : defaults) {
            answers.clear();
            // There is no waiting or looper idling here, so asserting right after the call checks
            // that each default is answered synchronously and exactly once.
            DnsManager.getInstance().findUrlFromDns(context, entry[0], callback);
            assertEquals(Arrays.asList(entry[1]), answers);
        }
    }

    @Test
    public void findsUrlsInDns() throws Exception {
        // The first find waits for the refresh; the later calls are asserted at once, so they must
        // answer from what that refresh stored.
        assertEquals("https://status.dns.example/", find("statusUrl"));
        answers.clear();
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_API_URL, callback);
        assertEquals(Arrays.asList("https://api.dns.example/v2"), answers);
        // DNS has no serverUrl: its built-in default stays after the refresh.
        answers.clear();
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        assertEquals(Arrays.asList("https://www.portal.example/"), answers);
    }

    @Test
    public void reportsAMissingEndpoint() throws Exception {
        assertEquals(missing("unknownUrl"), find("unknownUrl"));
        assertEquals(missing("helpUrl"), find("helpUrl"));
        // Once a refresh has filled the cache from DNS, a key with no value is still missing.
        find("statusUrl");
        assertEquals(missing("helpUrl"), find("helpUrl"));
        // Without active network info, the expected answer becomes code -1 with the no-internet
        // message.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("-1 " + context.getString(R.string.networking_noInternet_message), find("unknownUrl"));
    }

    @Test
    public void asksTheDnsServersOfTheActiveNetwork() throws Exception {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        // Nothing serves DNS on port 53 of this address, so the endpoint that only DNS has is missing.
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        assertEquals(missing("statusUrl"), find("statusUrl"));
    }
}
