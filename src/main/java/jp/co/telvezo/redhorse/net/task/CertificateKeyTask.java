/*
 * Requests certificates by a POST to "/support/get_certificate" with the API key and certificate
 * key as headers, and parses a 200 response as XML. Two PEM texts are picked out by XPath,
 * Base64-decoded and returned under the keys "relay" and "direct", which BaseTask copies into the
 * ResponseInfo body.
 */
package jp.co.telvezo.redhorse.net.task;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.telvezo.redhorse.net.RequestInfo;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CertificateKeyTask extends BaseTask {

	private static final String XPATH_FORMAT = "/supportinfo/connectinfo/cert[@kind=\"%s\"][@name=\"%s\"]/text()";
	private static final String KIND_DIRECT = "direct_root";
	private static final String NAME_DIRECT = "direct_root.pem";
	private static final String KIND_RELAY = "relay_root";
	private static final String NAME_RELAY = "relay_root.pem";
	public static final String RELAY_CERTIFICATE = "relay";
	public static final String DIRECT_CERTIFICATE = "direct";

	public CertificateKeyTask(ICallback callback,
	                          String url, RequestInfo reqInfo) {
		super(callback, url, reqInfo);
	}

	@Override
	protected String getUrl() {
		return _url + "/support/get_certificate";
	}

	@Override
	protected Map<String, String> getRequestHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put(OSS_API_KEY, _reqInfo.getApiKey());
		headers.put(OSS_CERTIFICATE_GET_KEY, _reqInfo.getCertificateKey());
		return headers;
	}

	@Override
	protected Map<String, String> getResponseData(InputStream is) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations where the parser supports it, to keep external entities out
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Fallback for a parser that lacks the feature: entity references are left unexpanded
			// instead.
			factory.setExpandEntityReferences(false);
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);

		XPathFactory xpfactory = XPathFactory.newInstance();
		XPath path = xpfactory.newXPath();
		String relayXpath = String.format(XPATH_FORMAT, KIND_RELAY, NAME_RELAY);
		// evaluate returns the string value of the match, and a missing node gives an empty
		// string.
		String relay = path.evaluate(relayXpath, doc);
		String directXpath = String.format(XPATH_FORMAT, KIND_DIRECT, NAME_DIRECT);
		String direct = path.evaluate(directXpath, doc);

		// Malformed Base64 makes decode throw IllegalArgumentException, which BaseTask records as
		// error code 2. Decoded bytes become text in the platform default charset.
		relay = new String(Base64.decode(relay, Base64.DEFAULT));
		direct = new String(Base64.decode(direct, Base64.DEFAULT));

		Map<String, String> map = new HashMap<>();
		map.put(RELAY_CERTIFICATE, relay);
		map.put(DIRECT_CERTIFICATE, direct);

		return map;
	}

	@Override
	protected int getFlag() {
		return FLAG_CERTIFICATE_KEY;
	}

	@Override
	protected String getRequestMethod() {
		return POST;
	}

	@Override
	protected boolean needsResponseData() {
		// Turns on the parsing above, which runs only for a 200 response.
		return true;
	}

}
