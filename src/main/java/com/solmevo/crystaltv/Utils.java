/*
 * Static helpers: hex MD5 of a string, swapping server hosts in a URL, and reading a registration
 * code from an XML reply.
 */
package com.solmevo.crystaltv;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utils {
	
	public static String md5(String in) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, UTF-8 on Android.
		digest.update(in.getBytes());
		byte[] b = digest.digest();
		StringBuffer hash = new StringBuffer();
		for (int i = 0; i < b.length; ++i) {
			// Masking makes each byte 0 to 255 before conversion, e.g. byte -1 becomes 255 and
			// appends "ff".
			hash.append(Integer.toHexString(b[i] & 0xFF));
		}
		return hash.toString();
	}
	
	public static String balanceUrl(String in) {
		return in.replaceAll("http://[a-z0-9.:]+", ApplicationInfo.getInstance().getServiceHostName());
	}
	
	public static int extractRegistrationCode(String serverResponse) {
		int ret;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Запрещаем DOCTYPE, чтобы не разрешались внешние сущности; если парсер не поддерживает признак, продолжаем без него
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(
					serverResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>",""))));
			NodeList results = doc.getDocumentElement().getElementsByTagName("login");
			
			// Returned when no login element exists; with several, the last one's code wins.
			ret = 1000;
			for (int i = 0; i < results.getLength(); ++i) {
				Element e = (Element) results.item(i);
				ret = Integer.parseInt(e.getAttribute("code"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing or non-numeric code attribute, returns 501.
			ret = 501;
		}
		return ret;
	}
}
