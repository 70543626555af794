/*
 * Sends SMS through an HTTP gateway whose endpoints all derive from one URL prefix, either one
 * text to a comma-separated list of numbers or a batch of individually addressed messages, and
 * queries the balance. Credentials and an optional prefix override are loaded into static fields
 * at class load, and every call shares them. Each request fills a Params object, which executePost
 * turns into a form POST from its non-null getter values; parseXml then reads the reply, and the
 * root element's text is taken as an id or a numeric code. Private overloads return 0 for success
 * or -200 for a local failure, and write the id or code into a caller-supplied StringBuffer.
 */
package com.up72.upsms;

import com.up72.upsms.mwModel.Params;
import com.up72.upsms.mwModel.ShortMessage;
import com.up72.upsms.tool.SmsPattenUtil;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SmsUtilForMw {
    private static Logger logger = LoggerFactory.getLogger(SmsUtilForMw.class);
    //用户名
    private static String account = "";
    //密码
    private static String password = "";
    private static String prefix = "http://203.0.113.10:8087/MWGate/wmgw.asmx";
    private static String mongateSendSubmit = prefix + "/MongateSendSubmit";
    private static String mongateMULTIXSend = prefix + "/MongateMULTIXSend";
    private static String mongateQueryBalance = prefix + "/MongateQueryBalance";
    private static String mongateGetDeliver = prefix + "/MongateGetDeliver";

    private static int sameErrorCount = 0;
    private static int diffErrorCount = 0;
    private static int balanceErrorCount = 0;

    static {
        // Static initializers run in textual order, so this call sits after the field
        // initializers; above them, the defaults would overwrite the loaded values.
        loadProperty();
    }

    /**
     * Public, so it can be called again to reload settings. A null Properties object leaves every
     * field unchanged, and blank credentials are only logged, not rejected.
     */
    public static void loadProperty() {
        Properties properties = SmsPropertyUtil.loadProperty();
        if (properties == null) {
            logger.error("初始化短信参数失败");
            return;
        }
        account = properties.getProperty(SmsPropertyUtil.account);
        password = properties.getProperty(SmsPropertyUtil.password);
        if (account == null || account.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.account + "属性为空，请修改");
        }
        if (password == null || password.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.password + "属性为空，请修改");
        }
        String urlProperty = properties.getProperty(SmsPropertyUtil.url);
        if (urlProperty != null && !urlProperty.trim().equals("")) {
            // The four endpoints were concatenated from the old prefix at class load, so each must
            // be rebuilt here or they would keep the default host; a blank url property leaves all
            // of them as they were.
            prefix = urlProperty;
            mongateSendSubmit = prefix + "/MongateSendSubmit";
            mongateMULTIXSend = prefix + "/MongateMULTIXSend";
            mongateQueryBalance = prefix + "/MongateQueryBalance";
            mongateGetDeliver = prefix + "/MongateGetDeliver";
        }
    }

    /**
     * 查询余额
     *
     * @param strUserId
     * @param strPwd
     */
    public static void queryBalance(String strUserId, String strPwd) {
        // Uses the credentials passed in rather than the loaded account; a 0 from the private
        // overload means nBalance holds the balance, and the outcome is only logged.
        try {
            StringBuffer nBalance = new StringBuffer("");
            int result = queryBalance(nBalance, strUserId, strPwd);
            if (result == 0) {
                logger.info("查询成功：" + nBalance.toString());
                System.out.println("查询成功：" + nBalance.toString());
            } else {
                logger.error("查询失败：" + nBalance.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param shortMessages 发送的报文信息
     */
    public static void sendMultixSms(List<ShortMessage> shortMessages) {
        try {
            StringBuffer strPtMsgId = new StringBuffer("");
            int result = sendMultixSms(strPtMsgId, shortMessages);
            if (result == 0) {
                logger.info("发送成功：" + strPtMsgId.toString());
            } else {
                logger.error("发送失败：" + strPtMsgId.toString());
            }
        } catch (Exception e) {
            logger.error("发送失败", e);
        }
    }


    /**
     * Each message becomes userMsgId|spNumber|mobile|text, messages joined by commas, all posted
     * in one request. A root text longer than 10 characters counts as the platform message id and
     * returns 0. A shorter non-empty reply is parsed and returned as the gateway's code, and no
     * reply gives -200. Any exception, including a non-numeric short reply, also appends and
     * returns -200.
     */
    private static int sendMultixSms(StringBuffer strPtMsgId, List<ShortMessage> shortMessages) {
        int returnInt = -200;
        try {
            String result = null;
            StringBuffer multixmt = new StringBuffer();
            Params params = new Params();

            params.setUserId(account);
            params.setPassword(password);
            for (int j = 0; j < shortMessages.size(); j++) {
                ShortMessage shortMessage = shortMessages.get(j);
                multixmt.append(shortMessage.getStrUserMsgId()).append("|");
                multixmt.append(shortMessage.getStrSpNumber()).append("|");
                multixmt.append(shortMessage.getStrMobile()).append("|");

                // The text is GBK-encoded and then Base64-encoded; Base64 output never contains a
                // comma or pipe, so it cannot break the separators. For example, "OK" becomes
                // "T0s=".
                String strBase64Msg = new String(Base64.encodeBase64(shortMessage.getStrBase64Msg().getBytes("GBK")));
                multixmt.append(strBase64Msg).append(",");
            }


            // Drops the comma after the last message. With an empty list the buffer is empty, so
            // substring(0, -1) throws and the catch turns that into -200.
            params.setMultixmt(multixmt.substring(0, multixmt.length() - 1));

            String xmlResult = executePost(params, mongateMULTIXSend);
            if (xmlResult != null && xmlResult != "") {
                Document doc = parseXml(xmlResult);
                Element el = doc.getRootElement();
                result = el.getText();
            }

            // Example: a reply of "-10" has length 3, so it is parsed and -10 is returned.
            if (result != null && !"".equals(result) && result.length() > 10) {
                returnInt = 0;
                strPtMsgId.append(result);
            } else if (result != null && !"".equals(result)) {
                returnInt = Integer.parseInt(result);
                strPtMsgId.append(returnInt);
            } else {
                strPtMsgId.append(returnInt);
            }
        } catch (Exception e) {
            diffErrorCount++;
            returnInt = -200;
            strPtMsgId.append(returnInt);
            e.printStackTrace();
        }

        return returnInt;
    }

    /**
     * 发送短信
     * 默认pszSubPort = "*" ,serialNumber = "0"
     */
    public static boolean sendMessage(String mobiles, String message) {
        return sendMessage(mobiles, message, "", "");
    }

    /**
     * @param pszSubPort   可选;短消息实际长度大于70时且短信接收手机支持长短信，则长短信的每条子信息的结尾字节为该参数。扩展子号：根据向网关申请的子号确定。
     *                     若有子通道（若加密方式为国网监测，该子号必须在0～255之间），则根据客户、业务和下发区域确定自行定制子端口号，为空时默认为*。
     * @param serialNumber 可选;客户编号。扩展流水号：由客户自定，为空时默认为0。
     */
    public static boolean sendMessage(String mobiles, String message, String pszSubPort, String serialNumber) {
        // Returns true only when the private overload reports 0. An empty message throws here and,
        // like any other exception, ends in false after logging.
        boolean isSuccess = false;
        try {
            logger.info("mobiles : " + mobiles + " , message : " + message);
            SmsPattenUtil.checkMobile(mobiles);
            if (message == null || "".equals(message)) {
                throw new Exception("短信内容不能为空");
            }
            if (pszSubPort == null || "".equals(pszSubPort)) {
                pszSubPort = "*";
            }
            if (serialNumber == null || "".equals(serialNumber)) {
                serialNumber = "0";
            }
            StringBuffer strPtMsgId = new StringBuffer("");
            int result = sendMessage(mobiles, message, pszSubPort, serialNumber, strPtMsgId);
            if (result == 0) {
                logger.info("发送短信成功，流水号为：{}", strPtMsgId);
                isSuccess = true;
            } else {
                logger.error("发送短信失败，错误码为：" + strPtMsgId.toString());
            }
        } catch (Exception e) {
            logger.error("发送短信异常：{}", e);
        }
        return isSuccess;
    }


    /**
     * Posts one text to every number in mobiles. Unlike the batch send, a reply counts as a
     * message id only when it is longer than 15 characters; shorter replies are parsed as the
     * gateway's code.
     */
    private static int sendMessage(String mobiles, String message, String pszSubPort, String serialNumber, StringBuffer strPtMsgId) {
        int returnInt = -200;
        try {
            String result = null;
            Params p = new Params();
            p.setUserId(account);
            p.setPassword(password);
            p.setPszMobis(mobiles);
            p.setPszMsg(message);
            // The count is the number of comma-separated entries, so "a,b" gives 2. String.split
            // drops trailing empty pieces, so a trailing comma adds nothing.
            p.setIMobiCount(String.valueOf(mobiles.split(",").length));
            p.setPszSubPort(pszSubPort);
            p.setMsgId(serialNumber);
            String xmlResult = executePost(p, mongateSendSubmit);
            if (xmlResult != null && !"".equals(xmlResult)) {
                Document doc = parseXml(xmlResult);
                Element el = doc.getRootElement();
                result = el.getText();
            }

            if (result != null && !"".equals(result) && result.length() > 15) {
                returnInt = 0;
                strPtMsgId.append(result);
            } else if (result != null && !"".equals(result)) {
                returnInt = Integer.parseInt(result);
                strPtMsgId.append(returnInt);
            } else {
                strPtMsgId.append(returnInt);
            }


        } catch (Exception e) {
            sameErrorCount++;
            returnInt = -200;
            strPtMsgId.append(returnInt);
            logger.error("发送短信异常：{}", e);
        }

        return returnInt;
    }

    /**
     * 解析网关返回的XML，不加载外部实体
     */
    private static Document parseXml(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        // External general and parameter entities are switched off and external DTDs are not
        // fetched, so only the reply's own text is parsed. If the parser does not recognize a
        // feature, setFeature throws into the caller's catch.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(xml));
    }

    /**
     * 模拟POST表单提交，以对象各字段的getter取值作为表单参数
     */
    private static String executePost(Object obj, String httpUrl)
            throws Exception {

        String result = "";
        Class cls = obj.getClass();
        // Every declared field needs a public no-argument getter named "get" plus the capitalized
        // field name, returning String; otherwise getMethod or the cast throws before anything is
        // sent. Parameter order follows getDeclaredFields, which the JDK does not fix.
        Field[] fields = cls.getDeclaredFields();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String fieldName = null;
        String fieldNameUpper = null;
        Method getMethod = null;
        String value = null;
        for (int i = 0; i < fields.length; i++) {
            fieldName = fields[i].getName();
            fieldNameUpper = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
            getMethod = cls.getMethod("get" + fieldNameUpper);
            value = (String) getMethod.invoke(obj);
            // Null values are skipped, so only fields the caller set are posted, each under its
            // field name.
            if (value != null) {
                params.add(new BasicNameValuePair(fieldName, value));
            }
        }
        HttpPost httppost = new HttpPost(httpUrl);
        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();
        // A content length of -1 (unknown) is still read; only an explicit empty body leaves the
        // result empty.
        if (entity != null && entity.getContentLength() != 0) {
            result = EntityUtils.toString(entity);
        }
        // Each call builds a new client, and its connection manager is shut down once the body is
        // in a String.
        httpclient.getConnectionManager().shutdown();
        return result;
    }


    /**
     * Returns 0 with the balance appended when the reply parses to a non-negative number, and a
     * negative value as its own code. It returns -1 and appends "-1" when there is no reply, the
     * reply is not numeric, or anything throws. Example: "350" appends 350 and returns 0; "-2"
     * appends -2 and returns -2.
     */
    private static int queryBalance(StringBuffer nBalance ,String strUserId,String strPwd) {
        Integer result = null;
        try {
            Params p = new Params();
            p.setUserId(strUserId);
            p.setPassword(strPwd);

            String xmlResult = executePost(p, mongateQueryBalance);
            if (xmlResult != null && xmlResult != "") {
                Document doc = parseXml(xmlResult);
                Element el = doc.getRootElement();
                result = Integer.parseInt(el.getText());
            }
        } catch (Exception e) {
            balanceErrorCount++;
            logger.error("发送短信异常", e);
        }


        if (result == null) {
            nBalance.append("-1");
            result = -1;

        } else if (result >= 0) {
            nBalance.append(result);
            result = 0;
        } else {
            nBalance.append(result);
        }

        return result;
    }

    /**
     * Sends one test text with the loaded account and prints the boolean result.
     */
    public static void main(String[] args) {
        try {
            System.out.println(sendMessage("13800000000", "感谢您对此次测试的配合3"));
        } catch (Exception e) {
            logger.error("发送短信异常：{}", e);
        }
    }
}
