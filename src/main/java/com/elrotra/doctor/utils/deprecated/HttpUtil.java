/*
 * Runs one HTTP POST per task on Android's AsyncTask and hands the outcome to a CallBack on the UI
 * thread. The request body is the instance's parameter map, sent as a UTF-8 form. The constructors
 * store the request and add device and user fields to the map. onPreExecute may show a cancelable
 * progress dialog. doInBackground checks connectivity, optionally waits, then fetches JSON, text
 * or a bitmap depending on its argument. onPostExecute turns a JSON "resultCode" into retCode, and
 * optResultWithYJK decides the toasts and callbacks; setters read by these steps must be called
 * before execute.
 */
package com.elrotra.doctor.utils.deprecated;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elrotra.doctor.business.UserInfoBusiness;
import com.elrotra.doctor.utils.LogUtils;
import com.elrotra.doctor.utils.MobileUtils;
import com.elrotra.doctor.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

@Deprecated
public class HttpUtil extends AsyncTask {
    /**
     * Target address; an "https" prefix selects the client from NetTool, and any other value
     * selects a plain client with timeouts.
     */
    private String url;
    /**
     * Request parameters; the constructor writes into this map, so a non-null map must be mutable.
     */
    private Map<String, String> map;
    public static final String CHANNEL = "1";
    private ProgressDialog progressDlg;
    /**
     * Connect and read timeout in milliseconds, applied to plain http clients.
     */
    public static final int TIMEOUT = 15000;
    public static final String RESULTCODE = "resultCode";
    public static final String RESPONSE = "response";
    /**
     * Becomes true once a response body has been read in full; getJson skips the request while it
     * is true, so a second getJson call on the same instance returns null.
     */
    private boolean isok;
    private boolean isTips;
    private boolean isLogout;
    private String tipsMsg;// 下载提示的文字
    private CallBack callback;
    /**
     * Milliseconds doInBackground sleeps before the request; 0 or less means no wait.
     */
    private long delay = 0;
    private boolean isNeedFailureCallback;// 错误是是否要提示到页面上
    private boolean isNeedRelogin = true;// 是否按需要登录处理,true需要

    private Context context;
    /**
     * Set at the start of onPostExecute so that the dismiss which follows is not taken for a user
     * cancel by the dismiss listener.
     */
    private boolean isRequestFinish;// 是否请求已完成
    /**
     * Set by the dismiss listener or by setBreak; when true and the dialog is still showing,
     * onPostExecute returns without any toast or callback.
     */
    private boolean isBreak;
    private String cmd;
    private boolean isNotYjk;
    /**
     * 返回码
     * 0是网络异常
     * -1是没有可用网络
     * 1请求成功,回调json对象
     * 2需要登录
     * 3请求失败
     */
    private int retCode = -1000;
    private boolean isBreakAble = true;//是否可以按back键终止请求,默认为true
    /**
     * Read only in onPreExecute, so changing it after execute has no effect.
     */
    private boolean mIsShowDialog = true;



    public boolean ismIsShowDialog() {
        return mIsShowDialog;
    }

    /**
     * 如果mIsShowDialog为false,则不显示进度框
     *
     */
    public void setmIsShowDialog(boolean mIsShowDialog) {
        this.mIsShowDialog = mIsShowDialog;
    }

    public void setLogout(boolean isLogout) {
        this.isLogout = isLogout;
    }

    /**
     * Same as the five-argument constructor, plus a delay in milliseconds before the request.
     */
    public HttpUtil(Context context, Map<String, String> map, String url, boolean isTips, Object callback, long delay) {
        this(context, map, url, isTips, callback);
        this.delay = delay;
    }

    /**
     * Same as the five-argument constructor, with a custom progress dialog message.
     */
    public HttpUtil(Context context, Map<String, String> map, String url, boolean isTips, Object callback, String tipsMsg) {
        this(context, map, url, isTips, callback);
        this.tipsMsg = tipsMsg;
    }

