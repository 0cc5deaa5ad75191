/*
 * Sends an HTTP POST whose body is a UTF-8 URL-encoded form built from alternating key/value
 * arguments, and returns the response body as a string. Each call creates its own client and shuts
 * down its connection manager afterwards, so nothing is shared between calls.
 */
package com.calreto.tools;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class HttpUtils {

    public static final String ENC_UTF8 = "utf-8";

    public static String post(String url, Object... objects) throws Exception {
        // A null or empty URL returns null before any client is created or any request is sent.
        if (TextUtils.isEmpty(url)) return null;
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // objects alternate key, value; a trailing key without value gets ""
        for (int i = 0; i < objects.length; i += 2) {
            if ((i + 1) >= objects.length) {
                list.add(new BasicNameValuePair(objects[i].toString(), ""));
                break;
            }
            list.add(new BasicNameValuePair(objects[i].toString(), objects[i + 1].toString()));
        }
        post.setEntity(new UrlEncodedFormEntity(list, ENC_UTF8));
        // The finally block shuts the client down on success and when execute or reading the body
        // throws; the exception still reaches the caller.
        try {
            HttpResponse response = client.execute(post);
            return EntityUtils.toString(response.getEntity());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

}
