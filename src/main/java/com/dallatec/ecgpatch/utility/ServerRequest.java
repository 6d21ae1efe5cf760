/*
 * Sends form-encoded POST requests to the App.asmx web service for phone verification, sign-in and
 * profile updates, and hands each parsed reply to a callback the caller supplies. Every request
 * method first checks connectivity through LockedByInternetConnection and returns false without
 * sending if there is none. Otherwise it builds a new AsyncHttpClient, adds the fixed appversion
 * and apppackagename fields, posts, and returns true at once. The reply arrives later on the
 * handler: a success body is read as JSON with Ok, Mess and Data into a JR, while an HTTP failure
 * is only logged and reported as (false, null).
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dallatec.ecgpatch.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.MediaType;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
    /**
     * Receives each request's outcome once. jr is null after an HTTP failure, and after a JSON
     * parse failure it is a JR whose fields may be only partly set, so check ok before reading jr.
     */
    public  interface CallbackJRResponse {
        void onHttpResponse(Boolean ok, JR jr);
    }


    private static final String TAG = "ServerRequest";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Returns true, meaning the request must not go out, when NetUtil reports no connection, after
     * showing the FirstConnectToNet string as a long toast; in that case no callback is ever made.
     */
    private static boolean LockedByInternetConnection(Context context) {
        boolean netConnected = com.dallatec.ecgpatch.utility.NetUtil.isNetworkConnected(context);
        if (!netConnected) {
            Toast.makeText(context, R.string.FirstConnectToNet, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static  boolean appVerifyCode(Context context, String phone, String verifyCode, final CallbackJRResponse callback) {
        // The boolean result only says whether the post was queued, not whether the code was
        // accepted; the server's verdict comes through callback.
        if (LockedByInternetConnection(context)) return false;

        final String FUNCAPTION_NAME =  "AppCheckVerifyCode";
        AsyncHttpClient client = new AsyncHttpClient();
        // setTimeout takes milliseconds, so each request waits up to 30 seconds.
        client.setTimeout(30000);
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("vc", verifyCode);
        params.put("appversion", "1.18.21R_145");
        params.put("apppackagename", "com.dallatec.ecgpatch");

        // The path is joined with no separator added, so WEB_SERVICE_URL must already end with a
        // slash for the result to read .../App.asmx/AppCheckVerifyCode.
        String url = Config.WEB_SERVICE_URL + "App.asmx/" + FUNCAPTION_NAME;
        client.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Arrays.toString logs the body as decimal byte values such as [123, 34, ...], not
                // as text.
                if(response != null) Log.d(TAG, FUNCAPTION_NAME + " response " + Arrays.toString(response));

                JR jr = new JR();
                boolean ok = false;
                try {
                     JSONObject jsonObj = new JSONObject(new String(response));

                    // The body must be a JSON object with a boolean Ok, a string Mess and a Data
                    // value of any type; a missing or mistyped key throws JSONException. Ok is
                    // stored before Mess and Data are read, so if either of those fails, jr.Ok
                    // stays true while the ok passed on is reset to false.
                    ok = jsonObj.getBoolean("Ok");
                    jr.Ok = ok;
                    jr.Mess = jsonObj.getString("Mess");
                    jr.Data = jsonObj.get("Data");

                } catch (JSONException e) {
                    ok = false;
                    e.printStackTrace();
                } finally {
                    // Calling back from finally makes the callback run on this path whether
                    // parsing succeeded or threw.
                    if (callback != null) callback.onHttpResponse(ok,jr);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.w(TAG, "*********");
                Log.w(TAG, "appVerifyCode failed! statusCode:" + statusCode);
                if(e != null) e.printStackTrace();
                Log.w(TAG, "*********");
                try {
                    // An error body is parsed only to log it; its contents never change what the
                    // callback receives.
                    if(errorResponse != null && errorResponse.length > 0) {
                        JSONObject jsonObj = new JSONObject(new String(errorResponse));
                        Log.w(TAG, FUNCAPTION_NAME + " response " + Arrays.toString(errorResponse) + " jsonObj.Str():  " + jsonObj.toString());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } finally {
                    // Failures report ok false with a null JR, even when the server sent a JSON
                    // body.
                    if (callback != null) callback.onHttpResponse(false,null);
                }
            }
        });

        return true;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static  boolean appSignInAndGetPID(Context context, String phone, final CallbackJRResponse callback) {
        // Posts only the phone number to AppSignInWithPID; whatever the server puts under Data is
        // passed to the callback untouched as jr.Data.
        if (LockedByInternetConnection(context)) return false;

        final String FUNCAPTION_NAME =  "AppSignInWithPID";
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("appversion", "1.18.21R_145");
        params.put("apppackagename", "com.dallatec.ecgpatch");
        String url = Config.WEB_SERVICE_URL + "App.asmx/" + FUNCAPTION_NAME;
        client.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(response != null) Log.d(TAG, FUNCAPTION_NAME + " response " + Arrays.toString(response));

                JR jr = new JR();
                boolean ok = false;
                try {
                    // A null body is replaced by an empty string, which JSONObject rejects, so a
                    // success with no body reaches the callback as ok false with an empty JR.
                    JSONObject jsonObj = new JSONObject(response == null ? "" : new String(response));

                    ok = jsonObj.getBoolean("Ok");
                    jr.Ok = ok;
                    jr.Mess = jsonObj.getString("Mess");
                    jr.Data = jsonObj.get("Data");

                } catch (JSONException e) {
                    ok = false;
                    e.printStackTrace();
                } finally {
                    if (callback != null) callback.onHttpResponse(ok,jr);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.w(TAG, "*********");
                Log.w(TAG, "appSignIn failed! statusCode:" + statusCode);
                if(e != null) e.printStackTrace();
                Log.w(TAG, "*********");
                try {
                    if(errorResponse != null && errorResponse.length > 0) {
                        JSONObject jsonObj = new JSONObject(new String(errorResponse));
                        Log.w(TAG, FUNCAPTION_NAME + " response " + Arrays.toString(errorResponse) + " jsonObj.Str():  " + jsonObj.toString());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } finally {
                    if (callback != null) callback.onHttpResponse(false,null);
                }
            }
        });

        return true;

    }
    public static  boolean updateProfileInfo(Context context, String phone,
                                                  String name, String birthyear, String gender,
                                                  final CallbackJRResponse callback) {
        // name, birthyear and gender are posted exactly as the given strings; nothing here
        // validates them or converts birthyear to a number.
        if (LockedByInternetConnection(context)) return false;

        final String FUNCAPTION_NAME =  "AppUpdateMoreProfileInfo";
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("name", name);
        params.put("birthyear", birthyear);
        params.put("gender", gender);
        params.put("appversion", "1.18.21R_145");
        params.put("apppackagename", "com.dallatec.ecgpatch");

        String url = Config.WEB_SERVICE_URL + "App.asmx/" + FUNCAPTION_NAME;
        client.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(response != null) Log.d(TAG, FUNCAPTION_NAME + " response " + Arrays.toString(response));

                JR jr = new JR();
                boolean ok = false;
                try {
                    JSONObject jsonObj = new JSONObject(response == null ? "" : new String(response));

                    ok = jsonObj.getBoolean("Ok");
                    jr.Ok = ok;
                    jr.Mess = jsonObj.getString("Mess");
                    jr.Data = jsonObj.get("Data");

                } catch (JSONException e) {
                    ok = false;
                    e.printStackTrace();
                } finally {
                    if (callback != null) callback.onHttpResponse(ok,jr);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.w(TAG, "*********");
                Log.w(TAG, "appSignIn failed! statusCode:" + statusCode);
                if(e != null) e.printStackTrace();
                Log.w(TAG, "*********");
                try {
                    if(errorResponse != null && errorResponse.length > 0) {
                        JSONObject jsonObj = new JSONObject(new String(errorResponse));
                        Log.w(TAG, FUNCAPTION_NAME + " response " + Arrays.toString(errorResponse) + " jsonObj.Str():  " + jsonObj.toString());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } finally {
                    if (callback != null) callback.onHttpResponse(false,null);
                }
            }
        });

        return true;
    }


    public static void checkUserValidity(Context context) {


    }
}
