/*
 * Runs each servlet job end to end against the imaging program, with uploading off so that
 * documents are read from the document folder. The servlet, the folders and the service locator
 * last for the whole class; a test that swaps the locator's pccProxyServer restores it in a
 * finally block. The cache files checked here are named UniqueIdentifier_DocumentID_..., or
 * DocumentID_... when no UniqueIdentifier is sent, and conversions on other threads are awaited
 * with waitFor.
 */
package talrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each job through the servlet, on a three-page text document and a PNG in the document folder; each test has its own UniqueIdentifier, so its own cache files */
public class ViewerServletTest extends ServletHarness {

	@BeforeClass
	public static void startServlet() throws Exception {
		start(false);
		// Form feeds split the text into three pages; the first page has two lines.
		Files.writeString(new File(documentFolder, "three.txt").toPath(), "Page one\nline two\fPage two\fPage three");
		// An all-black 40 by 30 PNG, which the imaging program loads as a one-page raster
		// document.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(documentFolder, "picture.png"));
	}

	private static BufferedImage image(Answer answer) throws IOException {
		// If the status is not 200, the servlet's error message is shown in the failure.
		assertEquals(answer.message, 200, answer.status);
		return ImageIO.read(new ByteArrayInputStream(answer.body.toByteArray()));
	}

	/**
	 * The timeout ends the test if the held conversion is never released.
	 */
	@Test(timeout = 20000)
	public void prepareForViewingMakesVectorPages() throws Exception {
		// the conversion is held until the servlet has answered: it runs on its own thread
		ServiceLocator locator = ServiceLocator.getInstance(null);
		PccProxyServer imagingService = locator.pccProxyServer;
		// The semaphore starts with no permits, so the all-pages conversion blocks until the
		// release below.
		Semaphore answered = new Semaphore(0);
		locator.pccProxyServer = new PccProxyServer(locator) {
			@Override
			public String issueRequest(String uriString) throws IOException {
				// Only the conversion that writes every page is held; page count requests pass
				// straight through.
				if (uriString.startsWith("/convert2swf?enterprise")) {
					answered.acquireUninterruptibly();
				}
				return imagingService.issueRequest(uriString);
			}
		};
		Answer answer;
		try {
			answer = get("/Document/q/PrepareForViewing", "DocumentID", "three.txt", "UniqueIdentifier", "prepare", "ViewerType", "Html5", "SupportsVector", "true");
		} finally {
			// Released and restored even when the request throws, so the held thread finishes and
			// later tests use the original proxy server.
			answered.release();
			locator.pccProxyServer = imagingService;
		}
		assertEquals("application/json;charset=UTF-8", answer.contentType);
		assertTrue(answer.text(), answer.text().contains("\"pageCount\":3,\"pageCountConfidence\":100,\"documentContentType\":\"svg\""));
		// The imaging program names each page file by inserting _n before the target's extension,
		// so page 3 appears only after the held conversion has resumed.
		assertTrue(waitFor(() -> new File(tempcacheFolder, "prepare_three.txt_Intermediate_3.svg").exists()));
	}

	@Test
	public void failedConversionIsMadeAgain() throws Exception {
		// later.txt is not yet in the document folder: its conversion fails
		assertThrows(IOException.class, () -> get("/Document/q/PrepareForViewing", "DocumentID", "later.txt", "ViewerType", "Flash"));
		// The IOException above comes through the servlet rather than as a 400; this waits for the
		// failed run's generation marker to be gone before the file is written.
		assertTrue(waitFor(() -> !new File(tempcacheFolder, "later.txt_swf_IntermediateGenerationMarker.txt").exists()));
		Files.writeString(new File(documentFolder, "later.txt").toPath(), "one\ftwo");
		assertEquals(200, get("/Document/q/PrepareForViewing", "DocumentID", "later.txt", "ViewerType", "Flash").status);
		// The file's two form-feed pages give a second SWF page file.
		assertTrue(waitFor(() -> new File(tempcacheFolder, "later.txt_Intermediate_2.swf").exists()));
	}

