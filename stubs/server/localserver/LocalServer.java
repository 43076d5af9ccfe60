/*
 * The local server (a replacement for this product's HTTP and IM servers, which cannot be had):
 * HTTP on 127.0.0.1:8801 and IM (UDP) on 127.0.0.1:7901 by default (-Dserver.http_port,
 * -Dserver.im_port), data in memory, files in a temporary folder. Started by the README's command;
 * tests start it in-process.
 */
package localserver;

public class LocalServer {
	public final Store store;
	private final ImServer im;
	private final HttpApi http;

	public LocalServer(int httpPort, int imPort) throws Exception {
		store = new Store();
		im = new ImServer(store, imPort);
		http = new HttpApi(store, im, httpPort);
	}

	public void stop() {
		http.stop();
		im.stop();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = Integer.getInteger("server.http_port", 8801), imPort = Integer.getInteger("server.im_port", 7901);
		new LocalServer(httpPort, imPort);
		System.out.println("local server: HTTP on 127.0.0.1:" + httpPort + HttpApi.ROOT + ", IM on udp 127.0.0.1:" + imPort);
		Thread.currentThread().join();
	}
}
