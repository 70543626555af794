/*
 * Sends a text message through an HTTP gateway whose base address, account and password come from
 * the shared SMS properties file, keeping the built-in values when loading fails. The static block
 * runs loadProperty once on first use, then fills a table that turns the gateway's numeric status
 * codes into readable descriptions. sendMessage validates the numbers, builds a form-encoded
 * parameter string, hands it to sendRequest for the network round trip, and reads the status from
 * the comma-separated reply. All state is static and shared by every caller.
 */
package com.up72.upsms;

import com.up72.upsms.tool.SmsPattenUtil;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtilForCl {

    private static Logger logger = LoggerFactory.getLogger(SmsUtilForCl.class);

    /**
     * Defaults hold only until loadProperty runs; account and pswd are then replaced with whatever
     * the file holds, even null, while url changes only when the file gives a non-blank value.
     */
    private static String account = "YOUR_ACCOUNT";
    private static String pswd = "YOUR_PASSWORD";
    private static String url = "http://222.73.117.158/msg/";
    private static String charsetName = "utf-8";

    /**
     * Keyed by the second comma-separated field of the reply; a code not listed yields null in the
     * log lines rather than an error.
     */
    private static Map<String, String> statusMap;

    static {
        // Runs before any send so the credentials are in place; being public, loadProperty can
        // also be called again later to reread the file.
        loadProperty();
        statusMap = new HashMap<String,String>(){
            {
                put("0","提交成功");
                put("101","无此用户");
                put("102","密码错");
                put("103","提交过快（提交速度超过流速限制）");
                put("104","系统忙（因平台侧原因，暂时无法处理提交的短信）");
                put("105","敏感短信（短信内容包含敏感词）");
                put("106","消息长度错（>536或<=0）");
                put("107","包含错误的手机号码");
                put("108","手机号码个数错（群发>50000或<=0;单发>200或<=0）");
                put("109","无发送额度（该用户可用短信数已使用完）");
                put("110","不在发送时间内");
                put("111","超出该账户当月发送额度限制");
                put("112","无此产品，用户没有订购该产品");
                put("113","extno格式错（非数字或者长度不对）");
                put("115","自动审核驳回");
                put("116","签名不合法，未带签名（用户必须带签名的前提下）");
                put("117","IP地址认证错,请求调用的IP地址不是系统登记的IP地址");
                put("118","用户没有相应的发送权限");
                put("119","用户已过期");
                put("120","短信内容不在白名单中");
            }
        };
    }

    public static void loadProperty() {
        Properties properties = SmsPropertyUtil.loadProperty();
        // A missing file leaves all three built-in values in place and is only logged.
        if (properties == null) {
            logger.error("初始化短信参数失败");
            return;
        }
        account = properties.getProperty(SmsPropertyUtil.account);
        pswd = properties.getProperty(SmsPropertyUtil.pswd);
        // Blank credentials are logged but not rejected; sending still goes ahead with them.
        if (account == null || account.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.account + "属性为空，请修改");
        }
        if (pswd == null || pswd.trim().equals("")) {
            logger.error("从短信配置文件" + SmsPropertyUtil.propertyFileName + "获取到的" + SmsPropertyUtil.pswd + "属性为空，请修改");
        }

        String urlProperty = properties.getProperty(SmsPropertyUtil.url);
        // A missing or whitespace-only url keeps the current one.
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
        // Every failure, including a thrown exception, ends as false, so callers see only a
        // boolean and the details are in the log.
        boolean isSuccess;
        try {
            logger.info("mobiles : " + mobiles + " , message : " + message);
            //校验是否是手机号
            SmsPattenUtil.checkMobile(mobiles);
            // The operation name is appended directly, so a configured url must end with a slash
            // as the default does.
            String httpUrl = url + "HttpBatchSendSM";
            StringBuffer param = new StringBuffer();
            param.append("account=");
            param.append(account);
            param.append("&pswd=");
            param.append(pswd);
            param.append("&mobile=");
            param.append(mobiles);
            param.append("&msg=");
            // Only the message is URL-encoded; account, password and numbers are appended as
            // given, so commas between several numbers stay literal.
            param.append(URLEncoder.encode(message, "utf-8"));
            String resultStatus = sendRequest(httpUrl, param.toString(), charsetName);
            // A null reply becomes " , ", which splits into two blanks; status is then " ", not
            // "0", so the send counts as failed instead of throwing.
            resultStatus = resultStatus == null ? " , " : resultStatus;
            String[] resultArr = resultStatus.split(",");
            // For a reply such as "x,0" the second field is "0" and the send succeeds; a reply
            // with no comma makes this index throw, which the catch turns into false.
            String status = resultArr[1];
            logger.info("发送结果状态码：" + resultStatus + "，结果状态说明：" + statusMap.get(status));
            isSuccess = "0".equals(status);
            if(!isSuccess) {
                logger.error("发送短信出错：" + statusMap.get(status));
            }
            logger.info("isSuccess : " + isSuccess);
        } catch (Exception e) {
            logger.error("发送短信出错", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Writes reqParam as the request body in charsetName, then reads the whole response into
     * memory and decodes it as UTF-8 whatever charsetName is. The body is written and closed
     * before getInputStream, which waits for the server's reply.
     */
    private static String sendRequest(String httpUrl, String reqParam, String charsetName) throws Exception {
        URL url = new URL(httpUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        // Only connecting is limited to 30 seconds; no read timeout is set, so a stalled reply
        // blocks the caller.
        connection.setConnectTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length",
                String.valueOf(reqParam.length()));
        connection.setDoInput(true);
        connection.connect();
        OutputStreamWriter out = new OutputStreamWriter(
                connection.getOutputStream(), charsetName);
        out.write(reqParam);
        out.flush();
        out.close();

        DataInputStream inputStream = new DataInputStream(connection.getInputStream());
        ByteArrayOutputStream inBuf = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int ret = 0;
        // read returns -1 at end of stream, which ends the loop; chunks of up to 1024 bytes are
        // appended in order.
        while ((ret = inputStream.read(buf)) > 0) {
            inBuf.write(buf, 0, ret);
        }
        String result = new String(inBuf.toByteArray(), "UTF-8");
        inputStream.close();

        connection.disconnect();
        return result;
    }

    /**
     * Manual check that sends one sample verification message to a single number.
     */
    public static void main(String[] args) throws Exception {
        String message = "示例快运验证码为：6698。请不要泄露。";
        sendMessage("13000000000", message);
    }
}