	@Test
	public void pageCount() throws Exception {
		assertEquals("{\"pageCount\":3,\"pageCountConfidence\":100}", get("/Document/q/Attributes/PageCount", "DocumentID", "three.txt", "DesiredPageCountConfidence", "100").text());
	}

	@Test
	public void documentContentType() throws Exception {
		assertTrue(get("/Document/q/Attributes/DocumentContentType", "DocumentID", "three.txt").text().contains("\"documentContentType\":\"svg\""));
		// asked again, the loaded content type still answers JSON
		Document document = new Document(ServiceLocator.getInstance(null), "three.txt", null);
		document.getAttributes_DocumentContentType();
		assertTrue(document.getAttributes_DocumentContentType().contains("\"documentContentType\":\"svg\""));
	}

	@Test
	public void pageCountDocumentContentType() throws Exception {
		String text = get("/Document/q/Attributes/PageCount_DocumentContentType", "DocumentID", "three.txt", "UniqueIdentifier", "both", "DesiredPageCountConfidence", "100").text();
		assertTrue(text, text.contains("\"pageCount\":3") && text.contains("\"documentContentType\":\"svg\""));
	}

	@Test
	public void pageAttributesOfRasterPage() throws Exception {
		// Vector is asked for, yet the raster page answers its own size, 40 by 30.
		assertEquals("{\"width\":40,\"height\":30}", get("/Page/q/0/Attributes", "DocumentID", "picture.png", "UniqueIdentifier", "attributes", "Vector", "true").text());
	}

	@Test
	public void page() throws Exception {
		// Servlet page numbers start at 0, so page 2 is the third form-feed piece, "Page three".
		Answer svg = get("/Page/q/2", "DocumentID", "three.txt", "UniqueIdentifier", "page", "ContentType", "svg");
		assertEquals("image/svg+xml", svg.contentType);
		assertTrue(svg.text(), svg.text().startsWith("<svg") && svg.text().contains("Page three"));
		Answer swf = get("/Page/q/0", "DocumentID", "three.txt", "UniqueIdentifier", "page", "ContentType", "swf");
		assertEquals("application/x-shockwave-flash", swf.contentType);
		// FWS is the signature of an uncompressed SWF file.
		assertTrue(swf.text().startsWith("FWS"));
	}

	@Test
	public void scaledPage() throws Exception {
		// A text page is drawn at 612 by 792, so half scale gives 306 by 396.
		Answer answer = get("/Page/q/0/Scaled", "DocumentID", "three.txt", "UniqueIdentifier", "scaled", "Scale", "0.5", "ContentType", "png");
		assertEquals("image/png", answer.contentType);
		BufferedImage image = image(answer);
		assertEquals(306, image.getWidth());
		assertEquals(396, image.getHeight());
	}

	@Test
	public void tile() throws Exception {
		// Scale 2 draws the 40 by 30 image at 80 by 60; the tile is the 20 by 15 part at 10,10, so
		// the JPEG is 20 by 15.
		Answer answer = get("/Page/q/0/Tile", "DocumentID", "picture.png", "UniqueIdentifier", "tile", "Scale", "2", "X", "10", "Y", "10", "Width", "20", "Height", "15",
				"ContentType", "jpeg");
		assertEquals("image/jpeg", answer.contentType);
		BufferedImage image = image(answer);
		assertEquals(20, image.getWidth());
		assertEquals(15, image.getHeight());
	}

	@Test
	public void licenseIsRefusedByTheStandIn() {
		// The imaging program answers every license request with 403, which reaches the test as an
		// IOException.
		IOException refused = assertThrows(IOException.class, () -> get("/License/ClientViewer", "v", "1.0", "iv", "0a-1b-2c-3d", "p", "1"));
		assertTrue(refused.getMessage(), refused.getMessage().contains("403"));
	}

