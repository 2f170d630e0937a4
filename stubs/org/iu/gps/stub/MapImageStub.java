/*
 * Stand-in for the web map service that MapPanel.setLocation asks for its map images
 * (an http GET whose query carries the centre CT=lat:lon:zoom and the size W= and H=); that
 * service no longer exists. Reached through the JVM's HTTP proxy setting, so no program code
 * changes: start this, then run the program with
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 * It answers any GET with a plain generated PNG of the asked size (512x384 if none is given):
 * a grid with the asked centre written on it. JDK only; binds 127.0.0.1.
 *
 * Usage: java org.iu.gps.stub.MapImageStub [port]   (default 8089)
 */
package org.iu.gps.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MapImageStub {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MapImageStub::answer);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("map image stand-in on 127.0.0.1:" + port);
	}

	static void answer(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		int w = param(q, "W", 512), h = param(q, "H", 384);
		byte[] png = image(w, h, value(q, "CT"));
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(png);
		}
	}

	static byte[] image(int w, int h, String centre) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(236, 232, 216));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(200, 196, 180));
		for (int x = 0; x < w; x += 32) g.drawLine(x, 0, x, h);
		for (int y = 0; y < h; y += 32) g.drawLine(0, y, w, y);
		g.setColor(Color.gray);
		g.drawString("map stand-in " + (centre == null ? "" : centre), 8, h - 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String value(String query, String key) {
		if (query == null) return null;
		for (String kv : query.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0 && kv.substring(0, eq).equals(key)) return kv.substring(eq + 1);
		}
		return null;
	}

	static int param(String query, String key, int dflt) {
		try {
			int v = Integer.parseInt(value(query, key));
			return v > 0 && v <= 4096 ? v : dflt;
		} catch (RuntimeException e) {
			return dflt;
		}
	}
}
