/*
 * Sends an SMS through an HTTP GET to a configurable gateway and treats a trimmed response body of
 * "0" as success. The static initializer runs loadProperty once, which copies the username,
 * password and an optional URL override from the properties returned by SmsPropertyUtil into
 * static fields. Every call to sendMessage then shares those fields. sendMessage checks the
 * numbers with SmsPattenUtil, builds the query string, fetches the body through getHtml, and logs
 * the status code with its description from statusMap.
 */
package com.up72.upsms;

import com.up72.upsms.tool.SmsPattenUtil;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtilForXw {

    private static Logger logger = LoggerFactory.getLogger(SmsUtilForXw.class);

    private static String username;

    private static String password;

    /**
     * Default gateway address, replaced only when the properties contain a non-blank url entry.
     */
    private static String url = "http://203.0.113.62:9050/cgi-bin/sendsms";


    private static String charsetName = "utf-8";

    static {
        // Runs once when the class loads, so the credentials are set before the first send.
        loadProperty();
    }

    public static void loadProperty() {
        Properties properties = SmsPropertyUtil.loadProperty();
        if (properties == null) {
            logger.error("初始化短信参数失败");
            // Returning here keeps the current values; on first load that means a null username
            // and password and the default url.
            return;
        }
        username = properties.getProperty(SmsPropertyUtil.username);
        password = properties.getProperty(SmsPropertyUtil.password);
        // Blank credentials are only logged, not rejected, so later sends still go out with them.
        if (username == null || username.trim().equals("")) {
            logger.error("从短信配置文件"+SmsPropertyUtil.propertyFileName+"获取到的"+SmsPropertyUtil.username+"属性为空，请修改");
        }
        if (password == null || password.trim().equals("")) {
            logger.error("从短信配置文件"+SmsPropertyUtil.propertyFileName+"获取到的"+SmsPropertyUtil.password+"属性为空，请修改");
        }
        String urlProperty = properties.getProperty(SmsPropertyUtil.url);
        if (urlProperty != null && !urlProperty.trim().equals("")) {
            url = urlProperty;
        }
    }

    /**
     * Maps gateway status codes to readable descriptions for logging only; a code not listed logs
     * as null.
     */
    private static Map<String, String> statusMap = new HashMap<String, String>() {
        {
            put("0", "正常发送");
            put("-2", "发送参数填定不正确");
            put("-3", "用户载入延迟");
            put("-6", "密码错误");
            put("-7", "用户不存在");
            put("-11", "发送号码数理大于最大发送数量");
            put("-12", "余额不足");
            put("-99", "内部处理错误");
        }
    };

    /**
     * Returns false for any exception, including numbers that fail validation, so callers only see
     * the boolean.
     */
    public static boolean sendMessage(String mobiles, String message) {
        boolean isSuccess = false;
        try {
            logger.info("mobiles : " + mobiles + " , message : " + message);
            SmsPattenUtil.checkMobile(mobiles);
            // Only the text is URL-encoded, as gb2312; the other values are appended exactly as
            // configured or given.
            String httpUrl = url + "?username=" + username + "&password=" + password + "&to=" + mobiles + "&text=" + URLEncoder.encode(message, "gb2312") + "&msgtype=1";
            String resultStatus = getHtml(httpUrl);
            logger.info("发送结果状态码：" + resultStatus + "，结果状态说明：" + statusMap.get(resultStatus));
            // getHtml returns "" when the request fails, so a failed call compares unequal to "0"
            // and yields false.
            isSuccess = "0".equals(resultStatus);
            logger.info("isSuccess : " + isSuccess);
        } catch (Exception e) {
            logger.error("发送短信出错", e);
        }
        return isSuccess;
    }

    /**
     * Joins every response line with "\n" and trims the result; on an error it prints the trace
     * and returns whatever was read so far.
     */
    private static String getHtml(String httpUrl) {
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            URL url = new URL(httpUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/4.0");
            connection.connect();
            InputStream in = connection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            String currentLine;
            while ((currentLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(currentLine).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Sends one fixed message to one fixed number through sendMessage.
     */
    public static void main(String[] args) throws Exception {
        String buyer = "您好,您的验证码是:123456,请不要告诉别人哦【示例公司】";
        sendMessage("10000000000", buyer);
    }

}
