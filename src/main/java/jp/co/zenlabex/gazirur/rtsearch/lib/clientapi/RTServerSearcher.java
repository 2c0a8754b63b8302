/*
 * Posts a raw feature to a search server and turns its XML answer into SearchResult objects. Each
 * call builds a fresh client and checks the HTTP status. It then parses the body, checks the first
 * Status element against AuthConfig.statusCodeOk, and reads every Item in document order. Any
 * failure gives null, while an OK answer with no Item gives an empty list, so callers can tell a
 * failed search from one with no hits.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.zenlabex.gazirur.rtsearch.lib.bean.SearchResult;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unnamed.AuthConfig;

/**
 * Searches features on a search server.
 *
 */
public class RTServerSearcher {

	/**
	 * The full URL the feature is posted to, not just a host name.
	 */
	private String host;

	private int timeoutMs;

	public RTServerSearcher(String host, int timeoutMs) {
		this.host = host;
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Posts the feature to the server and reads its answer:
	 * &lt;Result&gt;&lt;Status code="..."/&gt;&lt;Item id="..." score="..."/&gt;...&lt;/Result&gt;
	 *
	 * @param feature Feature.
	 *
	 * @return List of SearchResult objects, best first; null if the search failed.
	 */
	public List<SearchResult> search(byte[] feature) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// Only the connection setup is bounded by timeoutMs; no socket read timeout is set
			// here.
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutMs);

			HttpPost httpPost = new HttpPost(host);
			httpPost.setEntity(new ByteArrayEntity(feature));
			HttpResponse httpResp = httpClient.execute(httpPost);

			int respStatus = httpResp.getStatusLine().getStatusCode();
			if (respStatus != HttpStatus.SC_OK) {
				Log.e("RTSearchLib", "HTTP Status is " + respStatus);
				return null;
			}

			// EntityUtils takes the charset from the answer's Content-Type when one is given, else
			// UTF-8.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new InputSource(new StringReader(EntityUtils.toString(httpResp.getEntity(), "UTF-8"))));
			NodeList status = document.getElementsByTagName("Status");
			// Only the first Status element counts, wherever it sits; a missing code attribute
			// fails the check as well.
			if (status.getLength() == 0 || !AuthConfig.statusCodeOk.equals(((Element) status.item(0)).getAttribute("code"))) {
				Log.e("RTSearchLib", "search server answered no OK status.");
				return null;
			}

			List<SearchResult> ret = new ArrayList<SearchResult>();
			NodeList items = document.getElementsByTagName("Item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				SearchResult res = new SearchResult();
				// A missing or non-numeric id or score throws NumberFormatException, which the
				// catch below turns into null for the whole search. Items keep the server's order;
				// nothing sorts them here.
				res.setId(Integer.parseInt(item.getAttribute("id")));
				res.setScore(Double.parseDouble(item.getAttribute("score")));
				ret.add(res);
			}
			return ret;
		} catch (Exception e) {
			Log.e("RTSearchLib", "failed to connect search server. " + e);
			return null;
		}
	}
}
