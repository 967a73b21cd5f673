/*
 * Fetches search suggestions for typed text and hands them to a callback on the main thread, with
 * all work started from the constructor. It builds the endpoint URL from a property, puts the
 * user's locale into its hl= parameter and adds gl=, and cancels any running call tagged as a
 * suggestion request. It then enqueues a GET on the shared OkHttp client. The reply is read as a
 * JSON array whose second element lists the suggestion strings, which are collected into the
 * results list and posted to the callback. Empty input does nothing, and failures are logged or
 * dropped without calling back.
 */
package nu.draranor.inbrowser.lib.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.SuggestionsCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class fetches search suggestions from the configured suggestion endpoint and passes them
 * to a callback on the main thread.
 */
public class SuggestionsAsyncTask {

    /**
     * Endpoint template after locale substitution; it must contain a %s placeholder for the
     * encoded query.
     */
    private String suggestionUrl;
    /**
     * Cleared before each 200 response is parsed and passed to the callback by reference rather
     * than copied.
     */
    private LinkedList<String> results = new LinkedList<>();
    /**
     * Tag that marks suggestion requests so that a newer task can find and cancel older ones.
     */
    private String suggestionCallTag = "ibsuggestion";

    /**
     * Filters / gets matches.
     *
     * @param urlToFind A URL to find matches for.
     */
    public SuggestionsAsyncTask(final String urlToFind, final SuggestionsCallback<Collection<String>> resultCallback) {
        if (!Strings.isNullOrEmpty(urlToFind)) {
            suggestionUrl = PropertiesHandler.getProperty("ib.suggestions.endpoint");
            String customUserLocale = PreferencesHandler.getInstance().getCustomUserLocale();
            // Locale "de" turns "hl=en" into "hl=de" and appends "&gl=de"; a template without
            // "hl=en" only gets the gl parameter.
            suggestionUrl = suggestionUrl.replace("hl=en", "hl=" + customUserLocale);
            suggestionUrl = suggestionUrl + "&gl=" + customUserLocale;
            try {
                OkHttpClient client = OkHttpHandler.getInstance();

                // These limits are set on the dispatcher of the client returned by
                // OkHttpHandler.getInstance(), so they hold for every call made through that
                // dispatcher, not only suggestions.
                client.dispatcher().setMaxRequests(1);
                client.dispatcher().setMaxRequestsPerHost(1);
                try {
                    // Cancels running suggestion calls so that the answer to the latest text is
                    // the one that arrives; any error while scanning is ignored.
                    List<Call> calls = client.dispatcher().runningCalls();
                    for (Call call : calls) {
                        Object tag = call.request().tag();
                        if (tag.equals(suggestionCallTag)) {
                            call.cancel();
                        }
                    }
                } catch (Exception e) {
                }

                // The text is URL-encoded as UTF-8 before it goes into the template, so "a b"
                // becomes "a+b".
                String searchString = String.format(suggestionUrl, URLEncoder.encode(urlToFind, "UTF-8"));
                URL requestUrl = new URL(searchString);
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.tag(suggestionCallTag);
                requestBuilder.url(requestUrl);
                Request request = requestBuilder.build();
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only HTTP 200 is parsed; any other response is closed without a
                        // callback.
                        if (response != null && response.code() == 200) {
                            results.clear();
                            JSONArray jsonArray = null;
                            String body = response.body().string();
                            try {
                                jsonArray = new JSONArray(body);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The expected shape is like ["que",["query one","query two"]], with
                            // the suggestions at index 1. If index 1 is not an array, the outer
                            // array itself is iterated instead.
                            if (jsonArray != null && !jsonArray.isNull(1)) {
                                JSONArray suggestions = jsonArray;
                                try {
                                    suggestions = jsonArray.getJSONArray(1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                for (int i = 0; i < suggestions.length(); i++) {
                                    String suggestion = null;
                                    try {
                                        suggestion = suggestions.getString(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // An element that cannot be read as a string is added as null.
                                    results.add(suggestion);
                                }
                                // onResponse runs on an OkHttp worker thread, so the callback is
                                // posted to the main looper, where UI code can run.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resultCallback.call(results);
                                    }
                                });
                            }
                        } else if (response != null) {
                            response.close();
                        }
                    }
                };
                // enqueue returns at once, so the constructor finishes before any result arrives.
                client.newCall(request).enqueue(callback);
            } catch (Exception e) {
                Log.e(SuggestionsAsyncTask.class.getName(), "Error getting suggestions", e);
            }
        }
    }
}
