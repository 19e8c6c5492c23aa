/*
 * Routes the viewer's HTTP requests to Document, Page and PrizmContentConnect objects built for
 * each request from its parameters, and writes what they return under a fitting content type. A
 * GET is matched on its path info, with any page segment first replaced by {n} so that one switch
 * covers every page job. A POST to /Document copies the body into the tempcache file named for a
 * new Document and then creates its upload marker. The only shared state is the service locator
 * taken in init, which must run before any request.
 */
package talrofen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the viewer's requests for document attributes, pages, scaled pages, tiles and the license.
 * A RuntimeException answers 400 with its message.
 */
public class ViewerServlet extends HttpServlet {

	/**
	 * Group 1 is the page segment, any text without a slash, and group 2 is the rest with its
	 * leading slash: "/Page/q/3/Tile" gives "3" and "/Tile". A segment such as "first" still
	 * matches and fails only later, in Integer.parseInt.
	 */
	private static final Pattern pagePath = Pattern.compile("/Page/q/([^/]*)(/.*)?");

	private static final String json = "application/json";

	private ServiceLocator serviceLocator;

	/**
	 * Takes the application's service locator, configured from WEB-INF/web.xml
	 */
	@Override
	public void init() {
		serviceLocator = ServiceLocator.getInstance(getServletContext());
	}

	/**
	 * Takes an uploaded source document and answers its generated document identifier
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Any other path, a null path info included, answers 404 before a Document is made.
		if (!"/Document".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Document document = new Document(serviceLocator);
		// Files.copy without options fails if the file already exists, and the marker is created
		// only after the whole body is written, so the marker's presence means the copy finished.
		Files.copy(request.getInputStream(), Paths.get(serviceLocator.resultCache.getTempSourceDocumentFileName(document)));
		new File(serviceLocator.resultCache.getSourceDocumentUploadedMarkerFileName(document)).createNewFile();
		send(response, "text/plain", document.documentID);
	}

	/**
	 * Answers the document, page and license requests
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// String.valueOf turns a null path info into "null", which falls to the 404 default
		// instead of making the switch throw NullPointerException.
		String path = String.valueOf(request.getPathInfo());
		Matcher page = pagePath.matcher(path);
		String contentType = request.getParameter("ContentType");
		try {
			// For "/Page/q/3/Scaled" the switch key is "/Page/q/{n}/Scaled", and for "/Page/q/3"
			// it is "/Page/q/{n}".
			switch (page.matches() ? "/Page/q/{n}" + (page.group(2) == null ? "" : page.group(2)) : path) {
			case "/Document/q/PrepareForViewing":
				Document document = getDocument(request);
				// An unknown or missing ViewerType makes valueOf throw, which answers 400; a
				// missing SupportsVector parses as false.
				document.prepareForViewing(Document.ViewerType.valueOf(request.getParameter("ViewerType")), Boolean.parseBoolean(request.getParameter("SupportsVector")));
				send(response, json, document.getAttributes_PageCountDocumentContentType(100));
				break;
			case "/Document/q/Attributes/PageCount":
				send(response, json, getDocument(request).getAttributes_PageCount(getInt(request, "DesiredPageCountConfidence")));
				break;
			case "/Document/q/Attributes/DocumentContentType":
				send(response, json, getDocument(request).getAttributes_DocumentContentType());
				break;
			case "/Document/q/Attributes/PageCount_DocumentContentType":
				send(response, json, getDocument(request).getAttributes_PageCountDocumentContentType(getInt(request, "DesiredPageCountConfidence")));
				break;
			case "/Page/q/{n}/Attributes":
				send(response, json, getPage(request, page).getAttributes());
				break;
			case "/Page/q/{n}":
				// Only "svg" gets image/svg+xml; any other value, null included, is answered as
				// Flash.
				send(response, "svg".equals(contentType) ? "image/svg+xml" : "application/x-shockwave-flash", getPage(request, page).getPage(contentType));
				break;
			case "/Page/q/{n}/Scaled":
				send(response, "image/" + contentType, getPage(request, page).getScaledPage(Double.parseDouble(request.getParameter("Scale")), contentType));
				break;
			case "/Page/q/{n}/Tile":
				send(response, "image/" + contentType, getPage(request, page).getTile(Double.parseDouble(request.getParameter("Scale")), getInt(request, "X"), getInt(request, "Y"),
						getInt(request, "Width"), getInt(request, "Height"), contentType));
				break;
			case "/License/ClientViewer":
				send(response, json, new PrizmContentConnect(serviceLocator).getLicense(request.getParameter("v"), request.getParameter("iv"), getInt(request, "p")));
				break;
			default:
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (RuntimeException e) {
			// Parse failures, unknown enum names and other RuntimeExceptions from the jobs all
			// become 400 with the exception's message, while IOExceptions go on to the container.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}

	private Document getDocument(HttpServletRequest request) {
		return new Document(serviceLocator, request.getParameter("DocumentID"), request.getParameter("UniqueIdentifier"));
	}

	/**
	 * The page number comes from the path rather than a parameter, and a missing Vector parameter
	 * counts as false.
	 */
	private Page getPage(HttpServletRequest request, Matcher page) {
		return new Page(serviceLocator, request.getParameter("DocumentID"), Integer.parseInt(page.group(1)), request.getParameter("UniqueIdentifier"),
				Boolean.parseBoolean(request.getParameter("Vector")));
	}

	/**
	 * A missing or non-numeric parameter throws NumberFormatException, which doGet answers with
	 * 400.
	 */
	private static int getInt(HttpServletRequest request, String name) {
		return Integer.parseInt(request.getParameter(name));
	}

	private static void send(HttpServletResponse response, String contentType, String body) throws IOException {
		// The text is encoded as UTF-8, and the content type names that charset to match.
		send(response, contentType + ";charset=UTF-8", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	private static void send(HttpServletResponse response, String contentType, InputStream body) throws IOException {
		// The content type is set before any byte is written, while headers can still be changed;
		// the body stream is closed even when the copy fails.
		response.setContentType(contentType);
		try {
			body.transferTo(response.getOutputStream());
		} finally {
			body.close();
		}
	}
}
