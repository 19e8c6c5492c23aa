package talrofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.io.CopyUtils;

/**
 * Encapsulates information about the specified page and how to get the associated rendering or render related information.
 *
 */
public class Page {
	// #region public Page object liturgy

	/**
	 * Document object associated with the page object.
	 */
	public Document document;

	/**
	 * Zero based page index within the document.
	 */
	public int zeroBasedPageNumber;

	/**
	 * If true SVG pages are desired.
	 */
	public boolean vectorOutputDesired;

	private ServiceLocator serviceLocator;

	/**
	 * Initializes new instance for the specified page of a document.
	 * 
	 * @param serviceLocator A service locator for system objects
	 * @param documentID Document name or path and name
	 * @param zeroBasedPageNumber Specifies the page to be viewed
	 * @param uniqueIdentifier Optional identifier to associate instances of document with another assembly objects
	 * @param vectorOutputDesired If true SVG pages are desired.
	 */
	public Page(ServiceLocator serviceLocator, String documentID, int zeroBasedPageNumber, String uniqueIdentifier, boolean vectorOutputDesired) {
		this.serviceLocator = serviceLocator;
		// Each Page builds its own Document, so the Document mutex does not coordinate across
		// pages; only the marker file does.
		document = new Document(serviceLocator, documentID, uniqueIdentifier);
		this.zeroBasedPageNumber = zeroBasedPageNumber;
		this.vectorOutputDesired = vectorOutputDesired;
	}

	// #endregion

	// #region Page interface implementation

	/**
	 * Gets page attribute data that is valid for all page representations.
	 * 
	 * @return Page attribute data that is valid for all page representations.
	 * @throws IOException A system IO error occured
	 */
	public String getAttributes() throws IOException {
		String extension = "png";
		if (document.checkDocumentforVectorContent() && vectorOutputDesired) {
			extension = "svg";
		}

		// A request for page 0 starts generation of the whole document; the waiting in
		// makeIntermediatePageAvailable relies on that run.
		if (0 == zeroBasedPageNumber) {
			this.document.beginMakingIntermediatePagesAvailable(extension);
		}

		String pageAttributesFileName = serviceLocator.resultCache.getPageAttributesFileName(this, extension);

		InputStream cachedResult = serviceLocator.resultCache.openFileIfAvailable(pageAttributesFileName);
		if (null != cachedResult) {
			StringWriter sw = new StringWriter();
			CopyUtils.copy(cachedResult, sw);
			cachedResult.close();
			return sw.toString();
		}

		// make sure image file is available
		String intermediateFileName = makeIntermediatePageAvailable(extension);

		// process image file
		String uriString = "/Page/q/0/Attributes?DocumentID=u" + URLEncoder.encode(intermediateFileName, "UTF-8") + this.document.getImagingServiceParameters();

		String attributes = serviceLocator.pccProxyServer.issueRequest(uriString);

		// The file is written only after the service answers. getBytes uses the platform default
		// charset.
		OutputStream attributesOutput = new FileOutputStream(pageAttributesFileName);
		attributesOutput.write(attributes.getBytes());
		attributesOutput.close();

		return attributes;
	}

