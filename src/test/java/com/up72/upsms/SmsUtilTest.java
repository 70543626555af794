/*
 * Runs each SMS sender against the gateway in stubs/SmsGateway.java, started as a separate JVM
 * before any test and destroyed after all of them. A daemon thread copies that process's later
 * output lines into a shared list. Delivery tests send and then poll the list for the exact line
 * the gateway prints after decoding. Balance tests read the gateway's counter before and after one
 * send and compare the difference, since balances carry over between tests for the whole run.
 */
package com.up72.upsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.up72.upsms.mwModel.ShortMessage;
import com.up72.upsms.tool.SmsPropertyUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过短信网关替身（stubs/SmsGateway.java）测试各网关的发送和查询
 */
public class SmsUtilTest {

    private static Process gateway;
    /**
     * Written by the reader thread and read by assertDelivered; both lock on the list itself
     * because ArrayList is not synchronised.
     */
    private static final List<String> printed = new ArrayList<String>();

    @BeforeClass
    public static void startGateway() throws Exception {
        // Runs the gateway source file directly with the current JDK's java, resolving
        // stubs/SmsGateway.java against the working directory, so tests must run from the project
        // root. Merged stderr makes a startup error show up as the first line in the assertion
        // message.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "stubs/SmsGateway.java").redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(gateway.getInputStream(), "UTF-8"));
        // Blocks until the banner, which the gateway prints only after both servers have started,
        // so no test sends before the ports listen.
        String first = in.readLine();
        assertTrue("网关替身启动失败：" + first, first != null && first.startsWith("短信网关替身已启动"));
        // Draining the remaining output keeps the child from stalling on a full pipe and lets
        // assertDelivered see lines as they arrive.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        synchronized (printed) {
                            printed.add(line);
                        }
                    }
                } catch (Exception e) {
                    // 网关已停止
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    /** 网关替身收到并解码出的短信 */
    private static void assertDelivered(String line) throws Exception {
        // Polls 50 times at 100 ms, about 5 seconds, because the gateway's line reaches the list
        // asynchronously through the reader thread.
        for (int i = 0; i < 50; i++) {
            synchronized (printed) {
                if (printed.contains(line)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("网关未收到：" + line + "，已收到：" + printed);
    }

    /** 运行期间打印到标准输出和日志的内容 */
    private static String captured(Runnable job) throws Exception {
        // Sends both System.out and System.err into one UTF-8 buffer and restores the originals in
        // finally, so a throwing job still leaves the streams intact.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            job.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString("UTF-8");
    }

    private static int mwBalance(final String password) throws Exception {
        final Properties properties = SmsPropertyUtil.loadProperty();
        String text = captured(new Runnable() {
            public void run() {
                SmsUtilForMw.queryBalance(properties.getProperty("account"), password);
            }
        });
        // The marker 查询成功： is five characters, so i + 5 starts right after it: output ending
        // 查询成功：99 gives 99, and no marker gives -1.
        int i = text.lastIndexOf("查询成功：");
        return i < 0 ? -1 : Integer.parseInt(text.substring(i + 5).trim());
    }

    @Test
    public void clSendMessage() throws Exception {
        assertTrue(SmsUtilForCl.sendMessage("13000000001", "Cl验证码：1234"));
        assertDelivered("Cl 13000000001 Cl验证码：1234");
    }

    @Test
    public void fftSendMessage() throws Exception {
        assertTrue(SmsUtilForFft.sendMessage("13000000002", "Fft验证码：1234【示例】"));
        assertDelivered("Fft 13000000002 Fft验证码：1234【示例】");
    }

    @Test
    public void fftQueryRemainFallsBySend() {
        int before = SmsUtilForFft.queryRemain();
        assertTrue(SmsUtilForFft.sendMessage("13000000003,13000000004", "余量测试"));
        assertEquals(before - 2, SmsUtilForFft.queryRemain());
    }

    @Test
    public void gySendMessage() throws Exception {
        assertTrue(SmsUtilForGy.sendMessage("13000000005", "Gy临时密码：{12345}"));
        assertDelivered("Gy 13000000005 Gy临时密码：{12345}");
    }

    @Test
    public void mwSendMessage() throws Exception {
        assertTrue(SmsUtilForMw.sendMessage("13000000006,13000000007", "Mw测试短信"));
        assertDelivered("Mw 13000000006,13000000007 Mw测试短信");
    }

    @Test
    public void mwSendMultixSms() throws Exception {
        // The expected lines carry plain text, while the gateway Base64-decodes each multixmt item
        // as GBK. The test therefore passes only if sendMultixSms encodes the text itself; ids are
        // 8 and 9, mobiles 13000000008 and 13000000009.
        List<ShortMessage> messages = new ArrayList<ShortMessage>();
        for (int i = 8; i <= 9; i++) {
            ShortMessage message = new ShortMessage();
            message.setStrUserMsgId("" + i);
            message.setStrSpNumber("*");
            message.setStrMobile("1300000000" + i);
            message.setStrBase64Msg("个性化短信" + i);
            messages.add(message);
        }
        SmsUtilForMw.sendMultixSms(messages);
        assertDelivered("Mw 13000000008 个性化短信8");
        assertDelivered("Mw 13000000009 个性化短信9");
    }

    @Test
    public void mwQueryBalance() throws Exception {
        String password = SmsPropertyUtil.loadProperty().getProperty("password");
        int before = mwBalance(password);
        assertTrue(SmsUtilForMw.sendMessage("13000000010", "Mw余额测试"));
        assertEquals(before - 1, mwBalance(password));
    }

    @Test
    public void rdyxSendMessage() throws Exception {
        assertTrue(SmsUtilForRdyx.sendMessage("13000000011,13000000012", "Rdyx测试短信 100%"));
        // The gateway prints Rdyx mobiles with semicolons and URL-decodes the body. This passes
        // only if the sender swaps commas for semicolons and form-encodes the content, since an
        // unescaped trailing % makes URLDecoder throw.
        assertDelivered("Rdyx 13000000011;13000000012 Rdyx测试短信 100%");
    }

    @Test
    public void rdyxQueryBalance() {
        int before = SmsUtilForRdyx.queryBalance();
        assertTrue(SmsUtilForRdyx.sendMessage("13000000013", "Rdyx余量测试"));
        assertEquals(before - 1, SmsUtilForRdyx.queryBalance());
    }

    @Test
    public void rlySendMessage() throws Exception {
        assertTrue(SmsUtilForRly.sendMessage("13000000014", new String[]{"698574", "30"}));
        // The gateway prints 模板, its configured templateId and the datas list, so this expected
        // line assumes templateId 1 in sms.properties.
        assertDelivered("Rly 13000000014 模板1 [698574, 30]");
    }

    @Test
    public void xwSendMessage() throws Exception {
        assertTrue(SmsUtilForXw.sendMessage("13000000015", "Xw验证码：123456【示例】"));
        assertDelivered("Xw 13000000015 Xw验证码：123456【示例】");
    }

    @Test
    public void missingPropertyFileIsLoggedNotThrown() throws Exception {
        String text;
        // The file name is a shared static, so finally restores it and reloads all three senders
        // even if capture fails, keeping later tests on the real configuration.
        SmsPropertyUtil.propertyFileName = "missing.properties";
        try {
            text = captured(new Runnable() {
                public void run() {
                    SmsUtilForCl.loadProperty();
                    SmsUtilForFft.loadProperty();
                    SmsUtilForGy.loadProperty();
                }
            });
        } finally {
            SmsPropertyUtil.propertyFileName = "sms.properties";
            SmsUtilForCl.loadProperty();
            SmsUtilForFft.loadProperty();
            SmsUtilForGy.loadProperty();
        }
        assertTrue(text.contains("初始化短信参数失败"));
    }

    @Test
    public void refusedSends() throws Exception {
        assertFalse(SmsUtilForCl.sendMessage("13000000016;13000000017", "分隔符错误"));
        // With a wrong password the gateway answers -10001, so mwBalance sees either no success
        // marker (-1) or a parsed negative number.
        assertTrue(mwBalance("wrong") < 0);
    }
}