    /**
     * callback must be null or implement CallBack, otherwise the cast throws ClassCastException.
     * With a non-null map, each of imsi, imei, channel, verCode and phoneNumber is filled only
     * when the caller has not already put that key, so values from the caller win.
     */
    public HttpUtil(Context context, Map<String, String> map, String url, boolean isTips, Object callback) {
        this.context = context;
        this.map = map;
        this.url = url;
        this.isTips = isTips;
        this.callback = (CallBack) callback;

        if (map != null) {
            if (!map.containsKey("imsi"))
                map.put("imsi", MobileUtils.getIMSI(context));
            if (!map.containsKey("imei"))
                map.put("imei", MobileUtils.getIMEI(context));
            if (!map.containsKey("channel"))
                map.put("channel", CHANNEL);
            if (!map.containsKey("verCode"))
                map.put("verCode", String.valueOf(MobileUtils.getVersionCode(context)));
            if(!map.containsKey("phoneNumber"))// 每个请求都加上用户名
            {
                // phoneNumber is added only when a doctor id is available; a null or empty id
                // leaves the key absent.
                String phoneNo = UserInfoBusiness.getDoctorId();
                if(!TextUtils.isEmpty(phoneNo))
                    map.put("phoneNumber", phoneNo);
            }
        }
    }

    /**
     * With isNeedFailureCallback true, network errors and failed result codes reach the callback,
     * and the server message toast is not shown.
     */
    public HttpUtil(Context context, Map<String, String> map, String url, boolean isTips, Object callback, boolean isNeedFailureCallback) {
        this(context, map, url, isTips, callback);
        this.isNeedFailureCallback = isNeedFailureCallback;
    }

    public HttpUtil(Context context, Map<String, String> map, String url, boolean isTips, Object callback, boolean isNeedFailureCallback, long delay) {
        this(context, map, url, isTips, callback);
        this.isNeedFailureCallback = isNeedFailureCallback;
        this.delay = delay;
    }

    /**
     * With isNeedRelogin false, result code "0002" is treated as success.
     */
    public HttpUtil(Context context, Map<String, String> map, String url, boolean isTips, Object callback, boolean isNeedFailureCallback, boolean isNeedRelogin) {
        this(context, map, url, isTips, callback);
        this.isNeedFailureCallback = isNeedFailureCallback;
        this.isNeedRelogin = isNeedRelogin;
    }

