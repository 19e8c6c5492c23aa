// A stand-in for the imaging service, the document renderer that does the web tier's conversions.
// That program can't be had here; this one renders plainly, from the files it is given, so that the web tier's code runs.
// It shares the file system with the web tier. A text file is a vector document whose pages are separated by form
// feeds; a PNG or JPEG file is a one-page raster document. It always refuses licence requests.
// Start: java stubs/ImagingService.java 18080

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Answers the imaging service requests of the web tier */
public class ImagingService {

	static final int PAGE_WIDTH = 612;
	static final int PAGE_HEIGHT = 792;

	/** An answer with an HTTP error status */
	static class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A source document: its format (text, png or jpeg) and its pages, each a String or a BufferedImage */
	record Source(String format, List<Object> pages) {
		boolean isVector() {
			return format.equals("text");
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ImagingService::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Imaging service stand-in listening on " + server.getAddress());
	}

	static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			body = answer(exchange.getRequestURI().getPath(), parseQuery(exchange.getRequestURI().getRawQuery()));
		} catch (HttpError e) {
			status = e.status;
			body = e.getMessage();
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	static String answer(String path, Map<String, String> query) throws IOException {
		switch (path) {
		case "/convert2swf":
			return convert(query);
		case "/Document/q/Attributes/DocumentContentType":
			return "{" + contentType(load(query.get("DocumentID").substring(1))) + "}";
		case "/Document/q/Attributes/PageCount_DocumentContentType":
			Source source = load(query.get("DocumentID").substring(1));
			return "{\"pageCount\":" + source.pages().size() + ",\"pageCountConfidence\":100," + contentType(source) + "}";
		case "/Page/q/0/Attributes":
			String pageFileName = query.get("DocumentID").substring(1);
			if (pageFileName.endsWith(".svg")) {
				Matcher size = Pattern.compile("width=\"(\\d+)\" height=\"(\\d+)\"").matcher(Files.readString(Paths.get(pageFileName)));
				size.find();
				return "{\"width\":" + size.group(1) + ",\"height\":" + size.group(2) + "}";
			}
			BufferedImage image = image(page(load(pageFileName), 1));
			return "{\"width\":" + image.getWidth() + ",\"height\":" + image.getHeight() + "}";
		case "/License/ClientViewer":
			throw new HttpError(403, "No licence is given here.");
		default:
			throw new HttpError(404, "Unknown request " + path);
		}
	}

	static String contentType(Source source) {
		return "\"documentContentType\":\"" + (source.isVector() ? "svg" : "raster") + "\",\"documentFormat\":\"" + source.format() + "\"";
	}

	static String convert(Map<String, String> query) throws IOException {
		Source source = load(query.get("source"));
		if (query.containsKey("totalpages") || query.containsKey("fastpgcnt")) {
			return String.valueOf(source.pages().size());
		}
		String target = query.get("target");
		if (query.containsKey("enterprise")) {
			int extensionStart = target.lastIndexOf('.');
			for (int i = 1; i <= source.pages().size(); ++i) {
				write(source.pages().get(i - 1), target.substring(0, extensionStart) + "_" + i + target.substring(extensionStart));
			}
			return "";
		}
		Object page = page(source, Integer.parseInt(query.get("pages")));
		if (query.containsKey("scale")) {
			BufferedImage image = image(page);
			double percent = Double.parseDouble(query.get("scale"));
			page = draw(image, percent, 0, 0, scaled(image.getWidth(), percent), scaled(image.getHeight(), percent));
		} else if (query.containsKey("maketile")) {
			String[] tile = query.get("maketile").split(",");
			page = draw(image(page), Double.parseDouble(tile[0]), Integer.parseInt(tile[1]), Integer.parseInt(tile[2]), Integer.parseInt(tile[3]), Integer.parseInt(tile[4]));
		}
		write(page, target);
		return "";
	}

	static Source load(String fileName) throws IOException {
		Path path = Paths.get(String.valueOf(fileName));
		if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
			throw new HttpError(404, "Cannot read the document " + fileName);
		}
		byte[] bytes = Files.readAllBytes(path);
		boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
		boolean jpeg = bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
		if (!png && !jpeg) {
			return new Source("text", List.of((Object[]) new String(bytes, StandardCharsets.UTF_8).split("\f")));
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			throw new HttpError(415, "Cannot decode the image " + fileName);
		}
		return new Source(png ? "png" : "jpeg", List.of(image));
	}