	@Test
	public void eachJobChecksItsInput() throws Exception {
		// Each row holds a path, one parameter name with a bad value, and the expected 400
		// message.
		String[][] requests = {
				{ "/Page/q/0", "ContentType", "png", "Unacceptable value, requestedFileType" },
				{ "/Page/q/0/Scaled", "ContentType", "gif", "Unacceptable value requestedFileType" },
				{ "/Page/q/0/Tile", "ContentType", "gif", "Unacceptable value requestedFileType" },
				{ "/Document/q/Attributes/PageCount", "DesiredPageCountConfidence", "101", "Value must be between 0 and 100, inclusive. desiredPageCountConfidence" },
				{ "/License/ClientViewer", "v", "1", "Value does not match required format, version" },
				{ "/License/ClientViewer", "iv", "0a-1b", "Value does not match required format, initializationVector" },
				{ "/Page/q/first/Attributes", "Vector", "true", "For input string: \"first\"" },
				{ "/Document/q/PrepareForViewing", "ViewerType", "Silverlight", "No enum constant talrofen.Document.ViewerType.Silverlight" } };
		for (String[] request : requests) {
			// The defaults make every other parameter valid; the row's pair comes last, so it
			// replaces the default of the same name, as when v 1.0 becomes 1.
			Answer answer = get(request[0], "DocumentID", "three.txt", "Scale", "1", "X", "0", "Y", "0", "Width", "9", "Height", "9", "v", "1.0", "iv", "0a-1b-2c-3d", "p", "1",
					request[1], request[2]);
			assertEquals(request[0], 400, answer.status);
			assertEquals(request[3], answer.message);
		}
		// A path that matches no case answers 404, not 400.
		assertEquals(404, get("/Document/q/Pages").status);
	}

	@Test
	public void rasterDocumentHasNoVectorPages() throws Exception {
		assertFalse(get("/Document/q/Attributes/DocumentContentType", "DocumentID", "picture.png").text().contains("svg"));
		// A vector page of a raster document is refused with a message.
		assertEquals("Document does not support, requestedFileType", get("/Page/q/0", "DocumentID", "picture.png", "ContentType", "svg").message);
		get("/Document/q/PrepareForViewing", "DocumentID", "picture.png", "UniqueIdentifier", "raster", "ViewerType", "Html5", "SupportsVector", "true");
		// With vector support asked for, a raster document still gets a PNG page file.
		assertTrue(waitFor(() -> new File(tempcacheFolder, "raster_picture.png_Intermediate_1.png").exists()));
	}

	@Test
	public void pageCountConfidenceBranches() throws Exception {
		// missing.txt is not in the document folder: asking the imaging service about it fails
		Files.writeString(new File(tempcacheFolder, "actual_missing.txt_ActualPageCount.txt").toPath(), "7");
		assertEquals("{\"pageCount\":7,\"pageCountConfidence\":100}",
				get("/Document/q/Attributes/PageCount", "DocumentID", "missing.txt", "UniqueIdentifier", "actual", "DesiredPageCountConfidence", "100").text());
		// At desired confidence 50, the cached estimate of 5 is answered with confidence 50.
		Files.writeString(new File(tempcacheFolder, "estimate_missing.txt_EstimatedPageCount.txt").toPath(), "5");
		assertEquals("{\"pageCount\":5,\"pageCountConfidence\":50}",
				get("/Document/q/Attributes/PageCount", "DocumentID", "missing.txt", "UniqueIdentifier", "estimate", "DesiredPageCountConfidence", "50").text());
		// a low confidence asks for an estimate and caches it
		assertEquals("{\"pageCount\":3,\"pageCountConfidence\":50}",
				get("/Document/q/Attributes/PageCount", "DocumentID", "three.txt", "UniqueIdentifier", "fast", "DesiredPageCountConfidence", "10").text());
		// A desired confidence of 10 is answered at 50, the estimate's confidence, and the
		// estimate is cached as plain text.
		assertEquals("3", Files.readString(new File(tempcacheFolder, "fast_three.txt_EstimatedPageCount.txt").toPath()));
	}

	@Test
	public void nameLeavingTheFolderIsRefused() throws Exception {
		// A DocumentID of .. answers 400, with the name in the message.
		Answer answer = get("/Document/q/Attributes/PageCount", "DocumentID", "..", "DesiredPageCountConfidence", "10");
		assertEquals(400, answer.status);
		assertEquals("Invalid file name: ..", answer.message);
	}
}
