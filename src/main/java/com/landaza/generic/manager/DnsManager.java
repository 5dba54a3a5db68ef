/*
 * Keeps a shared map of configuration urls, seeded with built-in defaults when the singleton is
 * first created and refreshed from the TXT records of one DNS name. findUrlFromDns answers at once
 * from the map when it holds a non-empty value for the key, then always starts a background
 * lookup. The lookup parses each record into a key and value, and its callback runs on the UI
 * thread, where it merges the results into the map. The caller hears about the url at most once,
 * from the map or from the fresh result, and gets an error only when neither had it.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Resolves configuration urls from DNS TXT records, falling back to built-in defaults.
 * The resulting data will be a single data set (map).
 */

public class DnsManager {
    /**
     * Keys used in the default map, in the cache and as the key part of each TXT record; callers
     * pass one of them as the endpoint.
     */
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    private static DnsManager instance;
    /**
     * Shared by all callers and tasks; a refreshed value overwrites the default stored under the
     * same key.
     */
    private static Map<String, String> cache = new HashMap<>();
    /**
     * Extra attempts after the first, so a lookup that keeps finding no records runs at most 11
     * times.
     */
    private static final int retryCount = 10;


    private DnsManager() {
    }

    /**
     * Defaults are loaded only when the instance is first created, so they are in the cache before
     * any call made through it.
     */
    public static DnsManager getInstance() {
        if (DnsManager.instance == null) {
            DnsManager.instance = new DnsManager();
            DnsManager.addDefaultUrlsToCache();
        }
        return DnsManager.instance;
    }

