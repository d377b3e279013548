/*
 * Wraps Volley with a singleton that owns one request queue with a disk cache, plus two request
 * types that turn the server's JSON envelope into typed objects through Gson. A caller gets the
 * singleton with a Context, builds a GsonRequest (form fields) or a MultipartRequest (form fields
 * plus file bytes), and passes it to addToRequestQueue. Both request types read the static Context
 * and Firebase Analytics fields set by getInstance, so getInstance must run first. They also share
 * one static progress dialog, which the constructor can show and which both the response and error
 * parsers dismiss. Successes go to the caller's listener; failures reach the error listener as a
 * VolleyError whose message comes from the server or a string resource.
 */
package com.welderix.appifix.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.welderix.appifix.R;
import com.welderix.appifix.helpers.ExtensionsKt;
import com.welderix.appifix.helpers.SessionManager;
import com.welderix.appifix.models.ApiResponse;
import com.welderix.appifix.models.DataPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class ApiClient {

    /**
     * Lazily created single instance; once set it is never replaced, even when a different Context
     * is passed later.
     */
    private static ApiClient mInstance;
    /**
     * Analytics handle created with the first Context; both error parsers use it to record every
     * failed request.
     */
    private static FirebaseAnalytics mFb;

    /**
     * Context of the most recent getInstance call; request constructors read it for the log tag,
     * the session user and the progress dialog, so it must be an Activity whenever showProgress is
     * true.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mCtx;
    /**
     * Created at most once by getRequestQueue and reused for every request added through this
     * client.
     */
    private RequestQueue mRequestQueue;
    /**
     * The one progress dialog shared by all requests; showing a new one first dismisses the
     * previous one, so only the latest is tracked.
     */
    private static Dialog dialogTransparent;

    /**
     * Private so that instances come only from getInstance; the queue is created and started here,
     * so requests can be added right away.
     */
    private ApiClient(Context context) {
        mCtx = context;
        mFb = FirebaseAnalytics.getInstance(mCtx);

        mRequestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that two threads calling at once cannot build two queues.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiClient(context);
        } else {
            // On later calls only the stored Context is swapped, so requests built afterwards take
            // their log tag and dialog from this newer Context.
            mCtx = context;
        }

        return mInstance;
    }

    /**
     * Builds the queue on first use: a disk cache backed by HurlStack, which is started right away
     * so that it begins dispatching.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // 10 * 1024 * 1024 gives a 10 MiB limit for cached responses under the app's cache
            // directory.
            Cache cache = new DiskBasedCache(mCtx.getCacheDir(), 10 * 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());

            mRequestQueue = new RequestQueue(cache, network);
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    /**
     * Tags the request so that it can later be cancelled as a group through cancelPendingRequest
     * with the same tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Every request added without a tag shares the literal tag "TAG", so
     * cancelPendingRequest("TAG") cancels all of them at once.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag("TAG");
        getRequestQueue().add(req);
    }

    /**
     * Does nothing when the queue was never created; otherwise cancels only requests whose tag
     * equals the given one.
     */
    public void cancelPendingRequest(String tag){
        if(mRequestQueue != null){
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * The filter accepts every request, so all queued and in-flight requests are cancelled
     * whatever their tag.
     */
    public void cancelAllRequest(){
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Shows a transparent, untitled, non-cancellable dialog with the progress_bar layout; context
     * must be an Activity because of the cast below.
     */
    public static void showProgressDialog(Context context){
        // Dismisses any dialog still showing before the static field is overwritten, so the
        // earlier one is not left on screen with no reference to close it.
        hideProgressDialog();
        dialogTransparent = new Dialog(context);
        dialogTransparent.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTransparent.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = LayoutInflater.from(context).inflate(R.layout.progress_bar,null);
        dialogTransparent.setContentView(view);
        dialogTransparent.setCancelable(false);
        // Skips show when the Activity is finishing, so no dialog is attached to a window that is
        // being torn down.
        if(!((Activity)context).isFinishing())
            dialogTransparent.show();
    }

    /**
     * Safe to call repeatedly or before any dialog exists; it only dismisses a dialog that is
     * currently showing.
     */
    public static void hideProgressDialog(){
        if(dialogTransparent != null && dialogTransparent.isShowing())
            dialogTransparent.dismiss();
    }

    /**
     * Sends form parameters and parses a JSON body shaped like {"success":1,"data":...}, picking
     * one of three decoding modes from the flags set by the chosen constructor.
     */
    public static class GsonRequest<T> extends Request<T> {
        private final Gson gson = new Gson();
        private final Class<T> clazz;
        private final Map<String, String> params;
        private final Response.Listener<T> listener;
        /**
         * When true, the whole data value is decoded into clazz, which then has to be an array or
         * collection type.
         */
        private Boolean asArray = false;
        /**
         * When true, the top-level "data" member is decoded directly instead of going through
         * ApiResponse; this is checked before asArray.
         */
        private Boolean getJsonObj = false;
        /**
         * Simple class name of the current Context, used only as the log tag.
         */
        private String activityName;


        /**
         * Default mode: the first element of the response's data is decoded into clazz. When useId
         * is true and a user is in the session, that user's id is added as the "id" parameter.
         */
        public GsonRequest(String url, Class<T> clazz, int method, Map<String, String> params, Boolean useId,
                           Response.Listener<T> listener, Response.ErrorListener errorListener, Boolean showProgress) {
            super(method, url, errorListener);
            // A null params map gets a fresh LinkedHashMap only when useId is true, because the id
            // has to be put into it; otherwise null is kept and getParams falls back to Volley.
            if (useId && params == null) {
                params = new LinkedHashMap<>();
            }
            this.clazz = clazz;
            this.params = params;
            this.listener = listener;

            activityName = mCtx.getClass().getSimpleName();

            // An initial timeout of 0 is passed to HurlStack, and HttpURLConnection treats 0 as no
            // time limit; retries and backoff use Volley's defaults.
            setRetryPolicy(new DefaultRetryPolicy(0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The id is added only for a logged-in user; with no user the request goes out without
            // it and no error is raised.
            if (useId && SessionManager.session(mCtx).getUser() != null) {
                params.put("id", SessionManager.session(mCtx).getUser().getId());
            }

            // The dialog is shown here, at construction, so the request should be built only when
            // it is about to be enqueued, or the dialog stays up with nothing to dismiss it.
            if (showProgress) {
                showProgressDialog(mCtx);
            }
        }

        /**
         * Same as the first constructor, but with getJsonObj set so that parseNetworkResponse
         * reads the top-level "data" member directly.
         */
        public GsonRequest(Boolean getJsonObj, String url, Class<T> clazz, int method, Map<String, String> params, Boolean useId,
                           Response.Listener<T> listener, Response.ErrorListener errorListener, Boolean showProgress) {
            super(method, url, errorListener);
            if (useId && params == null) {
                params = new LinkedHashMap<>();
            }
            this.clazz = clazz;
            this.params = params;
            this.listener = listener;

            activityName = mCtx.getClass().getSimpleName();

            this.getJsonObj = getJsonObj;

            setRetryPolicy(new DefaultRetryPolicy(0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            if (useId && SessionManager.session(mCtx).getUser() != null) {
                params.put("id", SessionManager.session(mCtx).getUser().getId());
            }

            if (showProgress) {
                showProgressDialog(mCtx);
            }
        }

        /**
         * Same as the first constructor, but with asArray set so that the whole data value is
         * decoded into clazz.
         */
        public GsonRequest(String url, Class<T> clazz, int method, Map<String, String> params, Boolean useId,
                           Response.Listener<T> listener, Response.ErrorListener errorListener, Boolean showProgress, Boolean asArray) {
            super(method, url, errorListener);
            if (useId && params == null) {
                params = new LinkedHashMap<>();
            }
            this.clazz = clazz;
            this.params = params;
            this.listener = listener;

            activityName = mCtx.getClass().getSimpleName();

            this.asArray = asArray;

            setRetryPolicy(new DefaultRetryPolicy(0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            if (useId && SessionManager.session(mCtx).getUser() != null) {
                params.put("id", SessionManager.session(mCtx).getUser().getId());
            }

            if (showProgress) {
                showProgressDialog(mCtx);
            }
        }

        /**
         * Sends only an Accept header asking for JSON; no auth header is added, so authentication
         * has to travel in the parameters.
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Accept", "application/json");

            return headers;
        }

        /**
         * Volley form-encodes this map into the body for methods that carry one; the same map
         * includes the injected "id".
         */
        @Override
        public Map<String, String> getParams()
                throws AuthFailureError {
            return params != null ? params : super.getParams();
        }

        @Override
        protected void deliverResponse(T response) {
            listener.onResponse(response);
        }

        /**
         * Runs on a Volley worker thread; the result goes to deliverResponse on success or to the
         * error listener otherwise.
         */
        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {

            // Dismissed before parsing so that the dialog closes whether parsing ends in success
            // or in error.
            hideProgressDialog();

            try {
                String json = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers));
                JsonObject json_obj = gson.fromJson(json, JsonObject.class);
                T data = null;
                // Only a "success" member equal to 1 counts as success; a missing member or any
                // other value takes the error branch below.
                if (json_obj.has("success") && json_obj.get("success").getAsInt() == 1) {
                    // Mode choice, for example with {"success":1,"data":[{"a":1}]}: default gives
                    // clazz from {"a":1}; asArray gives the whole [{"a":1}] decoded into clazz.
                    if (!asArray && !(getJsonObj)) {
                        final ApiResponse apiResponse = gson.fromJson(json, ApiResponse.class);
                        // In default mode a first element that is not a JSON object leaves data
                        // null, which becomes the "Error parsing response" error further down.
                        if (Objects.requireNonNull(apiResponse.getData()).get(0).isJsonObject()) {
                            data = gson.fromJson(apiResponse.getData().get(0), clazz);
                        }
                    } else if (getJsonObj) {
                        if (clazz == String.class) {
                            // For String results, a reply with "message" but no "data" is treated
                            // as success with the fixed text below instead of failing on the
                            // missing member.
                            if(json_obj.has("message") && !json_obj.has("data")){
                                data = (T) "Mensaje enviado";
                            }else {
                                data = gson.fromJson(json_obj.get("data").getAsString(), clazz);
                            }
                        } else {
                            // The object path is tried first; if "data" is not a JSON object the
                            // getter throws, and the catch parses the data string as JSON text,
                            // such as "{\"a\":1}".
                            try {
                                data = gson.fromJson(json_obj.get("data").getAsJsonObject(), clazz);
                            } catch (Exception e){
                                data = gson.fromJson(json_obj.get("data").getAsString(), clazz);
                            }
                        }
                    } else {
                        // asArray mode: the entire data value, not just its first element, is
                        // handed to Gson.
                        final ApiResponse apiResponse = gson.fromJson(json, ApiResponse.class);
                        data = gson.fromJson(apiResponse.getData(), clazz);
                    }


                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    Log.d(activityName, "Response for: " + getUrl() + "[ " + json + " ] ");

                    // Turns every mode's null result into one error, so the listener never gets a
                    // null value.
                    if (data == null) {
                        return Response.error(new VolleyError("Error parsing response"));
                    }
                    return Response.success(data, cacheEntry);
                } else {
                    // On failure a primitive "data" value, for example {"success":0,"data":"Bad
                    // id"}, becomes the error message "Bad id"; any other shape gets a generic
                    // message.
                    if (json_obj.has("data") && json_obj.get("data").isJsonPrimitive()) {
                        String error = json_obj.get("data").getAsString();
                        return Response.error(new VolleyError(error));
                    } else {
                        return Response.error(new VolleyError("Server error response"));
                    }
                }
            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                // Only a body that cannot be decoded or parsed as JSON lands here; the exception
                // text is logged, and the caller gets a fixed message.
                Log.d(activityName, "Success but Error parsing response " + getUrl() + "[ " + e.getMessage() + " ] ");
                return Response.error(new VolleyError("Success but Error parsing response"));
            }
        }

        /**
         * Runs for transport and HTTP errors and rewrites them into a VolleyError carrying a
         * readable message; the original type is not kept.
         */
        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            hideProgressDialog();

            Log.e(activityName, "Error for " + getUrl() + ": " + volleyError.toString());

            // Sends the URL, and the raw error body when there is one, to analytics under a single
            // event name before the message is chosen.
            Bundle params = new Bundle();
            params.putString("request_url", getUrl());
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                params.putString("response", new String(volleyError.networkResponse.data));
            }
            mFb.logEvent("API_CLIENT_RESPONSE", params);

            // Stays as this default only when the error matches none of the types below.
            String error = "unexpected exception";
            // Order matters: NoConnectionError is a subclass of NetworkError, so it is left out
            // here to reach its own branch. For example, a NoConnectionError skips this,
            // ServerError, AuthFailureError and ParseError, and gets error_no_connection.
            if (volleyError instanceof NetworkError && !(volleyError instanceof NoConnectionError))
                error = mCtx.getString(R.string.error_network);
            else if (volleyError instanceof ServerError)
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        error = new String(volleyError.networkResponse.data);
                        Log.d("Error" + getUrl() + " -> ", error);

                    } catch (Exception e) {
                        error = mCtx.getString(R.string.error_server);
                    }
                } else
                    error = mCtx.getString(R.string.error_server);
            else if (volleyError instanceof AuthFailureError)
                error = mCtx.getString(R.string.error_auth_failure);
            else if (volleyError instanceof ParseError)
                error = mCtx.getString(R.string.error_parse);
            else if (volleyError instanceof NoConnectionError)
                error = mCtx.getString(R.string.error_no_connection);
            else if (volleyError instanceof TimeoutError)
                error = mCtx.getString(R.string.error_time_out);
            // The new VolleyError carries only the chosen message, so the listener sees neither
            // the status code nor the response.
            return super.parseNetworkError(new VolleyError(error));
        }
    }

    /**
     * Builds a multipart/form-data body by hand from text parameters and file bytes, then parses
     * the reply the same way as GsonRequest in its default and asArray modes.
     */
    public static class MultipartRequest<T> extends Request<T> {

        private final String twoHyphens = "--";
        private final String lineEnd = "\r\n";
        /**
         * Fixed for the life of this request from the creation time, so the header and every
         * delimiter in the body use the same boundary.
         */
        private final String boundary = "apiclient-" + System.currentTimeMillis();
        private final Gson gson = new Gson();
        private final Class<T> clazz;
        private final Map<String, String> params;
        private final Response.Listener<T> listener;
        private final Map<String, DataPart> parts;
        private String activityName;
        private Boolean asArray = false;

        /**
         * Reads every file at construction, on the calling thread; each entry's value goes to
         * readBytesFromFile, and its key becomes the form field name. Unlike GsonRequest, the
         * retry policy here uses Volley's default timeout.
         */
        public MultipartRequest(String url, Class<T> clazz, int method, Map<String, String> params, Boolean useId, HashMap<String, String> filePartMap,
                                Response.Listener<T> listener, Response.ErrorListener errorListener, Boolean showProgress) {
            super(method, url, errorListener);
            if (useId && params == null) {
                params = new LinkedHashMap<>();
            }
            this.clazz = clazz;
            this.params = params;
            this.listener = listener;

            Map<String, DataPart> dataPart = new HashMap<>();

            // The entry's key is passed both to DataPart and as the map key; dataParse later
            // writes the map key as the part's name.
            for (Map.Entry<String, String> entry : filePartMap.entrySet()) {
                DataPart fileData = new DataPart(entry.getKey(), ExtensionsKt.readBytesFromFile(entry.getValue()));
                dataPart.put(entry.getKey(), fileData);
            }

            parts = dataPart;

            activityName = mCtx.getClass().getSimpleName();

            // Keeps Volley's default timeout instead of the zero timeout GsonRequest uses.
            setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            if (useId && SessionManager.session(mCtx).getUser() != null) {
                params.put("id", SessionManager.session(mCtx).getUser().getId());
            }

            if (showProgress) {
                showProgressDialog(mCtx);
            }
        }

        /**
         * Same as the first constructor, but with asArray set so that the whole data value is
         * decoded into clazz.
         */
        public MultipartRequest(String url, Class<T> clazz, int method, Map<String, String> params, Boolean useId, HashMap<String, String> filePartMap,
                                Response.Listener<T> listener, Response.ErrorListener errorListener, Boolean showProgress, Boolean asArray) {
            super(method, url, errorListener);
            if (useId && params == null) {
                params = new LinkedHashMap<>();
            }
            this.clazz = clazz;
            this.params = params;
            this.listener = listener;

            Map<String, DataPart> dataPart = new HashMap<>();

            for (Map.Entry<String, String> entry : filePartMap.entrySet()) {
                DataPart fileData = new DataPart(entry.getKey(), ExtensionsKt.readBytesFromFile(entry.getValue()));
                dataPart.put(entry.getKey(), fileData);
            }

            parts = dataPart;

            activityName = mCtx.getClass().getSimpleName();

            this.asArray = asArray;

            setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            if (useId && SessionManager.session(mCtx).getUser() != null) {
                params.put("id", SessionManager.session(mCtx).getUser().getId());
            }

            if (showProgress) {
                showProgressDialog(mCtx);
            }
        }

        /**
         * Sends only an Accept header; the multipart Content-Type comes from getBodyContentType.
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Accept", "application/json");

            return headers;
        }

        /**
         * Must carry the same boundary string that getBody writes between parts, or the server
         * cannot split the body.
         */
        @Override
        public String getBodyContentType() {
            return "multipart/form-data;boundary=" + boundary;
        }

        /**
         * Layout: one part per text parameter, then one per file, then the closing delimiter "--"
         * + boundary + "--\r\n". If an IOException occurs, the trace is printed and null is
         * returned.
         */
        @Override
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            try {
                // populate text payload
                Map<String, String> params = getParams();
                // An empty or null parameter map adds no text parts at all.
                if (params != null && params.size() > 0) {
                    textParse(dos, params, getParamsEncoding());
                }

                // populate data byte payload
                Map<String, DataPart> data = getByteData();
                // Goes through getByteData so that a subclass can supply other file parts.
                if (data != null && data.size() > 0) {
                    dataParse(dos, data);
                }

                // close multipart form data after text and file data
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                return bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Custom method handle data payload.
         *
         * @return Map data part label with data byte
         * @throws AuthFailureError auth error
         */
        protected Map<String, DataPart> getByteData() throws AuthFailureError {
            return parts;
        }

        /**
         * Supplies the text parts that getBody writes; these are not form-encoded as they would be
         * in GsonRequest.
         */
        @Override
        public Map<String, String> getParams()
                throws AuthFailureError {
            return params != null ? params : super.getParams();
        }

        @Override
        protected void deliverResponse(T response) {
            listener.onResponse(response);
        }

        /**
         * Same parsing as GsonRequest without the getJsonObj mode; see that class for the envelope
         * rules.
         */
        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            hideProgressDialog();

            try {
                String json = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers));
                JsonObject json_obj = gson.fromJson(json, JsonObject.class);
                T data = null;
                // Anything other than "success" equal to 1 goes to the error branch below.
                if (json_obj.has("success") && json_obj.get("success").getAsInt() == 1) {
                    // Default mode decodes only the first data element and yields null, and so an
                    // error, when that element is not a JSON object.
                    if (!asArray) {
                        final ApiResponse apiResponse = gson.fromJson(json, ApiResponse.class);
                        if (Objects.requireNonNull(apiResponse.getData()).get(0).isJsonObject()) {
                            data = gson.fromJson(apiResponse.getData().get(0), clazz);
                        }
                    } else {
                        final ApiResponse apiResponse = gson.fromJson(json, ApiResponse.class);
                        data = gson.fromJson(apiResponse.getData(), clazz);
                    }


                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    Log.d(activityName, "Response for: " + getUrl() + "[ " + json + " ] ");

                    if (data == null) {
                        return Response.error(new VolleyError("Error parsing response"));
                    }
                    return Response.success(data, cacheEntry);
                } else {
                    if (json_obj.has("data") && json_obj.get("data").isJsonPrimitive()) {
                        String error = json_obj.get("data").getAsString();
                        return Response.error(new VolleyError(error));
                    } else {
                        return Response.error(new VolleyError("Server error response"));
                    }
                }
            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                Log.d(activityName, "Success but Error parsing response" + getUrl() + "[ " + e.getMessage() + " ] ");
                return Response.error(new VolleyError("Success but Error parsing response"));
            }
        }

        /**
         * Same message mapping and analytics logging as GsonRequest.parseNetworkError.
         */
        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            hideProgressDialog();

            Log.e(activityName, "Error for " + getUrl() + ": " + volleyError.toString());

            Bundle params = new Bundle();
            params.putString("request_url", getUrl());
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                params.putString("response", new String(volleyError.networkResponse.data));
            }
            mFb.logEvent("API_CLIENT_RESPONSE", params);

            // Only errors of none of the listed types keep this message.
            String error = "unexpected exception";
            if (volleyError instanceof NetworkError && !(volleyError instanceof NoConnectionError))
                error = mCtx.getString(R.string.error_network);
            else if (volleyError instanceof ServerError)
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        error = new String(volleyError.networkResponse.data);
                        Log.d("Error" + getUrl() + " -> ", error);

                    } catch (Exception e) {
                        error = mCtx.getString(R.string.error_server);
                    }

                } else
                    error = mCtx.getString(R.string.error_server);
            else if (volleyError instanceof AuthFailureError)
                error = mCtx.getString(R.string.error_auth_failure);
            else if (volleyError instanceof ParseError)
                error = mCtx.getString(R.string.error_parse);
            else if (volleyError instanceof NoConnectionError)
                error = mCtx.getString(R.string.error_no_connection);
            else if (volleyError instanceof TimeoutError)
                error = mCtx.getString(R.string.error_time_out);

            return super.parseNetworkError(new VolleyError(error));
        }

        /**
         * Parse string map into data output stream by key and value.
         *
         * @param dataOutputStream data output stream handle string parsing
         * @param params           string inputs collection
         * @param encoding         encoding name reported when it is not supported
         * @throws IOException IO Exception
         */
        private void textParse(DataOutputStream dataOutputStream, Map<String, String> params, String encoding) throws IOException {
            try {
                // Writes the parameters in the map's own iteration order; a LinkedHashMap keeps
                // insertion order, so the injected "id" comes after the caller's fields.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    buildTextPart(dataOutputStream, entry.getKey(), entry.getValue());
                }
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("Encoding not supported: " + encoding, uee);
            }
        }

        /**
         * Parse data into data output stream.
         *
         * @param dataOutputStream data output stream handle file attachment
         * @param data             loop through data
         * @throws IOException IO Exception
         */
        private void dataParse(DataOutputStream dataOutputStream, Map<String, DataPart> data) throws IOException {
            // Writes one file part per entry; the map key becomes the form name, and the DataPart
            // supplies the file name, type and bytes.
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                buildDataPart(dataOutputStream, entry.getValue(), entry.getKey());
            }
        }

        /**
         * Write string data into header and data output stream.
         *
         * @param dataOutputStream data output stream handle string parsing
         * @param parameterName    name of input
         * @param parameterValue   value of input
         * @throws IOException IO Exception
         */
        private void buildTextPart(DataOutputStream dataOutputStream, String parameterName, String parameterValue) throws IOException {
            // For a field id=7 the part is "--" + boundary, CRLF, the Content-Disposition line, a
            // blank line, then 7 and CRLF.
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // writeBytes keeps only the low byte of each char, so header text such as the
            // parameter name has to be ASCII.
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + parameterName + "\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);
            // Values are always encoded as UTF-8, whatever getParamsEncoding reports.
            dataOutputStream.write(parameterValue.getBytes("utf-8"));
            dataOutputStream.writeBytes(lineEnd);

        }

        /**
         * Write data file into header and data output stream.
         *
         * @param dataOutputStream data output stream handle data parsing
         * @param dataFile         get data file
         * @param inputName        name of data input
         * @throws IOException IO Exception
         */
        private void buildDataPart(DataOutputStream dataOutputStream, DataPart dataFile, String inputName) throws IOException {
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" +
                    inputName + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd);

            // The Content-Type line is written only for a non-blank type, so a part without a type
            // has only the disposition header.
            if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
                dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
            }
            dataOutputStream.writeBytes(lineEnd);

            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(dataFile.getContent());
            // For a ByteArrayInputStream, available() is the count of bytes not yet read, so the
            // first chunk is min(length, 1 MiB).
            int bytesAvailable = fileInputStream.available();

            // Copies in chunks of at most 1 MiB; for 2.5 MiB of content the reads are 1 MiB, 1 MiB
            // and 0.5 MiB, then a read that returns no bytes.
            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // Stops when a read returns no positive count; empty content writes no bytes between
            // the blank line and the trailing CRLF.
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // The CRLF after the content ends the part, so the next delimiter starts on its own
            // line.
            dataOutputStream.writeBytes(lineEnd);
        }
    }
}
