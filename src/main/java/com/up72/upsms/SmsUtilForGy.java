/*
 * Sends one text message per call by building a query-string URL to an HTTP gateway and reading
 * the first line of its reply. The static block runs loadProperty once to take user name, password
 * and an optional base url from the shared SMS properties file. sendMessage then validates the
 * numbers, appends the credentials, numbers and URL-encoded content, and treats a reply starting
 * with "OK" as success.
 */
package com.up72.upsms;

import com.up72.upsms.tool.SmsPattenUtil;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtilForGy {

    /**
     * 用户名
     */
    private static String username;
    /**
     * 密码
     */
    private static String password;
    /**
     * 短信服务器地址
     */
    private static String url = "http://www.gysoft.cn/smspost_utf8/send.aspx";
    //日志记录
    private static Logger logger = LoggerFactory.getLogger(SmsUtilForGy.class);

    static {
        loadProperty();
    }

    /**
     * 加载配置文件
     */
    public static void loadProperty() {
        Properties properties = SmsPropertyUtil.loadProperty();
        // A missing file leaves username and password null and url at its default; concatenation
        // then sends them as the text "null", e.g. "username=null".
        if (properties == null) {
            logger.error("初始化短信参数失败");
            return;
        }
        username = properties.getProperty(SmsPropertyUtil.username);
        password = properties.getProperty(SmsPropertyUtil.password);
        // Blank values are only logged; sending still proceeds with them.
        if (username == null || username.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.username + "属性为空，请修改");
        }
        if (password == null || password.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.password + "属性为空，请修改");
        }

        String urlProperty = properties.getProperty(SmsPropertyUtil.url);
        if (urlProperty != null && !urlProperty.trim().equals("")) {
            url = urlProperty;
        }
    }

    /**
     * 普通短信发送
     * @param mobiles
     * @param message
     * @return
     */
    public static boolean sendMessage(String mobiles, String message) {
        // Every path that throws, including a failed number check or an empty reply, returns
        // false.
        boolean isSuccess;
        try {
            logger.info("mobiles : " + mobiles + " , message : " + message);
            //校验是否是手机号
            SmsPattenUtil.checkMobile(mobiles);
            // Parameters go in the query string; only content is URL-encoded, so user name,
            // password and numbers must already be URL-safe.
            StringBuffer urlStr = new StringBuffer(SmsUtilForGy.url + "?");
            urlStr.append("username=" + username);
            urlStr.append("&password=" + password);
            urlStr.append("&mobile=" + mobiles);
            urlStr.append("&content=" + (URLEncoder.encode(message, "UTF-8")));
            URL url = new URL(urlStr.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Only the first line of the reply is read, decoded with the platform's default
            // charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String readLine = in.readLine();
            logger.info("接口返回结果：{}", readLine);
            // An empty reply makes readLine return null, so this throws NullPointerException,
            // which the catch turns into false; any other first line counts as success only if it
            // begins with "OK".
            isSuccess = readLine.startsWith("OK");
            logger.info("isSuccess : " + isSuccess);
        } catch (Exception e) {
            logger.error("发送短信出错", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Manual check that sends one sample message and prints the boolean result.
     */
    public static void main(String[] args) throws Exception {
        String buyer = "尊敬的会员你好，你登录会员查询系统的临时密码为：{12345}，有效期30分钟。";
        boolean result = sendMessage("13000000000", buyer);
        System.out.print(result);
    }
}
