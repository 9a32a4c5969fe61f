/*
 * Posts form data over HTTP and returns the response body. A lazily created singleton serves every
 * caller and ignores the Context it is given. Each call builds its own DefaultHttpClient, so no
 * connection state carries between requests.
 */
package com.drarilio.adas.net;

import android.content.Context;

import com.drarilio.adas.AdasConstants;
import com.drarilio.adas.AdasUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class RequestManager {

    private static final String TAG = RequestManager.class.getSimpleName();
    private static RequestManager sInstance;

    private RequestManager() {
    }

    /**
     * synchronized, so two first calls on different threads cannot create two instances.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestManager();
        }
        return sInstance;
    }

    /** POST 表单 (UTF-8)，返回码 200 时返回响应内容，否则返回 "" */
    public String getReponseByPostMethod(String url, Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The map's iteration order sets the field order; a null map throws NullPointerException
        // here, outside the try.
        for (Map.Entry<String, String> param : params.entrySet()) {
            pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, AdasConstants.CAHRSET_UTF8));

            HttpClient httpClient = new DefaultHttpClient();
            // 30000 ms to connect and 30000 ms of read inactivity, so a stalled server costs up to
            // 30 s per phase.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse httpResp = httpClient.execute(httpPost);
            AdasUtils.d(TAG, "HttpPost Return code : " + httpResp.getStatusLine().getStatusCode());
            // Any other status, including other 2xx codes, gives the empty string, as does an
            // IOException. Callers cannot tell an empty body from a failure.
            if (httpResp.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(httpResp.getEntity(), AdasConstants.CAHRSET_UTF8);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
