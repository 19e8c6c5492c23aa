/*
 * Checks that a POSTed body is stored as a document that the GET jobs can then read.
 */
package talrofen;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The upload job, with WebUpLoadSourceFile true: documents are read from the tempcache folder */
public class UploadTest extends ServletHarness {

	@BeforeClass
	public static void startServlet() throws Exception {
		start(true);
	}

	@Test
	public void uploadedDocumentIsViewed() throws Exception {
		// The form feed splits the body into two pages, and the answered text is the new
		// DocumentID.
		Answer upload = call("POST", "/Document", "one\ftwo".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, upload.status);
		assertEquals("{\"pageCount\":2,\"pageCountConfidence\":100}", get("/Document/q/Attributes/PageCount", "DocumentID", upload.text(), "DesiredPageCountConfidence", "100").text());
	}
}