	/**
	 * Tries in order: the target file, waiting for a background run, a png page for svg, a
	 * single-page render into the alternate file, the png path for svg, and otherwise throws.
	 */
	private String makeIntermediatePageAvailable(String extension) throws UnsupportedEncodingException {

		String intermediatePageFileName = serviceLocator.resultCache.getIntermediatePageFileName(this, extension);

		if (serviceLocator.resultCache.fileIsAvailable(intermediatePageFileName)) {
			return intermediatePageFileName;
		}

		//target file not yet created but, SCAN, maybe a creater exists
		boolean pageMayBeGeneratedSoon = false;
		// Looks at this page and up to five earlier pages. Page 3 checks pages 3 to 0 and then
		// reaches -1, which counts as yes. Page 10 with none of pages 5 to 10 present skips the
		// wait.
		for (int i = 0; i <= 5; ++i) {
			int testPageNumber = zeroBasedPageNumber - i;
			if (testPageNumber < 0) {
				pageMayBeGeneratedSoon = true;
				break;
			}

			// Built only to compute a file name.
			Page testPage = new Page(serviceLocator, this.document.documentID, testPageNumber, this.document.uniqueIdentifierTag, false);
			String testFileName = serviceLocator.resultCache.getIntermediatePageFileName(testPage, extension);

			File testFile = new File(testFileName);
			if (testFile.exists()) {
				pageMayBeGeneratedSoon = true;
				break;
			}
		}

		String alternateIntermediatePageFileName = serviceLocator.resultCache.getAlternateIntermediatePageFileName(this, extension);

		if (pageMayBeGeneratedSoon) {
			// 15 polls of 100 ms give 1.5 seconds. Page 0 gets 30 polls, 3 seconds, since the run
			// starts there.
			int iterations = 15;
			if (0 == this.zeroBasedPageNumber) {
				iterations += 15;
			}
			for (int iteration = 0; iteration < iterations; ++iteration) {
				if (serviceLocator.resultCache.fileIsAvailable(intermediatePageFileName)) {
					return intermediatePageFileName;
				} // use alt in place of target if it is available
				else if (serviceLocator.resultCache.fileIsAvailable(alternateIntermediatePageFileName)) {
					return alternateIntermediatePageFileName;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ein) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		// An svg request can be answered with an existing png page.
		if (extension.equals("svg")) {
			String pngFileName = serviceLocator.resultCache.getIntermediatePageFileName(this, "png");
			if (serviceLocator.resultCache.fileIsAvailable(pngFileName)) {
				return pngFileName;
			}
		}

		// generate this single page directly into the alternate file
		String sourceDocumentFileName = this.document.makeSourceDocumentAvailable();
		// The service takes 1-based page numbers, so index 0 is sent as pages=1.
		String uriString = "/convert2swf?source=" + URLEncoder.encode(sourceDocumentFileName, "UTF-8") + "&target=" + URLEncoder.encode(alternateIntermediatePageFileName, "UTF-8") + "&pages=" + (zeroBasedPageNumber + 1);
		if ("svg".equals(extension)) {
			uriString = uriString + this.document.getImagingServiceParameters();
		}

		// Request errors are ignored; the outcome is judged only by whether the alternate file
		// exists.
		try {
			serviceLocator.pccProxyServer.issueRequest(uriString);
		} catch (Exception ignore) {

		}

		if (serviceLocator.resultCache.fileIsAvailable(alternateIntermediatePageFileName)) {
			return alternateIntermediatePageFileName;
		}
		if (extension.equals("svg")) {
			// The png path never recurses again, so there is at most one extra level.
			return makeIntermediatePageAvailable("png");
		} else {
			throw new RuntimeException("File cannot be created: " + alternateIntermediatePageFileName);
		}
	}

	/**
	 * Generates a request to return the page and issues that request to the imaging service.
	 * 
	 * @param requestedFileType Type of file requested
	 * 
	 * @return A stream containing the requested page data
	 * @throws IOException A system IO error occured
	 */
	public InputStream getPage(String requestedFileType) throws IOException {

		// Only svg and swf are accepted here; png is served through getScaledPage and getTile.
		if (!"svg".equals(requestedFileType) && !"swf".equals(requestedFileType)) {
			throw new RuntimeException("Unacceptable value, requestedFileType");

		}
		if ("svg".equals(requestedFileType) && !document.checkDocumentforVectorContent()) {
			throw new RuntimeException("Document does not support, requestedFileType");
		}

		if (0 == zeroBasedPageNumber) {
			if (!"svg".equals(requestedFileType)) {
				this.document.beginMakingIntermediatePagesAvailable(requestedFileType);
			} else {
				this.document.beginMakingIntermediatePagesAvailable("svg");
			}
		}

		// Can return the alternate or png file name instead of the requested one. The caller must
		// close the stream.
		String intermediatePageFileName = makeIntermediatePageAvailable(requestedFileType);

		InputStream resultStream = new FileInputStream(intermediatePageFileName);
		return resultStream;
	}

	/**
	 * Generates a request to return a scaled version of an original page and issues that request to the imaging service.
	 * 
	 * @param scale Scale factor relative to the original page size
	 * @param requestedFileType Type of file requested
	 * @return A stream containing the requested page data
	 * @throws IOException A system IO error occured
	 */
	public InputStream getScaledPage(double scale, String requestedFileType) throws IOException {
		// Only jpeg and png are accepted; the source is always the png intermediate page.
		if (!"jpeg".equals(requestedFileType) && !"png".equals(requestedFileType)) {
			throw new RuntimeException("Unacceptable value requestedFileType");
		}

		if (0 == zeroBasedPageNumber) {
			this.document.beginMakingIntermediatePagesAvailable("png");
		}

		String scaledPageFileName = serviceLocator.resultCache.getScaledPageFileName(this, scale, requestedFileType);

		InputStream resultStream = serviceLocator.resultCache.openFileIfAvailable(scaledPageFileName);
		if (null != resultStream) {
			return resultStream;
		}

		String intermediatePageFileName = makeIntermediatePageAvailable("png");

		// The scale is sent as a percentage: 0.5 becomes "50.0".
		String uriString = "/convert2swf?source=" + URLEncoder.encode(intermediatePageFileName, "UTF-8") + "&target=" + URLEncoder.encode(scaledPageFileName, "UTF-8") + "&pages=1&scale=" + scale * 100.0;
		this.serviceLocator.pccProxyServer.issueRequest(uriString);

		// Throws FileNotFoundException if the service did not write the target file.
		resultStream = new FileInputStream(scaledPageFileName);
		return resultStream;
	}

	/**
	 * 
	 * Generates a request to return a tile of a scaled version of an original page and issues that request to the imaging service.
	 * 
	 * @param scale Scale factor relative to the original page size
	 * @param x The horizontal pixel offset into the scaled page to retrieve tile data
	 * @param y The vertical pixel offset into the scaled page to retrieve tile data
	 * @param width The number of horizontal pixels for the tile
	 * @param height The number of vertical pixels for the tile
	 * @param requestedFileType Type of file requested
	 * @return A stream containing the requested page data
	 * @throws IOException A system IO error occured
	 */
	public InputStream getTile(double scale, int x, int y, int width, int height, String requestedFileType) throws IOException {
		if (!"jpeg".equals(requestedFileType) && !"png".equals(requestedFileType)) {
			throw new RuntimeException("Unacceptable value requestedFileType");
		}

		if (0 == zeroBasedPageNumber) {
			this.document.beginMakingIntermediatePagesAvailable("png");
		}

		String tileFileName = serviceLocator.resultCache.getTileFileName(this, scale, x, y, width, height, requestedFileType);

		InputStream resultStream = serviceLocator.resultCache.openFileIfAvailable(tileFileName);
		if (null != resultStream) {
			return resultStream;
		}

		String intermediatePageFileName = makeIntermediatePageAvailable("png");

		// For example, scale 2.0, x 0, y 256 and a 256 by 256 tile give "200.0,0,256,256,256".
		String uriString = "/convert2swf?source=" + URLEncoder.encode(intermediatePageFileName, "UTF-8") + "&target=" + URLEncoder.encode(tileFileName, "UTF-8") + "&pages=1&maketile=" + scale * 100.0 + "," + x
				+ "," + y + "," + width + "," + height;
		this.serviceLocator.pccProxyServer.issueRequest(uriString);

		resultStream = new FileInputStream(tileFileName);
		return resultStream;
	}

	// #endregion

}
