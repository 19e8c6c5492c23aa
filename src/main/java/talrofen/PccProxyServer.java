package talrofen;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import org.apache.commons.io.CopyUtils;

/** Forwards requests to the imaging service and returns its responses */
public class PccProxyServer {

	ServiceLocator serviceLocator;

	/**
	 * Issues query request to imaging service
	 * 
	 * @param uriString The URL query string
	 * @return Query result
	 * @throws IOException A system IO error occured
	 */
	public String issueRequest(String uriString) throws IOException {
		// The path must start with "/" and carry its own query, because it is appended straight to
		// the configured base address.
		String fullUriString = this.serviceLocator.applicationConfig.getImagingService() + uriString;
		URL url = new URL(fullUriString);

		// For HTTP, an error status throws IOException here. The body is read fully into memory
		// and decoded with the platform default charset.
		InputStream inputStream = url.openStream();
		StringWriter writer = new StringWriter();

		try {
			CopyUtils.copy(inputStream, writer);
		} finally {
			inputStream.close();
		}
		return writer.toString();
	}

	/**
	 * Initializes a new instance with the proxy configuration settings
	 * 
	 * @param serviceLocator A service locator for system objects
	 */
	public PccProxyServer(ServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
	}
}
