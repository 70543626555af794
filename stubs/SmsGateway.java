/*
 * 短信网关替身（stand-in）：代替七家短信网关的外部服务器，只用于本地运行和测试，不是真实网关。
 * 启动（在项目根目录）：java stubs/SmsGateway.java [配置文件]，默认 src/main/resources/sms.properties
 * 从配置文件读取可接受的账号和端口（HTTP 端口取自 url，HTTPS 端口取自 port），只监听 127.0.0.1。
 * 每个网关初始余额 100 条，每次发送按手机号个数扣减；每条发送成功的短信打印一行：网关 手机号 解码后的内容。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SmsGateway {

    private static final int INITIAL_BALANCE = 100;

    private static Properties conf = new Properties();
    /**
     * Balances exist only in this process's memory and restart at 100 per gateway on every launch,
     * unlike a real SMS account, whose balance the provider keeps across restarts.
     */
    private static Map<String, Integer> balance = new HashMap<String, Integer>();
    private static long msgSeq = 0;

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "src/main/resources/sms.properties";
        InputStream in = new FileInputStream(file);
        conf.load(in);
        in.close();

        int httpPort = new URL(conf.getProperty("url")).getPort();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", SmsGateway::handleHttp);

        int httpsPort = Integer.parseInt(conf.getProperty("port"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        // The certificate is generated by keytool at startup for CN=127.0.0.1. An HTTPS client
        // with default JSSE trust settings rejects it, unlike a public gateway's CA-issued
        // certificate, so a client that reaches this server must trust or skip checking this
        // certificate.
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        https.createContext("/", SmsGateway::handleRly);
        http.start();
        https.start();
        System.out.println("短信网关替身已启动 http:" + httpPort + " https:" + httpsPort);
    }

    /** 启动时用 keytool 生成一次性的自签名证书 */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("sms-gateway", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-dname", "CN=127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool 生成证书失败");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        ks.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
        Map<String, String> form = parse(body, "UTF-8");
        String answer;
        if (path.endsWith("HttpBatchSendSM")) {
            answer = cl(form);
        } else if (path.endsWith("send.aspx") || path.endsWith("Balance.aspx")) {
            answer = rdyx(path.endsWith("send.aspx"), form);
        } else if (path.contains("/Mongate")) {
            answer = mw(path.substring(path.lastIndexOf('/') + 1), form);
        } else if (query != null && query.startsWith("action=")) {
            answer = fft(parse(query, "UTF-8").get("action"), form);
        } else if (query != null && query.contains("&to=")) {
            answer = xw(parse(query, "GB2312"));
        } else {
            answer = gy(parse(query, "UTF-8"));
        }
        reply(ex, answer);
    }

    /** Cl：答复 “时间,状态码”，状态码同 SmsUtilForCl.statusMap */
    private static String cl(Map<String, String> p) {
        String code;
        String msg = p.get("msg");
        if (!conf.getProperty("account").equals(p.get("account"))) {
            code = "101";
        } else if (!conf.getProperty("pswd").equals(p.get("pswd"))) {
            code = "102";
        } else if (msg == null || msg.isEmpty() || msg.length() > 536) {
            code = "106";
        } else if (!mobilesOk(p.get("mobile"), ",")) {
            code = "107";
        } else {
            code = take("Cl", p.get("mobile"), ",", msg) ? "0" : "109";
        }
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "," + code;
    }

    /** Fft：action=send 发送，action=overage 查询余量，答复 XML */
    private static String fft(String action, Map<String, String> p) {
        String error = null;
        if (!conf.getProperty("userId").equals(p.get("userid")) || !conf.getProperty("username").equals(p.get("account"))
                || !conf.getProperty("password").equals(p.get("password"))) {
            error = "用户名或密码错误";
        } else if ("overage".equals(action)) {
            int left = left("Fft");
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><returnsms><returnstatus>Success</returnstatus><message>ok</message>"
                    + "<payinfo>预付费</payinfo><overage>" + left + "</overage><sendTotal>" + (INITIAL_BALANCE - left)
                    + "</sendTotal></returnsms>";
        } else if (!"send".equals(action)) {
            error = "不支持的操作";
        } else if (p.get("content") == null || p.get("content").isEmpty()) {
            error = "短信内容为空";
        } else if (!mobilesOk(p.get("mobile"), ",")) {
            error = "手机号码错误";
        } else if (!take("Fft", p.get("mobile"), ",", p.get("content"))) {
            error = "余额不足";
        }
        if (error != null) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><returnsms><returnstatus>Faild</returnstatus><message>"
                    + error + "</message></returnsms>";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><returnsms><returnstatus>Success</returnstatus><message>ok</message>"
                + "<remainpoint>" + left("Fft") + "</remainpoint><taskID>" + nextMsgId() + "</taskID><successCounts>"
                + p.get("mobile").split(",").length + "</successCounts></returnsms>";
    }

    /** Gy：参数在地址里，成功答复 OK 开头 */
    private static String gy(Map<String, String> p) {
        String content = p.get("content");
        if (!conf.getProperty("username").equals(p.get("username")) || !conf.getProperty("password").equals(p.get("password"))) {
            return "ERROR:用户名或密码错误";
        } else if (content == null || content.isEmpty()) {
            return "ERROR:短信内容为空";
        } else if (!mobilesOk(p.get("mobile"), ",")) {
            return "ERROR:手机号码错误";
        } else if (!take("Gy", p.get("mobile"), ",", content)) {
            return "ERROR:余额不足";
        }
        return "OK:" + nextMsgId();
    }

    /** Mw：答复 XML，根元素文本为流水号、负数错误码或余额 */
    private static String mw(String method, Map<String, String> p) throws IOException {
        String result;
        if (!conf.getProperty("account").equals(p.get("userId")) || !conf.getProperty("password").equals(p.get("password"))) {
            result = "-10001";
        } else if ("MongateQueryBalance".equals(method)) {
            result = String.valueOf(left("Mw"));
        } else if ("MongateSendSubmit".equals(method)) {
            String error = mwCheck(p.get("pszMobis"), p.get("pszMsg"));
            result = error != null ? error : take("Mw", p.get("pszMobis"), ",", p.get("pszMsg")) ? nextMsgId() : "-10005";
        } else if ("MongateMULTIXSend".equals(method) && p.get("multixmt") != null) {
            // 每条为 流水号|通道号|手机号|GBK内容的Base64，以逗号分隔；整批校验通过后才扣减
            List<String[]> sends = new ArrayList<String[]>();
            for (String item : p.get("multixmt").split(",")) {
                String[] parts = item.split("\\|", -1);
                String text = parts.length == 4 ? new String(Base64.getDecoder().decode(parts[3]), "GBK") : null;
                String error = mwCheck(parts.length == 4 ? parts[2] : null, text);
                if (error != null) {
                    return mwXml(error);
                }
                sends.add(new String[]{parts[2], text});
            }
            if (sends.size() > left("Mw")) {
                return mwXml("-10005");
            }
            for (String[] send : sends) {
                take("Mw", send[0], ",", send[1]);
            }
            result = nextMsgId();
        } else {
            result = "-10002";
        }
        return mwXml(result);
    }

    private static String mwCheck(String mobiles, String text) {
        if (text == null || text.isEmpty()) {
            return "-10003";
        } else if (!mobilesOk(mobiles, ",")) {
            return "-10004";
        }
        return null;
    }

    private static String mwXml(String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">" + text + "</string>";
    }

    /** Rdyx：send.aspx 发送（手机号以分号分隔）答复 0 或负数错误码，Balance.aspx 答复余量 */
    private static String rdyx(boolean send, Map<String, String> p) {
        if (!conf.getProperty("username").equals(p.get("username")) || !conf.getProperty("password").equals(p.get("password"))) {
            return "-1";
        } else if (!send) {
            return String.valueOf(left("Rdyx"));
        } else if (p.get("content") == null || p.get("content").isEmpty()) {
            return "-2";
        } else if (!mobilesOk(p.get("mobile"), ";")) {
            return "-3";
        }
        return take("Rdyx", p.get("mobile"), ";", p.get("content")) ? "0" : "-4";
    }

    /** Xw：参数在地址里（内容为 gb2312 编码），答复状态码，同 SmsUtilForXw.statusMap */
    private static String xw(Map<String, String> p) {
        if (!conf.getProperty("username").equals(p.get("username"))) {
            return "-7";
        } else if (!conf.getProperty("password").equals(p.get("password"))) {
            return "-6";
        } else if (p.get("text") == null || p.get("text").isEmpty() || !mobilesOk(p.get("to"), ",")) {
            return "-2";
        }
        return take("Xw", p.get("to"), ",", p.get("text")) ? "0" : "-12";
    }

    /** Rly：HTTPS 模板短信，校验 sig = MD5(accountSid + authToken + 时间戳)，答复 JSON */
    private static void handleRly(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        String sid = conf.getProperty("accountSid");
        String code;
        try {
            String auth = new String(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("Authorization")), "UTF-8");
            String timestamp = auth.substring(auth.indexOf(':') + 1);
            String query = ex.getRequestURI().getRawQuery();
            String sig = query == null ? "" : query.substring(query.indexOf("sig=") + 4);
            List<String> datas = new ArrayList<String>();
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(jsonField(body, "datas", "\\[([^\\]]*)\\]"));
            while (m.find()) {
                datas.add(m.group(1));
            }
            String to = jsonField(body, "to", "\"([^\"]*)\"");
            if (!ex.getRequestURI().getPath().equals("/2013-12-26/Accounts/" + sid + "/SMS/TemplateSMS")
                    || !auth.startsWith(sid + ":") || !sig.equals(md5(sid + conf.getProperty("authToken") + timestamp))) {
                code = "111000";
            } else if (!conf.getProperty("appId").equals(jsonField(body, "appId", "\"([^\"]*)\""))) {
                code = "111001";
            } else if (!conf.getProperty("templateId").equals(jsonField(body, "templateId", "\"([^\"]*)\""))) {
                code = "111002";
            } else if (datas.isEmpty() || !mobilesOk(to, ",")) {
                code = "111003";
            } else {
                code = take("Rly", to, ",", "模板" + conf.getProperty("templateId") + " " + datas) ? "000000" : "111004";
            }
        } catch (Exception e) {
            code = "111005";
        }
        String answer = "{\"statusCode\":\"" + code + "\"";
        if ("000000".equals(code)) {
            answer += ",\"templateSMS\":{\"smsMessageSid\":\"" + nextMsgId() + "\",\"dateCreated\":\""
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\"}";
        } else {
            answer += ",\"statusMsg\":\"请求被拒绝\"";
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        reply(ex, answer + "}");
    }

    private static String jsonField(String json, String name, String valuePattern) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*" + valuePattern).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String text) throws Exception {
        StringBuffer hex = new StringBuffer();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static boolean mobilesOk(String mobiles, String separator) {
        return mobiles != null && mobiles.matches("1\\d{10}(" + separator + "1\\d{10})*");
    }

    private static synchronized int left(String gateway) {
        Integer left = balance.get(gateway);
        return left == null ? INITIAL_BALANCE : left;
    }

    /** 按手机号个数扣减余额，余额不足时拒绝；成功时打印一行 */
    private static synchronized boolean take(String gateway, String mobiles, String separator, String text) {
        int count = mobiles.split(separator).length;
        int left = left(gateway);
        if (count > left) {
            return false;
        }
        balance.put(gateway, left - count);
        System.out.println(gateway + " " + mobiles + " " + text);
        return true;
    }

    private static synchronized String nextMsgId() {
        return System.currentTimeMillis() + String.format("%04d", ++msgSeq % 10000);
    }

    private static Map<String, String> parse(String raw, String charset) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), charset));
            }
        }
        return map;
    }

    /** 以 Content-Length 答复 */
    private static void reply(HttpExchange ex, String answer) throws IOException {
        byte[] bytes = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
