/*
 * Reads an authentication reply body as UTF-8 XML, finds the first Result element anywhere in the
 * document and copies three attribute values from its direct children into fields. The getters
 * then return those fields. parseResult must run before the getters mean anything; until a
 * matching child has been seen, each getter returns null. The fields are never reset between
 * calls, so a later parse that lacks a child keeps the value left by an earlier one.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Classes for parsing result(xml) information
 *
 */
public class RTSearchAuthParser {
    private String resultTag  = "Result";
    private String statusTag = "Status";
    private String codeAttribute = "code";
    private String authTag = "Auth";
    private String intervalTag = "Interval";
    /**
     * Both Auth and Interval read the attribute named here, not codeAttribute; only Status uses
     * codeAttribute.
     */
    private String statusAttribute = "status";

    private Node resultNode;
    private String statusCode;
    private String authStatus;
    private String authInterval;
    
    public boolean parseResult(HttpEntity entity) throws Exception {
        String returnString = EntityUtils.toString(entity, "UTF-8");
        DocumentBuilder documentBuilder = DocumentBuilderFactory
                .newInstance().newDocumentBuilder();
        // never resolve external entities from the response
        documentBuilder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Returning an empty source rather than null matters, because with null the parser
                // would fall back to opening the systemId itself.
                return new InputSource(new StringReader(""));
            }
        });
        InputSource is = new InputSource(new StringReader(returnString));
        Document document = documentBuilder.parse(is);
        
        NodeList results = document.getElementsByTagName(resultTag);
        
        // Returns false only when there is no Result element; a malformed body makes parse throw
        // instead. getElementsByTagName matches exact case, unlike the case-insensitive child
        // checks below.
        if (results != null && results.getLength() != 0) {
            resultNode = results.item(0);
        } else {
            return false;
        }
        
        if (resultNode != null) {
            NodeList infos = resultNode.getChildNodes();
            if (infos != null) {
                // Children are scanned in document order, so if Status, Auth or Interval appears
                // more than once, the last one's attribute wins. Text and comment children have
                // names such as #text and match none of the branches.
                for (int i = 0; i < infos.getLength(); i++) {
                    Node node = infos.item(i);
                    if (node.getNodeName().equalsIgnoreCase(statusTag)) {
                        if (node.hasAttributes()) {
                            Node proc = node.getAttributes().getNamedItem(codeAttribute);
                            if (proc != null) {
                                statusCode = proc.getNodeValue();
                            }
                        }
                    } else if (node.getNodeName().equalsIgnoreCase(authTag)) {
                        // No hasAttributes check is needed because a node named Auth is an
                        // element, and getAttributes on an element returns a map rather than null.
                        // A missing attribute just leaves the field unchanged.
                        Node auth = node.getAttributes().getNamedItem(statusAttribute);
                        if (auth != null) {
                            authStatus = auth.getNodeValue();
                        }
                    } else if (node.getNodeName().equalsIgnoreCase(intervalTag)) {
                        Node interval = node.getAttributes().getNamedItem(statusAttribute);
                        if (interval != null) {
                            authInterval = interval.getNodeValue();
                        }
                    }
                }
            }
        }
        // true means a Result was found, not that any of the three values was set.
        return true;
    }
    
    public String getStatusCode() {
        return statusCode;
    }
    
    public String getAuthStatus() {
        return authStatus;
    }
    
    public String getAuthInterval() {
        return authInterval;
    }
    
}
