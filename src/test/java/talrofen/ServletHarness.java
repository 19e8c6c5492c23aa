/*
 * Runs ViewerServlet in-process, the way a servlet container calls it, against the imaging service
 * program from stubs/, which runs as a child Java process. start must be called first: it picks a
 * free port, launches the program, waits for its ready line, writes a web.xml that names that port
 * and two new temporary folders, and initializes the servlet through context and config objects
 * built by proxy. call then builds a proxy request and response for each request and records the
 * outcome in an Answer. The process, the folders and the servlet are static, so every test in a
 * class shares them.
 */
package talrofen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;

/**
 * Runs ViewerServlet as Tomcat calls it, on temporary folders named by a web.xml, with the imaging service stand-in
 * from stubs/ started on a free port.
 */
public abstract class ServletHarness {

	static Process imagingService;
	static File documentFolder;
	static File tempcacheFolder;
	static ViewerServlet servlet;

	/** What the servlet answered */
	static class Answer {
		/**
		 * Stays 200 unless the servlet calls sendError, because the proxy response records nothing
		 * else about status.
		 */
		int status = 200;
		String contentType;
		String message;
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		String text() {
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	interface Answers {
		Object answer(String method, Object[] arguments) throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, Answers answers) {
		// Every interface method is passed to answers by name; a method with no parameters gets a
		// null arguments array, and a null answer for a primitive return type throws
		// NullPointerException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, arguments) -> answers.answer(method.getName(), arguments));
	}

	static void start(boolean webUpLoadSourceFile) throws Exception {
		int port;
		// Port 0 lets the system choose a free port; the socket is closed again so that the child
		// process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The JDK's own java launcher runs the single source file directly, found relative to the
		// working directory; error output is merged into the stream read below.
		imagingService = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ImagingService.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		// it prints a line once it listens
		new BufferedReader(new InputStreamReader(imagingService.getInputStream())).readLine();

		File root = Files.createTempDirectory("talrofen").toFile();
		documentFolder = new File(root, "documents");
		tempcacheFolder = new File(root, "tempcache");
		documentFolder.mkdir();
		tempcacheFolder.mkdir();
		File webXml = new File(root, "web.xml");
		Files.writeString(webXml.toPath(), "<web-app>" + parameter("ImagingService", "http://localhost:" + port) + parameter("TempcacheFolder", tempcacheFolder.getPath())
				+ parameter("DocumentFolder", documentFolder.getPath()) + parameter("WebUpLoadSourceFile", String.valueOf(webUpLoadSourceFile)) + "</web-app>");

		// The context answers only getResource for /WEB-INF/web.xml, with the file written above;
		// every other call returns null.
		ServletContext context = fake(ServletContext.class, (method, arguments) -> method.equals("getResource") && "/WEB-INF/web.xml".equals(arguments[0]) ? webXml.toURI().toURL() : null);
		servlet = new ViewerServlet();
		// GenericServlet.init(config) keeps the config and then calls init(), whose
		// getServletContext() reads it back; every config method answers the context.
		servlet.init(fake(ServletConfig.class, (method, arguments) -> context));
	}

	private static String parameter(String name, String value) {
		return "<context-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></context-param>";
	}

	@AfterClass
	public static void stop() {
		imagingService.destroy();
	}

	/** Sends a request with the path after the servlet's, a body for POST and name, value pairs of parameters */
	static Answer call(String method, String pathInfo, byte[] body, String... parameters) throws Exception {
		Map<String, String> parameterMap = new HashMap<String, String>();
		// Parameters come as name, value pairs; a repeated name keeps its last value, which lets a
		// test override an earlier one.
		for (int i = 0; i < parameters.length; i += 2) {
			parameterMap.put(parameters[i], parameters[i + 1]);
		}
		ByteArrayInputStream bodyStream = new ByteArrayInputStream(body);
		HttpServletRequest request = fake(HttpServletRequest.class, (name, arguments) -> {
			switch (name) {
			case "getMethod":
				return method;
			case "getPathInfo":
				return pathInfo;
			case "getParameter":
				return parameterMap.get(arguments[0]);
			case "getInputStream":
				return new ServletInputStream() {
					public int read() {
						return bodyStream.read();
					}
				};
			default:
				return null;
			}
		});
		Answer answer = new Answer();
		HttpServletResponse response = fake(HttpServletResponse.class, (name, arguments) -> {
			switch (name) {
			case "setContentType":
				answer.contentType = (String) arguments[0];
				return null;
			case "sendError":
				answer.status = (Integer) arguments[0];
				// sendError(int) carries no message, so in that case message stays null.
				answer.message = arguments.length > 1 ? (String) arguments[1] : null;
				return null;
			case "getOutputStream":
				return new ServletOutputStream() {
					public void write(int b) {
						answer.body.write(b);
					}
				};
			default:
				return null;
			}
		});
		// HttpServlet.service picks doGet or doPost from getMethod, and an IOException from the
		// servlet reaches the calling test.
		servlet.service(request, response);
		return answer;
	}

	/** Waits up to 5 s for a condition, such as a file that a conversion on its own thread makes */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fifty waits of 100 ms make the 5 s; the condition is checked once more after the loop,
		// so a change during the last sleep is still seen.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	static Answer get(String pathInfo, String... parameters) throws Exception {
		return call("GET", pathInfo, new byte[0], parameters);
	}
}
