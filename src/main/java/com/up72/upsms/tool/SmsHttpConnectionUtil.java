/*
 * Sends one form-encoded HTTP request through HttpURLConnection and returns the response body as a
 * UTF-8 string, turning non-2xx statuses and caught IOExceptions into SmsHttpException. The class
 * has no fields besides its eagerly created shared instance, so callers reach send through
 * instants() and successive calls share no state.
 */
package com.up72.upsms.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class SmsHttpConnectionUtil {

    private static SmsHttpConnectionUtil instance = new SmsHttpConnectionUtil();

    public static SmsHttpConnectionUtil instants() {
        return instance;
    }

    /**
     * 发送http请求，参数以表单方式提交，参数值由调用方自行编码
     * @param method 请求方式，如POST
     * @param url 请求地址
     * @param params 请求参数
     * @return 返回内容
     */
    public String send(String method, String url, Map<String, String> params) {
        // Joins entries as key=value with & in the map's own iteration order and applies no URL
        // encoding, so {a=1, b=x y} becomes a=1&b=x y; a null value is appended as the text null.
        StringBuffer param = new StringBuffer();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (param.length() > 0) {
                param.append("&");
            }
            param.append(entry.getKey()).append("=").append(entry.getValue());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Output must be enabled before getOutputStream is called, otherwise the connection
            // refuses to send a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(param.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new SmsHttpException("请求失败，状态码：" + code + "，地址：" + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                result.write(buf, 0, len);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return result.toString("UTF-8");
        } catch (IOException e) {
            throw new SmsHttpException("请求出错，地址：" + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
