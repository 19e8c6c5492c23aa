package talrofen;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Holds the application settings, read from the context parameters of web.xml */
public class ApplicationConfig {

	/**
	 * Keyed by param-name, so a name given twice keeps its last value. A parameter that is absent
	 * gives null from every getter.
	 */
	private Map<String, String> contextParameters = new HashMap<String, String>();

	/**
	 * Initializes a new instance from the context parameters of a web.xml file
	 * 
	 * @param webXml Location of the web.xml file
	 * @throws IOException The file cannot be read or parsed
	 */
	public ApplicationConfig(URL webXml) throws IOException {
		InputStream inputStream = webXml.openStream();
		try {
			NodeList parameters = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getElementsByTagName("context-param");
			for (int i = 0; i < parameters.getLength(); ++i) {
				Element parameter = (Element) parameters.item(i);
				contextParameters.put(getText(parameter, "param-name"), getText(parameter, "param-value"));
			}
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup and XML errors are wrapped so that callers handle a single exception
			// type.
			throw new IOException(e);
		} finally {
			// Closed even when parsing fails.
			inputStream.close();
		}
	}

	private static String getText(Element parent, String tagName) {
		// A context-param without param-name or param-value throws NullPointerException here, not
		// IOException. The trim drops the line breaks and indentation that web.xml layout puts
		// around a value.
		return parent.getElementsByTagName(tagName).item(0).getTextContent().trim();
	}

	/**
	 * Gets the base URL of the imaging service
	 */
	public String getImagingService() {
		return contextParameters.get("ImagingService");
	}

	/**
	 * Gets the folder that holds the cached results
	 */
	public String getTempcacheFolder() {
		return contextParameters.get("TempcacheFolder");
	}

	/**
	 * Gets the folder that holds the source documents
	 */
	public String getDocumentFolder() {
		return contextParameters.get("DocumentFolder");
	}

	/**
	 * Gets whether source documents are uploaded to the tempcache folder rather than read from the document folder
	 */
	public boolean getWebUpLoadSourceFile() {
		// A missing value, or anything but "true" in any case, reads as false.
		return Boolean.parseBoolean(contextParameters.get("WebUpLoadSourceFile"));
	}
}
