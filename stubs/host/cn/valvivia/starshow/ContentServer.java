/*
 * Stand-in for the content server that DownloadThread names
 * (http://service.sample.example:3380/mtk/starshow.ashx and starshowdetail.ashx), which can't be
 * had here. Given a content folder with one folder per module (story, music, friend, movie), each
 * holding list.xml (<rec><id/><name/><uri/></rec> records) and, per id, <id>_s.jpg, <id>.jpg and
 * <id>.txt, it packs those files anew on each request in the pack format that DownloadThread reads.
 * The app's URL stays: the JVM settings http.proxyHost and http.proxyPort point it here.
 * Run alone: java stubs/host/cn/valvivia/starshow/ContentServer.java PORT FOLDER
 */
package cn.valvivia.starshow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class ContentServer {

	/** The module folder of each classic. */
	private static final String[] MODULES = { null, "story", "music", "friend", "movie" };

	private final HttpServer server;
	private final Path folder;

	private ContentServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mtk/", this::answer);
		server.start();
	}

	public static ContentServer start(int port, Path folder) throws IOException {
		return new ContentServer(port, folder);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body = null;
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			Path module = moduleFolder(query.get("classic"));
			List<String> ids = module == null ? null : ids(module.resolve("list.xml"));
			String path = exchange.getRequestURI().getPath();
			if (ids != null && path.equals("/mtk/starshow.ashx"))
				body = listPack(module, ids);
			else if (ids != null && path.equals("/mtk/starshowdetail.ashx") && ids.contains(query.get("id")))
				body = detailPack(module, query.get("id"));
		} catch (Exception e) {
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		exchange.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return query;
	}

	private Path moduleFolder(String classic) {
		for (int i = 1; i < MODULES.length; i++)
			if (String.valueOf(i).equals(classic))
				return folder.resolve(MODULES[i]);
		return null;
	}

	/** The ids of list.xml's records in their order, or null when there is no list. */
	private static List<String> ids(Path listXml) throws Exception {
		if (!Files.isRegularFile(listXml))
			return null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList recs = factory.newDocumentBuilder().parse(listXml.toFile())
				.getElementsByTagName("rec");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < recs.getLength(); i++) {
			NodeList id = ((org.w3c.dom.Element) recs.item(i)).getElementsByTagName("id");
			ids.add(id.getLength() == 0 ? "" : id.item(0).getTextContent().trim());
		}
		return ids;
	}

	private static byte[] read(Path file) throws IOException {
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
	}

	/**
	 * list.xml, every record's thumbnail in list order, then the first record's picture and text.
	 * The header: @13 its size, @17 list.xml, @25 the thumbnail count, @29 + 8i thumbnail i, then
	 * the picture and the text; each file as offset and size.
	 */
	static byte[] listPack(Path module, List<String> ids) throws IOException {
		int count = ids.size();
		List<byte[]> files = new ArrayList<>();
		int[] slots = new int[count + 3];
		files.add(read(module.resolve("list.xml")));
		slots[0] = 17;
		for (int i = 0; i < count; i++) {
			files.add(read(module.resolve(ids.get(i) + "_s.jpg")));
			slots[i + 1] = 29 + 8 * i;
		}
		String first = count == 0 ? "" : ids.get(0);
		files.add(count == 0 ? new byte[0] : read(module.resolve(first + ".jpg")));
		files.add(count == 0 ? new byte[0] : read(module.resolve(first + ".txt")));
		slots[count + 1] = 29 + 8 * count;
		slots[count + 2] = 29 + 8 * count + 8;
		ByteBuffer pack = pack(29 + 8 * count + 16, slots, files);
		pack.putInt(25, count);
		return pack.array();
	}

	/** The record's picture and text; the header: @13 its size, @17 the picture, @41 the text. */
	static byte[] detailPack(Path module, String id) throws IOException {
		List<byte[]> files = List.of(read(module.resolve(id + ".jpg")),
				read(module.resolve(id + ".txt")));
		return pack(49, new int[] { 17, 41 }, files).array();
	}

	/** Writes the header size at 13, file k's offset and size at slots[k], and the files after. */
	private static ByteBuffer pack(int headerSize, int[] slots, List<byte[]> files) {
		int size = headerSize;
		for (byte[] file : files)
			size += file.length;
		ByteBuffer pack = ByteBuffer.allocate(size);
		pack.putInt(13, headerSize);
		int offset = headerSize;
		for (int k = 0; k < files.size(); k++) {
			pack.putInt(slots[k], offset);
			pack.putInt(slots[k] + 4, files.get(k).length);
			pack.put(offset, files.get(k));
			offset += files.get(k).length;
		}
		return pack;
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Content server: " + args[1] + " on 127.0.0.1:" + server.port());
	}
}
