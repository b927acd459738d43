package com.ebay.kijiji.parser.xml;

import android.content.Context;

import com.ebay.kijiji.network.EBayAPINamespaceContext;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayAPIResponseError.Type;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Root parser for all XML parsing operations.
 */
public class EBayXMLParser {

    protected static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final String TAG = "EBayXMLParser";

    protected XPath xpath;
    protected Context context;
    /**
     * Initialize the parser with default {@link XPath}.
     */
    public EBayXMLParser(Context context) {
        // namespace
        this.xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new EBayAPINamespaceContext());
        this.context = context;
    }

    
    public EBayXMLParser(XPath xpath, Context context) {
        this.xpath = xpath;
        this.context = context;
    }

    /**
     * Parser method accepting filename/file path as an input parameter. Parse
     * input data stream of the XML passed as an argument. Returns the parsed
     * XML's root {@link Element}.
     * 
     * @param source
     *            String
     * @return {@link Element}
     * @throws IOException
     */
    public Element parse(String source, String urlRequest) throws EBayResponseException, IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(source);

            return this.parse(is, urlRequest);

        } catch (FileNotFoundException e) {
        	e.printStackTrace();
            throw e;
        } finally {
            if (is != null)
                try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
        }
    }

    /**
     * Parser method accepting input stream of the XML as an input parameter.
     * Parse input data stream of the XML passed as an argument. Returns the
     * parsed XML's root {@link Element}.
     * 
     * @param is
     *            {@link InputStream}
     * @return {@link Element}
     * @throws EBayResponseException 
     */
    public Element parse(InputStream is, String urlRequest) throws EBayResponseException {
        Document doc = null;
        try {
            // create a new Document builder Factory
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Applied before the builder is created, because features set on the factory only
            // affect builders made afterwards.
            disableExternalEntities(dbf);

            DocumentBuilder dp = dbf.newDocumentBuilder();

            doc = dp.parse(is);
        } catch (Exception e) {
            EBayResponseException logException = EBayResponseManager.getInstance().createParseDataResponseErrorConnectionException(e,
                    urlRequest);
            throw logException;
        }

        // A well-formed error document is still reported as a failure: the EBayResponseException
        // thrown inside this try is caught below and rewrapped by the response manager, so callers
        // never receive it directly.
        try {
            List<EBayAPIResponseError> arrayList = this.parseError(doc.getDocumentElement(), urlRequest);
            if (arrayList != null && arrayList.size() > 0) {
                throw new EBayResponseException(arrayList);
            }
        } catch (Exception e) {
            EBayResponseException logException = EBayResponseManager.getInstance().createParseDataResponseErrorConnectionException(e,
                    urlRequest);
            throw logException;
        }

        // return root element
        return doc.getDocumentElement();
    }
   
    /**
     * Parses an error response stream.
     * @param is
     *            {@link InputStream}
     * @param urlRequest
     *            the requested URL
     * @return the resulting exception, or null if the stream holds no errors
     */
    public EBayResponseException parseError(InputStream is, String urlRequest){
    	// Never throws. It returns null when the document parses and is not an api-base-error
    	// element, and returns an exception object otherwise, including for unreadable input.
    	EBayResponseException ebRespException = null;
    	Document doc = null;
        try {
            // create a new Document builder Factory
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            disableExternalEntities(dbf);

            DocumentBuilder dp = dbf.newDocumentBuilder();

            doc = dp.parse(is);
        } catch (Exception e) {
            ebRespException = EBayResponseManager.getInstance().createParseDataResponseErrorConnectionException(e,
                    urlRequest);
        }

        // If the first parse failed, doc is null and this throws a NullPointerException; the catch
        // below then replaces the earlier exception with one built from that error.
        try {
            List<EBayAPIResponseError> arrayList = this.parseError(doc.getDocumentElement(), urlRequest);
            if (arrayList != null && arrayList.size() > 0) {
            	ebRespException = new EBayResponseException(arrayList);
            }
        } catch (Exception e) {
        	ebRespException = EBayResponseManager.getInstance().createParseDataResponseErrorConnectionException(e,
                    urlRequest);
        }

        return ebRespException;
    }

    // Turns off external entity resolution where the parser supports it.
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try {
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }
    
    /**
     * Parse the feed error.
     * 
     * @param element
     *            element
     * @return list of errors
     */
    protected List<EBayAPIResponseError> parseError(Element element, String urlRequest) {
        // Any root other than api-base-error means "no error" and returns null, which callers
        // treat the same as an empty list.
        if (!"api-base-error".equals(element.getNodeName())) {
            return null;
        }
        List<EBayAPIResponseError> errorList = new ArrayList<EBayAPIResponseError>();

        NodeList childrenNodes = element.getChildNodes();

        // A 401 status is reported as a single token-expired error, and the child error lists are
        // then not read at all.
        if(element.hasAttribute("http-status-code") && element.getAttribute("http-status-code").equals(String.valueOf(401))){
        	EBayAPIResponseError eBayAPIResponceError = new EBayAPIResponseError(Type.TokenExpried);
        	eBayAPIResponceError.setUrlRequest(urlRequest);
        	errorList.add(eBayAPIResponceError);
        }
        else{
	        // parsing the values from the error object
	        for (int i = 0; i < childrenNodes.getLength(); i++) {
	            if (childrenNodes.item(i) instanceof Element) {
	                Element iteratorElement = (Element) childrenNodes.item(i);
	
	                // api-errors handling
	                if ("api-errors".equals(iteratorElement.getNodeName())) {
	                    NodeList apiErrorParent = iteratorElement.getChildNodes();
	                    List<EBayAPIResponseError> apiErrorSubList = this.parseAPIErrorsList(apiErrorParent, urlRequest);
	                    errorList.addAll(apiErrorSubList);
	                }
	                // api-field-errors handling
	                else if ("api-field-errors".equals(iteratorElement.getNodeName())) {
	                    NodeList apiFieldErrorsParent = iteratorElement.getChildNodes();
	                    // Each api-field-error yields one error. Its message is the field-xpath
	                    // text, unless an api-errors child comes later in the same element; in
	                    // that case the message of the first nested error replaces it.
	                    if (apiFieldErrorsParent.getLength() > 0) {
	                        for (int j = 0; j < apiFieldErrorsParent.getLength(); j++) {
	                            if (apiFieldErrorsParent.item(j) instanceof Element) {
	                                Element apiFieldErrorElement = (Element) apiFieldErrorsParent.item(j);
	                                NodeList apiFieldErrorsNl = apiFieldErrorElement.getChildNodes();
	                                // As in example:
	                                // <api-field-error>
	                                // <field-xpath>/contact-email</field-xpath>
	                                // <api-errors>
	                                // <error>Invalid Email Address</error>
	                                // </api-errors>
	                                // </api-field-error>
	                                EBayAPIResponseError apiErrorTmp = new EBayAPIResponseError(Type.ErrorMsgFromServer);
	                                for (int k = 0; k < apiFieldErrorsNl.getLength(); k++) {
	                                    if (apiFieldErrorsNl.item(k) instanceof Element) {
	                                        if ("field-xpath".equals(apiFieldErrorsNl.item(k).getNodeName())) {
	                                            Element fieldXPathElement = (Element) apiFieldErrorsNl.item(k);
	                                            apiErrorTmp.setUrlRequest(urlRequest);
	                                            apiErrorTmp.setErrorMessage(fieldXPathElement.getTextContent());
	                                            apiErrorTmp.setFieldXPath(fieldXPathElement.getTextContent());
	
	                                        }
	                                    }
	                                    if (apiFieldErrorsNl.item(k) instanceof Element) {
	                                        if ("api-errors".equals(apiFieldErrorsNl.item(k).getNodeName())) {
	                                            NodeList apiErrorsNl = apiFieldErrorsNl.item(k).getChildNodes();
	                                            List<EBayAPIResponseError> apiErrorSubList = this.parseAPIErrorsList(apiErrorsNl,
	                                                    urlRequest);
	                                            apiErrorTmp.setUrlRequest(urlRequest);
	                                            // Throws IndexOutOfBoundsException when api-errors
	                                            // has no element children; through parse this
	                                            // surfaces as a parse-data exception.
	                                            apiErrorTmp.setErrorMessage(apiErrorSubList.get(0).getErrorMessage());
	                                        }
	                                    }
	                                }
	                                errorList.add(apiErrorTmp);
	                            }
	                        }
	                    }
	                }
	            }
	        }
        }
        return errorList;
    }
 
    /**
     * Method for parsing items structure: <error type="error"
     * xml:lang="en">Cannot be empty</error>
     * 
     * @param nl
     *            NodeList
     * @return parsed list of errors
     */
    private List<EBayAPIResponseError> parseAPIErrorsList(NodeList nl, String urlRequest) {
        List<EBayAPIResponseError> retLst = new ArrayList<EBayAPIResponseError>();

        EBayAPIResponseError apiError = null;

        if (nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i) instanceof Element) {
                    NodeList apiErrorKeyNl = ((Element) nl.item(i)).getChildNodes();
                    int found = retLst.size();
                    for (int j = 0; j < apiErrorKeyNl.getLength(); j++) {
                        if (apiErrorKeyNl.item(j) instanceof Element) {
                            // example:
                            // <api-errors>
                            // <error type="error" xml:lang="en">bad request
                            // body (missing passwordd)</error>
                            // <error type="error" xml:lang="en">bad password
                            // length</error>
                            // </api-error>
                            //
                            // The text of each child element becomes one error.
                            Element errorElement = (Element) apiErrorKeyNl.item(j);
                            apiError = new EBayAPIResponseError(Type.ErrorMsgFromServer);
                            apiError.setUrlRequest(urlRequest);
                            apiError.setErrorMessage(errorElement.getTextContent());
                            retLst.add(apiError);
                        }
                    }
                    if (retLst.size() == found) {
                        // An error with no child elements, as in the example, gives its own text.
                        apiError = new EBayAPIResponseError(Type.ErrorMsgFromServer);
                        apiError.setUrlRequest(urlRequest);
                        apiError.setErrorMessage(nl.item(i).getTextContent());
                        retLst.add(apiError);
                    }

                }
            }
        }
        return retLst;
    }

    // //////////////////////////////////////////////////
    // Helper methods for acquiring values
    // //////////////////////////////////////////////////

    /**
     * @param xpathQuery
     *            String
     * @param element
     *            {@link Element}
     * @return String
     */
    protected String getStringValue(String xpathQuery, Element element) {
        String retValue = null;
        try {
            retValue = this.xpath.compile(xpathQuery).evaluate(element);
        } catch (Exception ex) {
        }
        return retValue;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return Integer
     */
    public int getIntValue(String xpathQuery, Element element) {
        String tmpValue = this.getStringValue(xpathQuery, element);
        int retValue = 0;
        if (tmpValue != null) {
            try {
                retValue = Integer.parseInt(tmpValue);
            } catch (Exception ex) {
            }
        }
        return retValue;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return Long
     */
    public long getLongValue(String xpathQuery, Element element) {
        String tmpValue = this.getStringValue(xpathQuery, element);
        long retValue = 0;
        if (tmpValue != null) {
            try {
                retValue = Long.parseLong(tmpValue);
            } catch (Exception ex) {
            }
        }
        return retValue;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return Float
     */
    public float getFloatValue(String xpathQuery, Element element) {
        String tmpValue = this.getStringValue(xpathQuery, element);
        float retValue = 0.0f;
        if (tmpValue != null) {
            try {
                retValue = Float.parseFloat(tmpValue);
            } catch (Exception ex) {
            }
        }
        return retValue;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return Boolean
     */
    public boolean getBooleanValue(String xpathQuery, Element element) {
        String tmpValue = this.getStringValue(xpathQuery, element);
        boolean retValue = false;
        if (tmpValue != null) {
            try {
                retValue = "true".equals(tmpValue);
            } catch (Exception ex) {
            }
        }
        return retValue;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return Date
     */
    public Date getDateValue(String xpathQuery, Element element) {
        long timeInMilliseconds = this.getLongValue(xpathQuery, element);
        Date retValue = null;
        try {
            retValue = new Date(timeInMilliseconds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retValue;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return Date
     */
    public Date getDateValue(String xpathQuery, String pattern, Element element) {
        String timeInMilliseconds = this.getStringValue(xpathQuery, element);
        Date retValue = null;
        try {
            if (timeInMilliseconds != null && !"".equals(timeInMilliseconds)) {

                // parse the value with the given pattern
                SimpleDateFormat dfm = new SimpleDateFormat(pattern);
                retValue = dfm.parse(timeInMilliseconds);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retValue;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return {@link NodeList}
     */
    public NodeList getNodeList(String xpathQuery, Element element) {
        NodeList retNodeList = null;
        try {
            retNodeList = (NodeList) this.xpath.compile(xpathQuery).evaluate(element, XPathConstants.NODESET);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retNodeList;
    }

    /**
     * @param xpathQuery
     * @param element
     * @return {@link Node}
     */
    public Node getNode(String xpathQuery, Element element) {
        Node retNode = null;
        try {
            retNode = (Node) this.xpath.compile(xpathQuery).evaluate(element, XPathConstants.NODE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retNode;
    }

}
