package talrofen;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.io.CopyUtils;

/**
 * Encapsulates information about documents and provides methods to use documents.
 *
 */
public class Document {

	/**
	 * Guards the marker check-and-create so two threads on this same instance cannot both start
	 * page generation. It is per instance, so separate Document objects are kept apart only by the
	 * marker file.
	 */
	private final Object mutex = new Object();

	public static enum ViewerType {
		Html5,
		Flash;
	};

	/**
	 * Identifier for the document, typically a file name.
	 */
	public String documentID;

	/**
	 * Used to uniquely associate this object with an associated real world object. 
	 */
	public String uniqueIdentifierTag;

	/**
	 * Gets the name of the folder that the source file is located in.
	 */
	public String documentFolder;

	/**
	 * Document information, such as page count.
	 */
	public DocumentAttributes documentInformation;

	private ServiceLocator serviceLocator;

	private String imagingServiceParameters;

	/**
	 * Initializes new instance from the specified document identifier and unique identifier.
	 * 
	 * @param serviceLocator A service locator for system objects
	 * @param documentID Document name or path and name
	 * @param uniqueIdentifier Optional identifier to associate instances of document with another assembly objects
	 */
	public Document(ServiceLocator serviceLocator, String documentID, String uniqueIdentifier) {
		this.serviceLocator = serviceLocator;
		// Only the file name is kept as the identifier and the parent path goes to documentFolder;
		// for example "docs/a.pdf" gives "a.pdf" and "docs".
		this.documentID = (new File(documentID)).getName();
		String folder = (new File(documentID).getParent());
		if (!Utils.isEmpty(folder)) {
			documentFolder = folder;
		} else {
			documentFolder = "";
		}
		documentInformation = new DocumentAttributes();

		if (!Utils.isEmpty(uniqueIdentifier)) {
			// A non-empty tag always ends with "_" because it is used as a file name prefix: "abc"
			// becomes "abc_", and "abc_" stays as it is.
			if (uniqueIdentifier.lastIndexOf("_") == uniqueIdentifier.length() - 1) {
				uniqueIdentifierTag = uniqueIdentifier;
			} else {
				uniqueIdentifierTag = uniqueIdentifier + "_";
			}
		} else {
			uniqueIdentifierTag = "";
		}
	}

	/**
	 * Initializes a new instance with a generated document identifier.
	 * 
	 * @param serviceLocator A service locator for system objects
	 */
	public Document(ServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;

		// A random identifier with an empty folder, so the source file name comes from the result
		// cache.
		UUID uuid = UUID.randomUUID();
		this.documentID = uuid.toString();
		this.documentFolder = "";
		this.uniqueIdentifierTag = "";

		documentInformation = new DocumentAttributes();
		imagingServiceParameters = "";
	}

	public String getImagingServiceParameters() {
		// Never returns null; the value is appended straight onto request query strings, so a
		// non-empty value needs its own leading separator.
		return imagingServiceParameters == null ? "" : imagingServiceParameters;
	}

