/*
 * Sends template-based SMS through the CCPRestSmsSDK REST client: a template id plus an array of
 * values to fill it, not free text. Account SID, auth token and app id are loaded from
 * SmsPropertyUtil into static fields at class load. Optional templateId, address and port
 * properties replace the built-in defaults. Each send configures a fresh SDK client from those
 * fields and treats statusCode "000000" in the returned map as success.
 */
package com.up72.upsms;

import com.cloopen.rest.sdk.CCPRestSmsSDK;
import com.up72.upsms.tool.SmsPattenUtil;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtilForRly {
    private static String accountSid;
    private static String authToken;
    private static String appId;
    /**
     * Used for every send unless the templateId property replaces it.
     */
    private static String templateId = "1";
    /**
     * 请求物理路径
     */
    private static String address = "app.cloopen.com";
    /**
     * 请求端口
     */
    private static String port = "8883";

    private static Logger logger = LoggerFactory.getLogger(SmsUtilForRly.class);

    static {
        // Runs after the defaults above are assigned, so configured values replace them.
        loadProperty();
    }

    /**
     * Only non-blank templateId, address and port properties replace the defaults. Blank
     * credentials are logged but still used, and a null Properties object changes nothing.
     */
    public static void loadProperty() {
        Properties properties = SmsPropertyUtil.loadProperty();
        if (properties == null) {
            logger.error("初始化短信参数失败");
            return;
        }

        accountSid = properties.getProperty(SmsPropertyUtil.accountSid);
        authToken = properties.getProperty(SmsPropertyUtil.authToken);
        appId = properties.getProperty(SmsPropertyUtil.appId);
        if (accountSid == null || accountSid.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.accountSid + "属性为空，请修改");
        }
        if (authToken == null || authToken.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.authToken + "属性为空，请修改");
        }
        if (appId == null || appId.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.appId + "属性为空，请修改");
        }
        String templateIdProperty = properties.getProperty(SmsPropertyUtil.templateId);
        if (templateIdProperty != null && !templateIdProperty.trim().equals("")) {
            templateId = templateIdProperty;
        }

        String addressProperty = properties.getProperty(SmsPropertyUtil.address);
        if (addressProperty != null && !addressProperty.trim().equals("")) {
            address = addressProperty;
        }
        String portProperty = properties.getProperty(SmsPropertyUtil.port);
        if (portProperty != null && !portProperty.trim().equals("")) {
            port = portProperty;
        }
    }

    /**
     * 模板发送短信
     *
     * @param mobiles         手机号码
     * @param templateDataArr 要发送的内容数据，如果是有一个数据，比如验证码，数组长度则为1
     * @return 是否发送成功，返回布尔值
     */
    public static boolean sendMessage(String mobiles, String[] templateDataArr) {
        // Returns true only for status "000000". An empty template data array, any exception, and
        // any other status all give false after logging.
        boolean isSuccess = false;
        try {
            String paramStr = "mobiles : " + mobiles;
            for (int i = 0; i < templateDataArr.length; i++) {
                paramStr += " , templateDataArr[" + i + "] : " + templateDataArr[i];
            }
            logger.info(paramStr);
            SmsPattenUtil.checkMobile(mobiles);
            if (templateDataArr == null || templateDataArr.length == 0) {
                throw new Exception("模板数据数组不能为空");
            }
            // A new client is built and configured on every call, so values from a later
            // loadProperty apply to the next send.
            CCPRestSmsSDK restAPI = new CCPRestSmsSDK();
            restAPI.init(address, port);// 初始化服务器地址和端口，服务器地址不需要写https://
            restAPI.setAccount(accountSid, authToken);// 初始化主帐号和主帐号TOKEN
            restAPI.setAppId(appId);// 初始化应用ID

            HashMap<String, Object> result = restAPI.sendTemplateSMS(mobiles, templateId, templateDataArr);

            logger.info("接口返回结果：" + result);
            // The literal is compared first, so a missing statusCode entry just fails the test
            // instead of throwing.
            if ("000000".equals(result.get("statusCode"))) {
                // 正常返回
                isSuccess = true;
            } else {
                // 异常返回输出错误码和错误信息
                logger.error("发送短信出错。错误码为：" + result.get("statusCode") + "。错误原因为：" + result.get("statusMsg"));
            }
            logger.info("isSuccess : " + isSuccess);
        } catch (Exception e) {
            logger.error("发送短信出错", e);
        }
        return isSuccess;
    }

    public static void main(String[] args) throws Exception {
        String mobiles = "13800000000";
        String code = "698574";
        int effectiveTimeInMinute = 30;
        // The array holds the code and then the minutes as a String.
        String[] templateDataArr = new String[]{code, effectiveTimeInMinute+""};
        boolean result = sendMessage(mobiles, templateDataArr);
        System.out.print(result);
    }
}
