/*
 * Checks two helpers without any gateway. SmsPattenUtil.checkMobile must accept comma-separated
 * mobiles and throw one fixed message for anything else. SmsFftXmlUtil must turn Fft XML replies
 * into maps.
 */
package com.up72.upsms.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class SmsToolTest {

    @Test
    public void checkMobile() throws Exception {
        SmsPattenUtil.checkMobile("13000000000,13100000000");
        // Rejected in turn: semicolon separator, ten digits, leading 2, null. The fail call throws
        // AssertionError, an Error rather than an Exception, so the catch does not swallow it.
        for (String mobiles : new String[]{"13000000000;13100000000", "1300000000", "23000000000", null}) {
            try {
                SmsPattenUtil.checkMobile(mobiles);
                fail("应拒绝：" + mobiles);
            } catch (Exception e) {
                assertEquals("手机号不符合要求：以1开头，11位数字，各手机号之间以逗号分隔", e.getMessage());
            }
        }
    }

    @Test
    public void fftXmlStatus() throws Exception {
        // The reply element successCounts is read back under the key successCount.
        Map<String, String> sent = SmsFftXmlUtil.getSendTextReturns("<returnsms><returnstatus>Success</returnstatus>"
                + "<message>ok</message><successCounts>2</successCounts></returnsms>");
        assertEquals("2", sent.get("successCount"));
        Map<String, String> remain = SmsFftXmlUtil.queryFFTRemain("<returnsms><returnstatus>Sucess</returnstatus>"
                + "<message>ok</message><payinfo>预付费</payinfo><overage>98</overage><sendTotal>2</sendTotal></returnsms>");
        assertEquals("98", remain.get("overage"));
        Map<String, String> failed = SmsFftXmlUtil.getSendTextReturns("<returnsms><returnstatus>Faild</returnstatus>"
                + "<message>用户名或密码错误</message></returnsms>");
        assertFalse(SmsFftXmlUtil.isStatusSuccess(failed.get("status")));
        assertEquals("用户名或密码错误", failed.get("message"));
        assertNull(failed.get("successCount"));
    }
}
