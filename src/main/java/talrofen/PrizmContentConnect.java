package talrofen;

import java.io.IOException;

/**
 * Encapsulates methods for obtaining information about PrizmContent Connect
 *
 */
public class PrizmContentConnect {

	ServiceLocator serviceLocator;

	/**
	 * Accepts digits, a dot and digits only, for example "1.2".
	 */
	static String licenseVersionChecker = "^[0-9]+\\.[0-9]+$";

	/**
	 * Four hex groups joined by hyphens, for example "0a-1b-2c-3d".
	 */
	static String licenseInitializationVectorChecker = "^[0-9a-fA-F]+-[0-9a-fA-F]+-[0-9a-fA-F]+-[0-9a-fA-F]+$";

	/**
	 * Initializes a new instance
	 */
	public PrizmContentConnect(ServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
	}

	/**
	 * Gets the target product license
	 * 
	 * @param version  Specifies the data format version
	 * @param initializationVector Value unique to the user request
	 * @param product  Specifies the product ID
	 * @return The license response from the imaging service
	 * @throws IOException A system IO error occured
	 */
	public String getLicense(String version, String initializationVector, int product) throws IOException {

		// These checks stand in for URL encoding, since both values go into the query unencoded. A
		// null value throws NullPointerException.
		if (!version.matches(licenseVersionChecker)) {
			throw new RuntimeException("Value does not match required format, version");

		}
		if (!initializationVector.matches(licenseInitializationVectorChecker)) {
			throw new RuntimeException("Value does not match required format, initializationVector");
		}

		String uriString = "/License/ClientViewer?v=" + version + "&iv=" + initializationVector + "&p=" + product;
		String responseData = serviceLocator.pccProxyServer.issueRequest(uriString);

		return responseData;
	}
}
