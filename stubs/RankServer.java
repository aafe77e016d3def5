/*
 * Stand-in for the game's ranking server (a game's server is not rebuilt here). Run it with
 * `java stubs/RankServer.java`; it listens on 127.0.0.1:18080 and answers POSTs to
 * /gamewap/gamewap, whether sent straight or as a proxy request (the game's two connection types,
 * pointed here by the JVM's proxy setting). Bodies are in DataOutputStream form:
 *   submit: int 1, UTF name, int score, UTF phone  ->  int result, int rank
 *     result 1 when the score beats the phone's stored best (it is stored), 2 when it does not;
 *     rank is the phone's place.
 *   list: int 2, UTF phone ("0" for none), int pageSize, int page  ->  int 0, int rank of the
 *     phone (0 if none), int total, int page, int count, then per entry int position, UTF name,
 *     UTF detail (the phone), int score, best score first. Page n >= 1 starts at entry
 *     (n-1)*pageSize+1; page 0 is the page holding the phone's entry (page 1 if none).
 * Scores are kept in memory, only what the game submitted.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RankServer {
	/**
	 * One best score per phone, best first; equal scores keep the order they were reached in.
	 */
	private static final List<Entry> ENTRIES = new ArrayList<>();

	private record Entry(String phone, String name, int score) {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/gamewap/gamewap", RankServer::handle);
		server.start();
		System.out.println("ranking stand-in on 127.0.0.1:18080");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		synchronized (ENTRIES) {
			if (in.readInt() == 1) {
				submit(in.readUTF(), in.readInt(), in.readUTF(), out);
			} else {
				list(in.readUTF(), in.readInt(), in.readInt(), out);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private static void submit(String name, int score, String phone, DataOutputStream out) throws IOException {
		int place = place(phone);
		boolean better = place == 0 || score > ENTRIES.get(place - 1).score();
		if (better) {
			if (place > 0) {
				ENTRIES.remove(place - 1);
			}
			int at = 0;
			while (at < ENTRIES.size() && ENTRIES.get(at).score() >= score) {
				at++;
			}
			ENTRIES.add(at, new Entry(phone, name, score));
		}
		out.writeInt(better ? 1 : 2);
		out.writeInt(place(phone));
	}

	private static void list(String phone, int pageSize, int page, DataOutputStream out) throws IOException {
		int place = place(phone);
		if (page == 0) {
			page = place == 0 ? 1 : (place - 1) / pageSize + 1;
		}
		int first = (page - 1) * pageSize;
		int count = Math.max(0, Math.min(pageSize, ENTRIES.size() - first));
		out.writeInt(0);
		out.writeInt(place);
		out.writeInt(ENTRIES.size());
		out.writeInt(page);
		out.writeInt(count);
		for (int i = first; i < first + count; i++) {
			Entry entry = ENTRIES.get(i);
			out.writeInt(i + 1);
			out.writeUTF(entry.name());
			out.writeUTF(entry.phone());
			out.writeInt(entry.score());
		}
	}

	/**
	 * The phone's place from 1, or 0 when it has no entry.
	 */
	private static int place(String phone) {
		for (int i = 0; i < ENTRIES.size(); i++) {
			if (ENTRIES.get(i).phone().equals(phone)) {
				return i + 1;
			}
		}
		return 0;
	}
}
