package devicestandin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * STAND-IN part: the blade chassis' KVM service (the device as a blade chassis), plain HTTP with
 * basic authentication (the device's user and password) on 127.0.0.1:
 *   GET /kvm/type           "20"
 *   GET /kvm/status         "current N", then "blade PRESENT KVMENABLE" (1 or 0) per blade
 *   GET /kvm/switch?blade=N moves the KVM to blade N (403 unless present with KVM enabled)
 * Options: --blades N (count), --blade-present LIST and --blade-kvm LIST (comma separated blade
 * numbers, default all), --blade-port N (default 80, 0 picks a free one).
 */
public class BladeService {
	DeviceStandIn device;
	int port = 80;
	boolean[] present, kvm;
	/** the blade the KVM shows, from 1 */
	public volatile int current = 1;
	private HttpServer server;

	BladeService(DeviceStandIn device) {
		this.device = device;
	}

	void option(String name, String value) {
		if (name.equals("--blades")) {
			present = new boolean[Integer.parseInt(value)];
			kvm = new boolean[present.length];
			java.util.Arrays.fill(present, true);
			java.util.Arrays.fill(kvm, true);
		} else if (name.equals("--blade-present"))
			list(present, value);
		else if (name.equals("--blade-kvm"))
			list(kvm, value);
		else if (name.equals("--blade-port"))
			port = Integer.parseInt(value);
		else
			throw new IllegalArgumentException("unknown option " + name);
	}

	private static void list(boolean[] set, String value) {
		java.util.Arrays.fill(set, false);
		for (String n : value.split(","))
			set[Integer.parseInt(n.trim()) - 1] = true;
	}

	private boolean usable(int n) {
		return n >= 1 && n <= present.length && present[n - 1] && kvm[n - 1];
	}

	void open() throws IOException {
		for (int n = present.length; n >= 1; n--)
			if (usable(n))
				current = n;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		port = server.getAddress().getPort();
		HttpContext ctx = server.createContext("/kvm/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		ctx.setAuthenticator(new BasicAuthenticator("device") {
			public boolean checkCredentials(String user, String password) {
				return device.accepts(user, password);
			}
		});
		server.start();
		device.log("blade chassis with " + present.length + " blades, service on 127.0.0.1:" + port);
	}

	void stop() {
		server.stop(0);
	}

	void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		StringBuffer body = new StringBuffer();
		int code = 200;
		if (path.equals("/kvm/type")) {
			body.append("20\n");
			device.log("blade: KVM type asked");
		} else if (path.equals("/kvm/status")) {
			body.append("current " + current + "\n");
			for (int i = 0; i < present.length; i++)
				body.append("blade " + (present[i] ? 1 : 0) + " " + (kvm[i] ? 1 : 0) + "\n");
		} else if (path.equals("/kvm/switch") && query != null && query.startsWith("blade=")) {
			int n = Integer.parseInt(query.substring(6));
			if (usable(n)) {
				current = n;
				device.log("blade: KVM switched to blade " + n);
			} else {
				code = 403;
				device.log("blade: switch to blade " + n + " refused");
			}
			body.append("current " + current + "\n");
		} else
			code = 404;
		byte[] b = body.toString().getBytes("UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