	static Object page(Source source, int pageNumber) {
		if (pageNumber < 1 || pageNumber > source.pages().size()) {
			throw new HttpError(404, "No page " + pageNumber);
		}
		return source.pages().get(pageNumber - 1);
	}

	static int scaled(int length, double percent) {
		return Math.max(1, (int) Math.round(length * percent / 100));
	}

	/**
	 * Writes the page in the format that the target's extension names. The web tier takes any readable file as done,
	 * so the page is written beside the target and then moved into place whole.
	 */
	static void write(Object page, String target) throws IOException {
		String extension = target.substring(target.lastIndexOf('.') + 1).toLowerCase();
		Path partial = Paths.get(target + ".part");
		if (extension.equals("svg")) {
			Files.writeString(partial, svg(page));
		} else if (extension.equals("swf")) {
			BufferedImage image = page instanceof BufferedImage ? (BufferedImage) page : null;
			Files.write(partial, swf(image == null ? PAGE_WIDTH : image.getWidth(), image == null ? PAGE_HEIGHT : image.getHeight()));
		} else if (!ImageIO.write(image(page), extension, partial.toFile())) {
			throw new HttpError(400, "Unknown format " + extension);
		}
		Files.move(partial, Paths.get(target), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static Graphics2D whiteCanvas(BufferedImage image) {
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		return graphics;
	}

	/** The raster image itself, or the text lines drawn on a page */
	static BufferedImage image(Object page) {
		if (page instanceof BufferedImage) {
			return (BufferedImage) page;
		}
		BufferedImage image = new BufferedImage(PAGE_WIDTH, PAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = whiteCanvas(image);
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		String[] lines = ((String) page).split("\n");
		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], 36, 48 + 14 * i);
		}
		graphics.dispose();
		return image;
	}

	/** The width by height part at x,y of the image scaled to percent */
	static BufferedImage draw(BufferedImage image, double percent, int x, int y, int width, int height) {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = whiteCanvas(result);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, -x, -y, scaled(image.getWidth(), percent), scaled(image.getHeight(), percent), null);
		graphics.dispose();
		return result;
	}

	static String svg(Object page) {
		if (!(page instanceof String)) {
			throw new HttpError(415, "A raster page has no vector content");
		}
		StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + PAGE_WIDTH + "\" height=\"" + PAGE_HEIGHT + "\">");
		svg.append("<rect width=\"100%\" height=\"100%\" fill=\"white\"/>");
		String[] lines = ((String) page).split("\n");
		for (int i = 0; i < lines.length; ++i) {
			String text = lines[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			svg.append("<text x=\"36\" y=\"" + (48 + 14 * i) + "\" font-family=\"monospace\" font-size=\"12\" xml:space=\"preserve\">" + text + "</text>");
		}
		return svg.append("</svg>").toString();
	}

	/** The smallest valid SWF of the page's size: header with the frame size, one ShowFrame, End */
	static byte[] swf(int width, int height) {
		// frame size RECT: a 5-bit field size, then Xmin, Xmax, Ymin, Ymax in twips, packed most significant bit first
		int fieldBits = 33 - Integer.numberOfLeadingZeros(Math.max(width, height) * 20);
		int[] values = { fieldBits, 0, width * 20, 0, height * 20 };
		byte[] rect = new byte[(5 + 4 * fieldBits + 7) / 8];
		int bit = 0;
		for (int i = 0; i < values.length; ++i) {
			for (int b = (i == 0 ? 5 : fieldBits) - 1; b >= 0; --b, ++bit) {
				if ((values[i] >> b & 1) != 0) {
					rect[bit / 8] |= 0x80 >> (bit % 8);
				}
			}
		}
		ByteBuffer swf = ByteBuffer.allocate(8 + rect.length + 8).order(ByteOrder.LITTLE_ENDIAN);
		swf.put("FWS".getBytes(StandardCharsets.US_ASCII)).put((byte) 10).putInt(swf.capacity()).put(rect);
		// frame rate 24 (8.8 fixed), one frame, ShowFrame (tag 1, length 0), End (tag 0)
		swf.putShort((short) (24 << 8)).putShort((short) 1).putShort((short) (1 << 6)).putShort((short) 0);
		return swf.array();
	}
}