    /**
     * Attempt to find a specific url from DNS TXT DB.
     * @param endpoint The endpoint url you want to find in the DNS list of configuration
     *                 items (serverURL/serverAPIUrl).
     * @param callback Once complete, if the data is found, it will be returned in this callback (on UI thread).
     *                 If offline, it will provide and error.
     */
    public void findUrlFromDns(final Context context, final String endpoint, final GetUrlCallback callback) {
        Boolean cacheHit = false;
        // An empty cached value counts as a miss, so the caller then waits for the DNS result
        // instead.
        if(!TextUtils.isEmpty(DnsManager.cache.get(endpoint))) {
            cacheHit = true;
            //Answer right away with the cached value.
            callback.onUrlFound(DnsManager.cache.get(endpoint));
        }
        // Copied into a final local so the anonymous callback can read it; it stops the refresh
        // from sending a second answer after a cache hit.
        final Boolean finalCacheHit = cacheHit;
        RefreshDnsCallback onRefresh = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> results) {
                // The cache is updated only when the fresh result holds this endpoint with a
                // non-empty value; otherwise the existing entries stay as they are.
                if (results.containsKey(endpoint) && !TextUtils.isEmpty(results.get(endpoint))) {
                    //Update the cache.
                    DnsManager.updateCache(results);
                    //Send this one back to a target.
                    if (!finalCacheHit) {
                        callback.onUrlFound(results.get(endpoint));
                    }
                } else {
                    if (!finalCacheHit) {
                        // Error codes: -2 means the device is connected but the records lack the
                        // endpoint, -1 means there is no connection, checked when the lookup
                        // finishes.
                        if(NetworkUtils.isConnected(context)) {
                            //No data for that endpoint.
                            String message = context.getString(R.string.dns_missing_url, endpoint, "config.dns.example");
                            callback.onError(message, -2);
                        } else {
                            //No internet connection.
                            String message = context.getString(R.string.networking_noInternet_message);
                            callback.onError(message, -1);
                        }
                    }
                }
            }
        };

        // A new task is made for each call, since an AsyncTask runs once; doInBackground runs off
        // the UI thread and onPostExecute runs on it, so the callback and the cache update happen
        // on the UI thread.
        DnsSpotifyAsyncTask dnsSpotifyAsyncTask = new DnsSpotifyAsyncTask(onRefresh);
        dnsSpotifyAsyncTask.execute(new Pair<Context, String>(context, "config.dns.example"));
    }

    /**
     * Builds the fallback map of the seven keys and merges it into the cache.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultUrls = new HashMap<>();
        if(!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            defaultUrls.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            defaultUrls.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/")) {
            defaultUrls.put(SERVER_URL, "https://www.portal.example/");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            defaultUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            defaultUrls.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php")) {
            defaultUrls.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            defaultUrls.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }
        DnsManager.updateCache(defaultUrls);
    }

    /**
     * putAll copies every parsed pair, including those with empty values, over any existing entry
     * for the same key.
     */
    private static void updateCache(Map<String, String> dnsTxtCache) {
        DnsManager.cache.putAll(dnsTxtCache);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context,String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;
        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            super();
            mRefreshDnsCallback = refreshDnsCallback;
        }
        @Override
        protected Map<String, String> doInBackground(Pair<Context,String>... params) {
            Map<String, String> caches = new HashMap<>();

            List<String> txtRecords;
            String query = params[0].second;
            Context context = params[0].first;

            // A null query gives an empty map, which the callback treats as a missing endpoint.
            if(query == null) {
                return caches;
            }

            // A null list comes only from a too-short query; an empty list means every attempt
            // found nothing.
            txtRecords = lookupForTXT(context, query, retryCount);
            if(txtRecords == null) {
                return caches;
            }

            for (String data : txtRecords) {
                //Remove quotes while splitting and get key => value data.
                String[] cacheData = data.replace("\"", "").split("\\|");
                if(cacheData.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + data);
                }
                else if(cacheData.length < 2) {
                    caches.put(cacheData[0], "");
                }
                else {
                    caches.put(cacheData[0], cacheData[1]);
                }
            }

            return caches;
        }
        /**
         * Runs on the UI thread with the map from doInBackground, passing it unchanged to the
         * callback.
         */
        protected void onPostExecute(Map<String, String> responseData) {
            super.onPostExecute(responseData);
            mRefreshDnsCallback.onRefreshFinished(responseData);
        }

        private List<String> lookupForTXT(Context context, String query, int retryLimit) {

                List<String> txtRecords = new ArrayList<>();

                Log.i("DNS", "performLookup for " + query);
                // Queries of three characters or fewer return null at once, with no retry.
                if (query.length() <= 3) {
                    Log.e("DNS", "error: Query must be at least 3 chars or more");
                    return null;
                } else {
                    // A new cache is made for each attempt and cleared afterwards, so a retry does
                    // not reuse an answer stored by an earlier attempt.
                    Cache lookupCache = new Cache();
                    try {
                        Lookup lookup = new Lookup(query, Type.TXT);
                        SimpleResolver resolver = new SimpleResolver();
                        // Queries go over TCP rather than UDP.
                        resolver.setTCP(true);
                        lookup.setCache(lookupCache);
                        lookup.setResolver(resolver);

                        LookupExtKt.prepare(lookup, context);

                        // A null result adds nothing; any exception is logged, and in both cases
                        // the list stays empty so the retry below runs.
                        Record[] recs = lookup.run();

                        if (recs != null) {
                            Log.i("DNS", "Number of records found: " + recs.length);
                            for (Record rec : recs) {
                                Log.i("DNS", rec.rdataToString());
                                txtRecords.add(rec.rdataToString());
                            }
                        }
                    } catch (TextParseException e) {
                        Log.i("DNS", "TextParseException: " + e.toString());
                    } catch (UnknownHostException e) {
                        Log.i("DNS", "Resolver not found: " + e.toString());
                    } catch (Exception e) {
                        Log.i("DNS", "UnknownException: " + e.getMessage());
                    }

                    lookupCache.clearCache();
                }

            // Each retry lowers the limit before recursing: starting at 10, the calls run with 9
            // down to 0, and an empty list from the last one is returned as is.
            if(txtRecords.isEmpty() && retryLimit > 0) {
                return lookupForTXT(context, query, --retryLimit);
            }

            return txtRecords;
        }


    }
}