	public void beginMakingIntermediatePagesAvailable(final String fileExtension) {
		// Runs before the marker check, so with web upload enabled this call can block for about
		// 30 seconds waiting for the source.
		String sourceDocumentFileName = makeSourceDocumentAvailable();

		String markerFileName = serviceLocator.resultCache.getIntermediatePageGenerationMarkerFileName(this, fileExtension);

		// If the marker exists, a run for this document and extension has already started and
		// nothing else is done. The marker is removed only when generation fails with an
		// IOException.
		synchronized (mutex) {
			File f = new File(markerFileName);
			if (f.exists()) {
				return;
			}

			// A failure to create the marker is ignored and generation still goes ahead.
			try {
				RandomAccessFile raf = new RandomAccessFile(markerFileName, "rw");
				raf.close();
			} catch (IOException e) {
			}
		}

		// use secondary marker to prevent regeneration
		if (!Utils.isEmpty(imagingServiceParameters) && fileExtension.equals("svg")) {
			// With imaging parameters set, an svg run also claims the png marker, so later png
			// requests for page 0 return early instead of starting a second run.
			markerFileName = serviceLocator.resultCache.getIntermediatePageGenerationMarkerFileName(this, "png");
			File f = new File(markerFileName);
			if (!f.exists()) {
				try {
					RandomAccessFile m = new RandomAccessFile(markerFileName, "rw");
					m.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Runnable makeAllItemsTask = new Runnable() {
			public void run() {
				String intermediateFileNameTemplate = serviceLocator.resultCache.getIntermediatePageFileNameTemplate(Document.this, fileExtension);

				String uriString = "";
				try {
					uriString = "/convert2swf?enterprise=3&generatexml=1&source=" + URLEncoder.encode(sourceDocumentFileName, "UTF-8") + "&target="
							+ URLEncoder.encode(intermediateFileNameTemplate, "UTF-8") + Document.this.getImagingServiceParameters();
				} catch (UnsupportedEncodingException e1) {
					// UTF-8 is always supported by Java, so this is not expected to happen.
					throw new RuntimeException(e1);
				}

				String cacheFolder = Document.this.serviceLocator.applicationConfig.getTempcacheFolder();
				// Case-insensitive prefix match on tag, identifier and ".pages" removes earlier
				// page files before they are generated again.
				String filenameStart = Document.this.uniqueIdentifierTag + Document.this.documentID + ".pages";

				File folder = new File(cacheFolder);
				for (File child : folder.listFiles()) {
					if (child.getName().toLowerCase().startsWith(filenameStart.toLowerCase())) {
						child.delete();
					}
				}

				try {
					serviceLocator.pccProxyServer.issueRequest(uriString);
					// Confidence 100 makes the service store the actual page count once all pages
					// exist.
					getAttributes_PageCountDocumentContentType(100);
				} catch (IOException e) {
					e.printStackTrace();
					// let a later call make the pages again
					new File(serviceLocator.resultCache.getIntermediatePageGenerationMarkerFileName(Document.this, fileExtension)).delete();
				}
			}
		};

		// A plain thread per call that nothing waits on; the caller learns of progress only
		// through the files it produces.
		Thread thread = new Thread(makeAllItemsTask);
		thread.start();
	}

	/**
	 * Prepares for using document
	 * 
	 * This prepares the source document for the first use.
	 * @param viewerType Viewer technology being used
	 * @param supportsVector An indicator if vector system should be used
	 * @throws IOException A system IO error occured
	 */
	public void prepareForViewing(ViewerType viewerType, boolean supportsVector) throws IOException {
		// Flash always gets swf. Html5 gets svg only when the client supports vector output and
		// the document has vector content; otherwise it gets png.
		switch (viewerType) {
		case Flash:
			beginMakingIntermediatePagesAvailable("swf");
			break;
		case Html5:
			if (supportsVector && checkDocumentforVectorContent()) {
				beginMakingIntermediatePagesAvailable("svg");
			} else {
				beginMakingIntermediatePagesAvailable("png");
			}
			break;
		}
	}

	/**
	 * Makes a copy of the original source document locally available.
	 * 
	 * @return Fully qualified source document name
	 */
	public String makeSourceDocumentAvailable() {
		// With a folder, the source is read where it lies; otherwise it is read from the cache
		// location. With web upload enabled, both are replaced by the temp copy.
		String sourceDocumentFileName = "";
		if (!Utils.isEmpty(documentFolder)) {
			sourceDocumentFileName = Utils.combine(documentFolder, documentID);
		} else {
			sourceDocumentFileName = serviceLocator.resultCache.getSourceDocumentFileName(this);
		}

		if (!serviceLocator.applicationConfig.getWebUpLoadSourceFile()) {
			return sourceDocumentFileName;
		}

		sourceDocumentFileName = serviceLocator.resultCache.getTempSourceDocumentFileName(this);
		String sourceDocumentUploadedMarkerFileName = serviceLocator.resultCache.getSourceDocumentUploadedMarkerFileName(this);
		// 300 polls of 100 ms give up after about 30 seconds. An interrupt restores the flag and
		// ends in the same exception.
		int maximumIterations = 300;
		for (int i = 0; i < maximumIterations; ++i) {
			File fileCheckExists = new File(sourceDocumentUploadedMarkerFileName);
			if (fileCheckExists.exists()) {
				return sourceDocumentFileName;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ein) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		throw new RuntimeException("The source document is not available.");
	}

	// #region document atttributes

	/**
	 * Gets the number of pages in the document.
	 * 
	 * @param desiredPageCountConfidence The desired page count confidence.
	 * @return The number of pages in the document.
	 * @throws IOException A system IO error occured
	 */
	public String getAttributes_PageCount(int desiredPageCountConfidence) throws IOException {

		if (!(desiredPageCountConfidence >= 0 && desiredPageCountConfidence <= 100)) {
			throw new RuntimeException("Value must be between 0 and 100, inclusive. desiredPageCountConfidence");
		}

		// make local copy of source document, if needed, and fix the format of its filename
		String sourceDocumentFileName = makeSourceDocumentAvailable();
		// A value of -1 means not known yet. Confidence 100 is an actual count and 50 is an
		// estimate.
		int pageCount = -1;
		int pageCountConfidence = -1;

		// is information available from page count file
		String actualPageCountFileName = serviceLocator.resultCache.getActualPageCountFileName(this);

		InputStream file = serviceLocator.resultCache.openFileIfAvailable(actualPageCountFileName);
		if (file != null) {
			// read information from cache
			BufferedReader br = new BufferedReader(new InputStreamReader(file));
			try {
				String fileContent = br.readLine();
				// A missing or non-numeric first line throws NumberFormatException.
				pageCount = Integer.valueOf(fileContent);
				pageCountConfidence = 100; // an actual count, not an estimate
			} finally {
				br.close();
			}
		}

		// The actual count is fetched only when more than 50 is asked for, since an estimate at 50
		// already satisfies any lower request. For example, desired 75 with no cache file leads to
		// a totalpages request.
		if (pageCountConfidence < desiredPageCountConfidence && desiredPageCountConfidence > 50) {

			String uriString = "/convert2swf?totalpages&source=" + URLEncoder.encode(sourceDocumentFileName, "UTF-8");
			String responseBody = serviceLocator.pccProxyServer.issueRequest(uriString);
			BufferedReader bufferedReader = new BufferedReader(new StringReader(responseBody));
			pageCount = Integer.valueOf(bufferedReader.readLine());
			pageCountConfidence = 100;

			// save the information for later use
			FileWriter fw = new FileWriter(actualPageCountFileName);
			fw.write(pageCount + "");
			fw.close();

		}

		// quick lookup
		if (pageCountConfidence < desiredPageCountConfidence) {
			String fastpageCountFileName = serviceLocator.resultCache.getEstimatedPageCountFileName(this);

			InputStream estimatedPageCountFile = serviceLocator.resultCache.openFileIfAvailable(fastpageCountFileName);
			if (null != estimatedPageCountFile) {
				BufferedReader r = new BufferedReader(new InputStreamReader(estimatedPageCountFile));

				String fileContent = r.readLine();
				try {
					pageCount = Integer.valueOf(fileContent);

				} finally {
					r.close();
				}
				pageCountConfidence = 50; // a cached estimate
			}

			boolean engageFastPageCountService = pageCountConfidence < desiredPageCountConfidence;
			if (engageFastPageCountService) {

				String uriString = "/convert2swf?fastpgcnt&source=" + URLEncoder.encode(sourceDocumentFileName, "UTF-8");
				String responseBody = serviceLocator.pccProxyServer.issueRequest(uriString);
				BufferedReader br = new BufferedReader(new StringReader(responseBody));

				pageCount =Integer.valueOf(br.readLine());
				// ...and as a guess it's clearly estimated.
				pageCountConfidence = 50;

				// cache the estimate for next time
				FileWriter fw = new FileWriter(fastpageCountFileName);
				try {
					fw.write(pageCount + "");
				} finally {
					fw.close();
				}
			}
		}

		// Built by hand, for example {"pageCount":12,"pageCountConfidence":50}.
		String result = "{\"pageCount\":" + pageCount + ",\"pageCountConfidence\":" + pageCountConfidence + "}";
		this.documentInformation.pageCount = pageCount;
		this.documentInformation.pageCountConfidence = pageCountConfidence;
		return result;
	}

	/**
	 * Gets the document content type as a JSON encoded string
	 * 
	 * @return the document content type as a JSON encoded string
	 * @throws IOException A system IO error occured
	 */
	public String getAttributes_DocumentContentType() throws IOException {
		// "none" is the DocumentAttributes default and means the content type is not known yet.
		// Once it is known, neither the cache nor the service is used.
		if (!this.documentInformation.documentContentType.equals("none")) {
			return new ObjectMapper().writeValueAsString(this.documentInformation);
		}

		// make local copy of source document, if needed, and fix the format of its filename
		String sourceDocumentFileName = makeSourceDocumentAvailable();

		// is information available from cache
		String contentTypeFileName = serviceLocator.resultCache.getDocumentContentTypeFileName(this);
		InputStream file = serviceLocator.resultCache.openFileIfAvailable(contentTypeFileName);

		StringWriter sw = new StringWriter();
		if (file != null) {
			try {
				CopyUtils.copy(file, sw);
				this.documentInformation = getJsonDocumentAttributes(sw.toString());
			} finally {
				file.close();
			}

			// we can satisfy the request
			return sw.toString();
		}

		// based on page count request method
		String pageCountContentTypeFileName = serviceLocator.resultCache.getDocumentPageCountContentTypeFileName(this);
		// The combined file written by getAttributes_PageCountDocumentContentType also carries the
		// content type.
		file = serviceLocator.resultCache.openFileIfAvailable(pageCountContentTypeFileName);
		if (file != null) {
			// extract from this information
			try {
				CopyUtils.copy(file, sw);
				this.documentInformation = getJsonDocumentAttributes(sw.toString());
			} finally {
				file.close();
			}
			return sw.toString();
		}

		String uriString = "/Document/q/Attributes/DocumentContentType?DocumentID=u" + URLEncoder.encode(sourceDocumentFileName, "UTF-8");
		String response = serviceLocator.pccProxyServer.issueRequest(uriString);
		// The response is parsed before it is saved, so a response that cannot be parsed throws
		// and is not cached.
		this.documentInformation = getJsonDocumentAttributes(response);

		// save the information for later use
		FileWriter tw = new FileWriter(contentTypeFileName);
		try {
			tw.write(response);
		} finally {
			tw.close();
		}

		return response;
	}

	/**
	 * Gets the document page count and document content type as a JSON encoded string
	 * 
	 * @param desiredPageCountConfidence The desired page count confidence
	 * @return the document page count and document content type as a JSON encoded string
	 * @throws IOException A system IO error occured
	 */
	public String getAttributes_PageCountDocumentContentType(int desiredPageCountConfidence) throws IOException {

		// is information already loaded ?
		if (!documentInformation.documentContentType.equals("none") && documentInformation.pageCount > 0
				&& documentInformation.pageCountConfidence >= desiredPageCountConfidence) {
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			StringWriter sw = new StringWriter();
			objectMapper.writeValue(sw, documentInformation);
			return sw.toString();
		}

		String pageCountContentTypeFileName = serviceLocator.resultCache.getDocumentPageCountContentTypeFileName(this);
		InputStream file = serviceLocator.resultCache.openFileIfAvailable(pageCountContentTypeFileName);
		if (null != file) {
			StringWriter result = new StringWriter();
			try {
				CopyUtils.copy(file, result);
				this.documentInformation = getJsonDocumentAttributes(result.toString());
			} finally {
				file.close();
			}

			// A cached result with lower confidence falls through to the service, and the file is
			// overwritten with the new response.
			if (this.documentInformation.pageCountConfidence >= desiredPageCountConfidence) {
				return result.toString();
			}
		}

		String sourceDocumentFileName = makeSourceDocumentAvailable();
		String uriString = "/Document/q/Attributes/PageCount_DocumentContentType?DocumentID=u" + URLEncoder.encode(sourceDocumentFileName, "UTF-8") + "&desiredPageCountConfidence=" + desiredPageCountConfidence;

		// The response is parsed before it is saved, so a response that cannot be parsed throws
		// and leaves the cache as it was.
		String responseBody = serviceLocator.pccProxyServer.issueRequest(uriString);
		this.documentInformation = getJsonDocumentAttributes(responseBody);

		// save the information for later use
		FileWriter fw = new FileWriter(pageCountContentTypeFileName);
		try {
			fw.write(responseBody);
		} finally {
			fw.close();
		}

		return responseBody;
	}

	// #endregion

	/**
	 * Determines whether the document has vector (SVG) content
	 * 
	 * @return true if the document content type indicates SVG; otherwise, false.
	 * @throws IOException A system IO error occured
	 */
	public boolean checkDocumentforVectorContent() throws IOException {
		String value = "";
		if (documentInformation.documentContentType.equals("none")) {
			// The whole JSON response is returned here, so "svg" anywhere in it counts, not only
			// in the content type field.
			value = getAttributes_DocumentContentType();
		} else {
			value = documentInformation.documentContentType;
		}
		return value.contains("svg");
	}

	/**
	 * Unknown properties are ignored. Properties missing from the JSON keep the defaults set in
	 * DocumentAttributes.
	 */
	DocumentAttributes getJsonDocumentAttributes(String jsonAttributes) throws IOException {
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		StringReader src = new StringReader(jsonAttributes);

		DocumentAttributes documentAttributes = mapper.readValue(src, DocumentAttributes.class);
		return documentAttributes;
	}
}
