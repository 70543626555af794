/*
 * Sends SMS and queries the remaining message count over HTTP, posting username and password as
 * form parameters to fixed pages under one base URL. The static block loads those values from
 * SmsPropertyUtil at class load, and both public methods read them from the shared static fields.
 * SmsHttpConnectionUtil performs each request.
 */
package com.up72.upsms;

import com.up72.upsms.tool.SmsHttpConnectionUtil;
import com.up72.upsms.tool.SmsPattenUtil;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtilForRdyx {
    /**
     * 用户名
     */
    private static String username;
    /**
     * 密码
     */
    private static String password;
    /**
     * 请求物理路径
     */
    private static String url = "http://203.0.113.20/SMSHttpService/";


    private static Logger logger = LoggerFactory.getLogger(SmsUtilForRdyx.class);

    static {
        // Runs after url has its default, so a configured url replaces it and a missing one keeps
        // it.
        loadProperty();
    }

    /**
     * Blank credentials are only logged, and a null Properties object leaves every field
     * unchanged.
     */
    public static void loadProperty() {
        Properties properties = SmsPropertyUtil.loadProperty();
        if (properties == null) {
            logger.error("初始化短信参数失败");
            return;
        }
        username = properties.getProperty(SmsPropertyUtil.username);
        password = properties.getProperty(SmsPropertyUtil.password);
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
     * 发送短信
     *
     * @param mobiles 手机号码,多个手机号码使用 , 连接,如"13111111111,13222222222"
     * @param message 短信内容
     * @return 返回发送成功或者失败，布尔值类型
     */
    public static boolean sendMessage(String mobiles, String message) {
        boolean isSuccess = false;
        try {
            logger.info("mobiles : " + mobiles + " , message : " + message);
            SmsPattenUtil.checkMobile(mobiles);
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);
            // The content is URL-encoded as UTF-8 before being put into the map passed to send.
            params.put("content", URLEncoder.encode(message, "UTF-8"));
            // Commas are turned into semicolons for the mobile parameter, so "a,b" is sent as
            // "a;b".
            if (mobiles.contains(",")) {
                params.put("mobile", mobiles.replaceAll(",", ";"));
            } else {
                params.put("mobile", mobiles);
            }
            SmsHttpConnectionUtil httpConnectionUtil = SmsHttpConnectionUtil.instants();
            String result = httpConnectionUtil.send("POST", url + "send.aspx", params);
            // Only a reply of exactly "0" counts as success. Any other text gives false, and a
            // null reply throws and also ends in false.
            isSuccess = result.equals("0");
            logger.info("isSuccess : " + isSuccess);
        } catch (Exception e) {
            logger.error("发送短信出错", e);
        }
        return isSuccess;
    }

    /**
     * 查询剩余条数
     *
     * @return 返回短信剩余条数
     */
    public static int queryBalance() {
        // Zero is both the start value and the result when the request or the parse fails, so a
        // failed query looks the same as an empty balance. Any numeric reply, negative ones
        // included, is returned unchanged.
        int leftNumber = 0;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);
            SmsHttpConnectionUtil httpConnectionUtil = SmsHttpConnectionUtil.instants();
            String result = httpConnectionUtil.send("POST", url + "Balance.aspx", params);
            leftNumber = Integer.parseInt(result);
        } catch (Exception e) {
            logger.error("查询短信余量出错", e);
        }
        logger.info("短信余量 : " + leftNumber);
        return leftNumber;
    }

    public static void main(String[] args) throws Exception {
       // Prints the remaining count from the loaded account.
       int result = queryBalance();
        System.out.println(result);
    }
}
