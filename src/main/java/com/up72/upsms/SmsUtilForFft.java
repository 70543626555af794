/*
 * Sends messages and queries the remaining balance through an HTTP gateway that answers in XML.
 * The static block loads user id, user name, password and an optional base url from the shared SMS
 * properties file, then obtains the shared connection helper. sendMessage validates the numbers,
 * stamps the current time and calls sendMessageByFFT, which hex-encodes the content, assembles the
 * parameter map, posts it through the helper and parses the XML reply into a map whose "status"
 * entry decides success. queryRemain and checkKeyWord follow the same post-and-parse path with a
 * different action.
 */
package com.up72.upsms;

import com.up72.upsms.tool.SmsFftXmlUtil;
import com.up72.upsms.tool.SmsHttpConnectionUtil;
import com.up72.upsms.tool.SmsPattenUtil;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtilForFft {

    /**
     * 用户标识
     */
    private static String userId;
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
    private static String url = "http://sms.106vip.com/sms.aspx";
    //日志记录
    private static Logger logger = LoggerFactory.getLogger(SmsUtilForFft.class);

    /**
     * http连接处理类
     */
    private static SmsHttpConnectionUtil connectionUtil ;

    static {
        // Runs once on first use; loadProperty is public, so it can be rerun later to reread the
        // file.
        loadProperty();
        connectionUtil = SmsHttpConnectionUtil.instants();
    }

    /**
     * 加载配置文件
     */
    public static void loadProperty() {
        Properties properties = SmsPropertyUtil.loadProperty();
        // A missing file leaves userId, username and password null and url at its default, so
        // later calls put null into their parameter maps.
        if (properties == null) {
            logger.error("初始化短信参数失败");
            return;
        }
        userId = properties.getProperty(SmsPropertyUtil.userId);
        username = properties.getProperty(SmsPropertyUtil.username);
        password = properties.getProperty(SmsPropertyUtil.password);
        // Blank values are only logged; sending still proceeds with them.
        if (userId == null || userId.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.userId + "属性为空，请修改");
        }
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
        // Any exception, such as a failed number check or a reply that cannot be parsed, yields
        // false; details are only in the log.
        boolean isSuccess;
        try {
            logger.info("mobiles : " + mobiles + " , message : " + message);
            //校验是否是手机号
            SmsPattenUtil.checkMobile(mobiles);
            // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDate = dateFormat.format(new Date());
            //进行短信发送
            Map<String, String> resultMap = sendMessageByFFT(mobiles, message, currentDate, "1", "");
            logger.info("resultMap : " + resultMap);
            //判断发送结果
            isSuccess = SmsFftXmlUtil.isStatusSuccess(resultMap.get("status"));
            logger.info("isSuccess : " + isSuccess);

            if(!isSuccess) {
                logger.error("发送短信失败：resultMap为 : " + resultMap);
            }
        } catch (Exception e) {
            logger.error("发送短信出错", e);
            isSuccess = false;
        }
        return isSuccess;
    }


    /**
     * 单号发送(并不只是单号，也可以多号)
     * @param phoneNumbers 手机号，多个以逗号分隔
     * @param content 发送内容
     * @param sendTime 发送时间，为空则不传
     * @param checkcontent 是否校验关键字，为空则不校验
     * @param taskName 自定义任务名称
     * @return
     */
    private static Map<String, String> sendMessageByFFT(String phoneNumbers, String content,
                                     String sendTime, String checkcontent, String taskName) throws Exception {
        // The action parameter selects the gateway operation; the same base url also serves
        // overage and checkkeyword.
        String sendUrl = url + "?action=send";
        Map<String,String> params = new HashMap<String,String>();
        //将内容转为16进制
        content = paraTo16(content);
        params.put("userid", userId);
        params.put("account", username);
        params.put("password", password);
        // Any non-empty checkcontent, not only "1", sends "1"; null or "" sends "0".
        params.put("checkcontent", null == checkcontent||"".equals(checkcontent)?"0":"1");//是否检测敏感词
        if (null != taskName && !"".equals(taskName)) {
            params.put("taskName", taskName);
        }
        // Counts numbers by commas: "a,b,c" gives 3, "a,b," gives 2 because split drops trailing
        // empty parts, and "" still gives 1.
        int count = phoneNumbers.split(",").length;
        // The same count goes out as both the total and the mobile count, with zero landline
        // numbers.
        params.put("countnumber", ""+count);
        params.put("mobilenumber", ""+count);
        params.put("telephonenumber", "0");
        params.put("content", content);
        params.put("mobile", phoneNumbers);
        if (null != sendTime && !"".equals(sendTime)) {
            params.put("sendTime", sendTime);
        }
        // The helper posts the map and returns the raw XML, which is turned into a map of reply
        // fields.
        String xmlResult = connectionUtil.send("POST", sendUrl, params);
        return SmsFftXmlUtil.getSendTextReturns(xmlResult);
    }

    /**
     * 查询余额
     */
    public static int queryRemain() {
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> queryMap = null;
        // Stays 0 on any failure, so 0 cannot tell an empty balance from an error; a missing
        // "overage" field makes parseInt(null) throw and also returns 0.
        int result = 0;
        try {
            String queryUrl = url + "?action=overage";
            params.put("userid", userId);
            params.put("account", username);
            params.put("password", password);
            queryMap = SmsFftXmlUtil.queryFFTRemain(connectionUtil.send("POST", queryUrl, params));
            result = Integer.parseInt(queryMap.get("overage"));
            logger.info("queryMap : " + queryMap);
            logger.info("result : " + result);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("查询余量出错", e);
        }
        return result;
    }

    /**
     * 校验短信发送关键字
     * @param content
     */
    private static Map<String,String> checkKeyWord(String content) throws Exception {
        // Content is hex-encoded exactly as in sendMessageByFFT, so the text checked matches what
        // a send would carry.
        String queryUrl = url + "?action=checkkeyword";
        content = paraTo16(content);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("account", username);
        params.put("password", password);
        params.put("content", content);
        return SmsFftXmlUtil.getCheckKewordResult(connectionUtil.send("POST", queryUrl, params));
    }

    /**
     * Manual check that prints the balance and then sends one sample message.
     */
    public static void main(String[] args) throws Exception {
        //查询余量
        int remain = queryRemain();
        System.out.println("剩余可发送短信数量 : " + remain);
        String buyer = "您好,您的验证码是:123456,请不要告诉别人哦【示例科技】";
        sendMessage("1300000000000", buyer);
    }


    /**
     * 发送内容转十六进制
     * @param str 原始字符串
     * @return String 十六进制内容
     * @throws UnsupportedEncodingException
     */
    public static String paraTo16(String str) throws UnsupportedEncodingException{
        // Each UTF-8 byte becomes "%" plus two hex digits, e.g. "A" gives "%41" and a three-byte
        // Chinese character gives nine characters.
        String hs = "";
        byte[] byStr = str.getBytes("UTF-8");
        for (int i = 0; i < byStr.length; i++) {
            // Masking with 0xFF turns a negative byte such as -28 into 228, giving "e4" instead of
            // a sign-extended "ffffffe4".
            String temp = Integer.toHexString(byStr[i] & 0xFF);
            // Single-digit values get a leading zero, e.g. 0x0A gives "a", then "%0a", then "%0A"
            // after upper-casing.
            if (temp.length() == 1) {
                temp = "%0" + temp;
            }else {
                temp = "%" + temp;
            }
            hs = hs + temp;
        }
     // Upper-casing changes only the hex letters, since everything else is "%" or a digit.
     return hs.toUpperCase();
    }

}