    /**
     * Sends the POST and parses the whole body as one JSONObject. It returns null on any network
     * or parse failure, on an empty body, or when isok is already true. Lines are joined without
     * separators, since readLine drops line breaks.
     */
    public JSONObject getJson() {
        LogUtils.i("url: %s", url);
        BufferedReader in = null;
        StringBuffer buffer = null;
        JSONObject json = null;
        // The loop runs at most once because of i < 1, and is skipped entirely when an earlier
        // call set isok.
        for (int i = 0; !isok && i < 1; i++) {
            try {
                StringBuilder builder = new StringBuilder(url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // The query string built here only goes to the log; the request posts to the bare
                // url with the same pairs as its form body. Example: {a=1, b=2} logs
                // "url?a=1&b=2", in the map's iteration order.
                if (map != null && map.size() > 0) {
                    builder.append("?");
                    for (Iterator<Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
                        Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        nameValuePairs.add(new BasicNameValuePair(key, value));

                        builder.append(key);
                        builder.append("=");
                        builder.append(value);
                        builder.append("&");
                    }
                    // Drops the trailing "&" added after the last pair.
                    builder.deleteCharAt(builder.length() - 1);
                }
                LogUtils.i(builder);
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpClient client = null;
                if (url.startsWith("https"))
                    client = NetTool.getNewHttpClient();
                else {
                    HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
                    client = new DefaultHttpClient(httpParams);
                }
                HttpPost request = new HttpPost(url);
                HttpParams params = client.getParams();
                // The proxy parameter is cleared and set to ConnRouteParams.NO_HOST, which makes
                // the client connect directly instead of through a default proxy.
                if (params.getParameter(ConnRouteParams.DEFAULT_PROXY) != null)// 关掉代理wap,切换到net
                    params.removeParameter(ConnRouteParams.DEFAULT_PROXY);
                params.setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                request.setEntity(entity);
                HttpResponse httpResponse = client.execute(request);
                HttpEntity httpEntity = httpResponse.getEntity();
                in = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
                buffer = new StringBuffer();
                String line = "";
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                // Closed and nulled here so the finally block does not close it a second time;
                // isok is set only after the body was read without error.
                in.close();
                in = null;
                isok = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // An empty body counts as a failure and leaves json null.
        if (isok && buffer != null && !"".equals(buffer.toString())) {
            String result = buffer.toString();
            LogUtils.i("resutl:%s", result);
            try {
                json = new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Posts the map as a UTF-8 form body and returns the response body stream unread; the caller
     * must close it. Exceptions from execute propagate, unlike in getJson, and a null map posts an
     * empty form.
     */
    public InputStream getInputStream() throws IllegalStateException, IOException {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
        HttpClient client = null;
        if (url.startsWith("https"))
            client = NetTool.getNewHttpClient();
        else {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            client = new DefaultHttpClient(httpParams);
        }
        HttpPost request = new HttpPost(url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (map != null) {
            for (Iterator<Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
                Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                nameValuePairs.add(new BasicNameValuePair(key, value));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
        request.setEntity(entity);
        HttpResponse httpResponse = client.execute(request);
        HttpEntity httpEntity = httpResponse.getEntity();
        return httpEntity.getContent();
    }

    /**
     * Reads the whole body from getInputStream and decodes it with the platform default charset
     * through ByteArrayOutputStream.toString. Any exception gives null; a null stream gives an
     * empty string.
     */
    public String getText() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream stream = null;
        try {
            stream = getInputStream();
            if (stream != null) {
                byte[] buffer = new byte[1024];
                int len;
                // The loop ends on -1 at end of stream; a read of 0 bytes would also end it.
                while ((len = stream.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
            } else {
                LogUtils.i("getinputstream为空");
            }
        } catch (IllegalStateException e) {
            LogUtils.i("网络异常1");
            return null;
        } catch (Exception e) {
            LogUtils.i("网络异常2");
            return null;
        } finally {
            try {
                baos.close();
                if (stream != null)
                    stream.close();
            } catch (Exception e2) {
            }
        }
        return baos.toString();
    }

    /**
     * Decodes the response body as an image; the result is null when the request fails or when
     * BitmapFactory cannot decode the data.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = getInputStream();
            if (stream != null)
                bitmap = BitmapFactory.decodeStream(stream);
            else
                LogUtils.i("网络异常,getInputStream为空");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e2) {
            }
        }
        return bitmap;
    }

    /**
     * 检查可用网络
     */
    public static boolean hasConnectedNetwork(Context context) {
        // With no active network, info is null and the result is false; otherwise the result is
        // that network's isAvailable flag.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }

    /**
     * Runs off the UI thread. With no argument the request goes through getJson. A single argument
     * "0" gives a Bitmap and "1" gives a String. "2" gives a JSONObject marked isNotYjk, which
     * onPostExecute passes on without checking its result code. Any other argument, or more than
     * one, returns null, which onPostExecute reports as a network error.
     */
    @Override
    protected Object doInBackground(Object... params) {
        // Code -1 is kept through onPostExecute, which turns any other null result into a network
        // error, so a null result with -1 is reported as "no network".
        if (!hasConnectedNetwork(context)) {
            retCode = -1;//没有网络
            return null;
        }
        Object obj = null;
        if (delay > 0) {
            try {
                // An interrupt during the wait is only logged, and the request still runs.
                Thread.sleep(delay);
                LogUtils.i("休息 %s", delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (params.length == 0) {
            cmd = "-1";
            obj = getJson();
        } else if (params.length == 1) {
            cmd = params[0].toString();
            if ("0".equals(cmd)) {
                obj = getBitmap();
            } else if ("2".equals(cmd)) {// 表示不是永健康的接口
                isNotYjk = true;
                obj = getJson();
            } else if ("1".equals(cmd)) {
                obj = getText();
            }
        }
        return obj;
    }

    /**
     * Runs on the UI thread. Bitmap, String and isNotYjk JSON results go straight to the callback.
     * Other JSON is sorted by its "resultCode" into retCode, and a null result becomes code 0
     * unless doInBackground set -1.
     */
    @Override
    protected void onPostExecute(Object result) {
        // Set before dismissing, so the dismiss listener sees the request as finished and does not
        // cancel the task.
        isRequestFinish = true;
        try {
            if (progressDlg != null && progressDlg.isShowing()) {
                progressDlg.dismiss();
                // isBreak is honoured only while the dialog is still showing; without a dialog the
                // result is delivered regardless.
                if (isBreak)
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsonObj = null;
        if (result != null) {
            if (!(result instanceof JSONObject)) {
                optResult(result);
                return;
            } else {
                if (isNotYjk) {
                    optResult(result);
                    return;
                }
                jsonObj = ((JSONObject) result);
                String resultCode = jsonObj.optString(RESULTCODE);
                // A missing code reads as "" and falls through to code 3. Example: "0002" with
                // isNeedRelogin false yields 1, so the callback receives the JSON as a success.
                if ("0000".equals(resultCode)||"0007".equals(resultCode)) {
                    retCode = 1;// 请求成功
                } else if ("0002".equals(resultCode)) {// 需要登录
                    if (isNeedRelogin)
                        retCode = 2;//需要登录
                    else
                        retCode = 1;// 请求成功
                } else
                    retCode = 3;// 请求失败
            }
        } else if (retCode != -1) {
            retCode = 0;//网络错误
        }
        // jsonObj is still null here when the result was null.
        optResultWithYJK(jsonObj);
    }


    /**
     * Codes 0 and -1 toast a fixed network message when isTips is set, and code 3 may toast the
     * server's "msg". All three reach the callback only through toCallBack, that is only when
     * isNeedFailureCallback is true. Code 1 calls the callback whenever one is set.
     */
    private void optResultWithYJK(JSONObject jsonObj) {
        switch (retCode) {
            case 0:
                if (isTips)
                    ToastUtils.toast("网络异常!");
                toCallBack(jsonObj);
                break;
            case -1:
                if (isTips)
                    ToastUtils.toast("没有可用网络!");
                toCallBack(jsonObj);
                break;
            case 1://请求成功
                try {
                    if (callback != null)
                        callback.returnObj(jsonObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3://请求失败
                if (isTips) {
                    // The server message is shown only when isTips is true, "msg" is non-empty and
                    // isNeedFailureCallback is false, since in that last case the callback handles
                    // failures.
                    if (jsonObj != null && jsonObj.optString("msg") != null && jsonObj.optString("msg").length() > 0) {
                        if (!isNeedFailureCallback)
                            ToastUtils.toast(jsonObj.optString("msg"));
                    }
                }
                toCallBack(jsonObj);
                break;
            case 2://需要登录
                // With isLogout set, a login-required response goes to toCallBack instead of
                // showing the login toast; otherwise code 2 makes no callback at all.
                if (isLogout) {
                    toCallBack(jsonObj);
                    return;
                }
                if (isTips || isNeedFailureCallback) {
                    ToastUtils.toast("请先登录!");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Delivers failure results only to callers that opted in with isNeedFailureCallback; an
     * exception thrown by the callback is caught and printed.
     */
    private void toCallBack(JSONObject jsonObj) {
        try {
            if (isNeedFailureCallback && callback != null)
                callback.returnObj(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a raw result (Bitmap, String or unchecked JSON) to the callback, and logs when the
     * callback throws.
     */
    private void optResult(Object result) {
        try {
            if (callback != null)
                callback.returnObj(result);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("callback出错了!");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog appears only when both mIsShowDialog and isTips are true, and is created at
        // most once per instance.
        if (mIsShowDialog && isTips && progressDlg == null) {
            progressDlg = new ProgressDialog(context);
            if (tipsMsg != null) {
                progressDlg.setMessage(tipsMsg);
            } else {
                progressDlg.setMessage("正在请求数据，请稍等...");
            }
            progressDlg.setCancelable(isBreakAble);// back 可以取消
            progressDlg.setCanceledOnTouchOutside(false);
            // With isBreakAble, dismissing the dialog before the request finishes, for example
            // with back, marks the task broken and cancels it with interruption. AsyncTask then
            // skips onPostExecute, so no callback is made.
            if (isBreakAble)
                progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!isRequestFinish) {
                            isBreak = true;
                            try {
                                cancel(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            progressDlg.show();
        }
    }

    public void setBreak(boolean isBreak) {
        this.isBreak = isBreak;
    }

    /**
     * Read in onPreExecute, so it must be set before execute.
     */
    public void setBreakAble(boolean isBreakAble) {
        this.isBreakAble = isBreakAble;
    }

    /**
     * Receives the result on the UI thread. Depending on the command, this is a JSONObject (null
     * after a failure), a String or a Bitmap.
     */
    public static interface CallBack {
        public void returnObj(Object object);
    }

}
