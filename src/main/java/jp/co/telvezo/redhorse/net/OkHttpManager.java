/*
 * Sends one JSON object as an HTTP POST through OkHttp without waiting for the answer. Builder
 * collects the URL, headers, body, tag and callback, build() hands them unchecked to a manager
 * with final fields, and postEnqueue turns them into a Request and queues it, so the outcome
 * reaches the caller only through the supplied callback.
 */
package jp.co.telvezo.redhorse.net;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a JSON object to a URL asynchronously. Built with {@link Builder}; the callback runs on an
 * OkHttp thread, not on the UI thread.
 */
public class OkHttpManager {
    private static final String TAG = OkHttpManager.class.getSimpleName();

    /**
     * Declares the body as JSON, and OkHttp encodes the string in the UTF-8 charset named here.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private final String _url;
    private final Map<String, String> _headers;
    private final JSONObject _json;
    private final String _tag;
    private final Callback _callback;

    /**
     * Copies the builder's references; the header map and JSON object are shared, so changes made
     * to them before postEnqueue appear in the request.
     */
    private OkHttpManager(Builder builder) {
        _url = builder._url;
        _headers = builder._headers;
        _json = builder._json;
        _tag = builder._tag;
        _callback = builder._callback;
    }

    /**
     * Sends the JSON object as the POST body, with every header of the map, and queues the call.
     * The request carries the tag.
     */
    public void postEnqueue() {
        Request.Builder request = new Request.Builder()
                .url(_url)
                .post(RequestBody.create(MEDIA_TYPE_JSON, _json.toString()))
                .tag(_tag);
        // header() replaces any earlier value of the same name, so each map key yields one header
        // line.
        for (Map.Entry<String, String> header : _headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }

        Log.d(TAG, String.format("POST %s (%s)", _url, _tag));
        // A new client is created for each call; the callback receives either the response or the
        // failure.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request.build()).enqueue(_callback);
    }

    public static class Builder {
        /**
         * Every setting starts as null and build() checks none of them.
         */
        private String _url = null;
        private Map<String, String> _headers = null;
        private JSONObject _json = null;
        private String _tag = null;
        private Callback _callback = null;

        public static Builder newInstance() {
            return new Builder();
        }

        public Builder setUrl(String url) {
            _url = url;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            _headers = headers;
            return this;
        }

        public Builder setJSONObject(JSONObject json) {
            _json = json;
            return this;
        }

        public Builder setTag(String tag) {
            _tag = tag;
            return this;
        }

        public Builder setCallback(Callback callback) {
            _callback = callback;
            return this;
        }

        public OkHttpManager build() {
            return new OkHttpManager(this);
        }
    }
}
