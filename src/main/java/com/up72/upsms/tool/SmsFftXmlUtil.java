/*
 * Parses XML replies from an SMS gateway into string maps. Each public parser turns the text into
 * a DOM with xmlToDocument and reads the text of the first element with a given tag name. The
 * shared factory rejects DOCTYPE declarations or, where that feature is unsupported, stops
 * expanding entity references. "status" and "message" are always filled in, and the extra fields
 * are added only when isStatusSuccess accepts the status. If an expected tag is missing, item(0)
 * returns null and the resulting NullPointerException reaches the caller.
 */
package com.up72.upsms.tool;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SmsFftXmlUtil {

    /**
     * One factory is configured once in the static block, and a new DocumentBuilder is created for
     * each parse.
     */
    private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    // 禁止 DOCTYPE，防止外部实体注入
    static {
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            dbf.setExpandEntityReferences(false);
        }
    }

    /**
     * Produces the keys status, message and, on success, successCount.
     */
    public static Map<String,String> getSendTextReturns(String sourceXml) throws Exception {
        Map<String,String> map = new HashMap<String,String>();
        Document doc = xmlToDocument(sourceXml);
        NodeList nodeList = doc.getElementsByTagName("returnstatus");
        String returnstatus = nodeList.item(0).getTextContent();
        map.put("status", returnstatus);
        nodeList = doc.getElementsByTagName("message");
        String message = nodeList.item(0).getTextContent();
        map.put("message", message);
        if (isStatusSuccess(returnstatus)) {
            nodeList = doc.getElementsByTagName("successCounts");
            String successCount = nodeList.item(0).getTextContent();
            map.put("successCount", successCount);
        }
        return map;
    }

    /**
     * Produces status and message, plus payinfo, overage and total on success; note that sendTotal
     * is stored under "total".
     */
    public static Map<String,String> queryFFTRemain(String sourceXml) throws Exception {
        Map<String,String> map = new HashMap<String,String>();
        Document doc = xmlToDocument(sourceXml);
        NodeList nodeList = doc.getElementsByTagName("returnstatus");
        String returnstatus = nodeList.item(0).getTextContent();
        map.put("status", returnstatus);
        nodeList = doc.getElementsByTagName("message");
        String message = nodeList.item(0).getTextContent();
        map.put("message", message);
        if(isStatusSuccess(returnstatus)){
            nodeList = doc.getElementsByTagName("payinfo");
            String payinfo = nodeList.item(0).getTextContent();
            nodeList = doc.getElementsByTagName("overage");
            String overage = nodeList.item(0).getTextContent();
            nodeList = doc.getElementsByTagName("sendTotal");
            String sendTotal=nodeList.item(0).getTextContent();
            map.put("payinfo", payinfo);
            map.put("overage", overage);
            map.put("total", sendTotal);
        }
        return map;
    }

    public static boolean isStatusSuccess(String status) {
        // Accepts both spellings and compares case-sensitively, so null or "success" returns
        // false.
        return "Success".equals(status) || "Sucess".equals(status);
    }

    /**
     * Reads only the first message element and ignores any status.
     */
    public static Map<String, String> getCheckKewordResult(String sourceXml) throws Exception {
        Map<String,String> map = new HashMap<String,String>();
        Document doc = xmlToDocument(sourceXml);
        NodeList nodeList = doc.getElementsByTagName("message");
        String message = nodeList.item(0).getTextContent();
        map.put("message", message);
        return map;
    }

    private static Document xmlToDocument(String xml) throws Exception {
        ByteArrayInputStream bais = null;
        Document doc = null;
        try {
            bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            // The stream is closed in finally even when parsing throws, and the exception still
            // propagates.
            doc = dbf.newDocumentBuilder().parse(bais);
        } finally {
            if (bais != null) {
                bais.close();
            }
        }
        return doc;
    }

}
