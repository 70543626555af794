/*
 * Loads sms.properties from the classpath root and holds the key names that callers pass to
 * getProperty. Each call to loadProperty returns a new Properties object. It returns null when the
 * file is absent or unreadable, logging the reason, and it closes the stream in every case.
 */
package com.up72.upsms.tool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsPropertyUtil {

    private static Logger logger = LoggerFactory.getLogger(SmsPropertyUtil.class);

    //配置文件中的属性名
    public static String userId = "userId";
    public static String username = "username";
    public static String password = "password";
    public static String url = "url";
    public static String appKey = "appKey";
    public static String secret = "secret";
    public static String type = "type";
    public static String signName = "signName";
    public static String accountSid = "accountSid";
    public static String authToken = "authToken";
    public static String appId = "appId";
    public static String templateId = "templateId";
    public static String address = "address";
    public static String port = "port";
    public static String account = "account";
    public static String pswd = "pswd";


    /**
     * Also used by SmsUtilForXw in its error messages about blank properties.
     */
    public static String propertyFileName = "sms.properties";

    public static Properties loadProperty() {
        InputStream inputStream = null;
        try {
            logger.info("加载配置文件 : " + propertyFileName);
            // The leading "/" makes the lookup start at the classpath root instead of this class's
            // package.
            inputStream = SmsPropertyUtil.class.getResourceAsStream("/" + propertyFileName);
            if (inputStream == null) {
                logger.error("配置文件不存在："+propertyFileName);
                return null;
            }
            Properties properties = new Properties();
            // Properties.load with a stream reads ISO-8859-1, so other characters in values must
            // be written as Unicode escapes.
            properties.load(inputStream);
            return properties;
        } catch(Exception e) {
            logger.error("加载配置文件出错", e);
            // Callers must handle null; SmsUtilForXw logs it and keeps its current settings.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
