// Backend stand-in (the app's server can't be had): HTTP server on 127.0.0.1, endpoint routing and file downloads.
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves HTTP on 127.0.0.1. Paths under upload/ return stored file bytes, with a content type
 * chosen by extension. Any other path goes to its registered Handler, and the Reply is sent as
 * UTF-8 JSON; a path with no handler gets a 404. Handlers run one at a time under the store's
 * lock. Request.NoLogin becomes reply code 3, and any other exception becomes code 2.
 */
public class Backend {
	public interface Handler {
		Reply handle(Request r) throws Exception;
	}

	/** Every endpoint group registers its paths here, one line per group. */
	static void routes(Backend b) {
		AccountApi.register(b);
		UpdateApi.register(b);
		BuyApi.register(b);
		SellApi.register(b);
		CenterApi.register(b);
		PayApi.register(b);
		CatalogApi.register(b);
		ProductApi.register(b);
		OrderApi.register(b);
	}

	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private final Store store = new Store();
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});

	private Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", this::serve);
	}

	/** Starts a backend with an empty store; port 0 takes a free one. */
	public static Backend start(int port) {
		try {
			Backend b = new Backend(port);
			routes(b);
			b.server.start();
			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public Store store() {
		return store;
	}

	/** path as the app appends it to the server address, e.g. "pc/login.html". */
	public void register(String path, Handler h) {
		handlers.put(path, h);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Arguments: [port (8080)] [newest app version to offer] [its notes, '|' between items]. */
	public static void main(String[] args) throws InterruptedException {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		if (args.length > 1) {
			b.store.setVersion(args[1], args.length > 2 ? args[2] : "");
		}
		System.out.println("Backend stand-in at " + b.base());
		Thread.currentThread().join();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Handler h = handlers.get(path);
			if (path.startsWith("upload/")) {
				byte[] data = store.file(path.substring("upload/".length()));
				if (data == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.getResponseHeaders().set("Content-Type", path.endsWith(".apk")
							? "application/vnd.android.package-archive" : path.endsWith(".png") ? "image/png" : "image/jpeg");
					send(ex, data);
				}
			} else if (h == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				Reply reply;
				try {
					Request r = new Request(ex, store);
					synchronized (store) {
						reply = h.handle(r);
					}
				} catch (Request.NoLogin e) {
					reply = Reply.fail(3, "请先登录");
				} catch (Exception e) {
					e.printStackTrace();
					reply = Reply.fail(2, "系统处理异常：" + e);
				}
				ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				send(ex, reply.body().getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, byte[] data) throws IOException {
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
