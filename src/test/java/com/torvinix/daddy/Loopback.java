/*
 * Serves fixed HTTP responses from loopback on a free port, so download tests need no outside
 * network. Every request goes to handle, which picks status, content type and body from the path
 * alone; body() is static, so the expected bytes for a path can be built without a server.
 */
package com.torvinix.daddy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on loopback for the tests. /missing answers 404, a path ending in .html answers
 * text/html, one ending in .png is a one-pixel image, /big.mp3 is 5 MB, a path starting with /slow sends half its body and waits for
 * release, and any other path is a small audio/mpeg body made from the path.
 */
final class Loopback implements AutoCloseable
{
	final AtomicInteger requests=new AtomicInteger();
	/**
	 * One latch is shared by all /slow requests; once counted down, later slow responses no longer
	 * pause.
	 */
	final CountDownLatch release=new CountDownLatch(1);
	private final HttpServer server;

	Loopback() throws IOException
	{
		// Port 0 lets the system choose a free port, which url() reads back.
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
		// A cached pool lets a held /slow response block one thread while other requests are still
		// served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/",this::handle);
		server.start();
	}

	String url(String path)
	{
		return "http://127.0.0.1:"+server.getAddress().getPort()+path;
	}

	static byte[] body(String path)
	{
		if(path.endsWith(".png"))
			return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
		// Sizes are 5242880 bytes for /big.mp3, 65536 for /slow paths and 3000 otherwise; each
		// byte cycles through the path's characters, so /a.mp3 repeats the characters of "/a.mp3".
		byte[] body=new byte[path.equals("/big.mp3")?5*1024*1024:path.startsWith("/slow")?64*1024:3000];
		for(int i=0;i<body.length;i++)
			body[i]=(byte)path.charAt(i%path.length());
		return body;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		requests.incrementAndGet();
		String path=exchange.getRequestURI().getPath();
		byte[] body=body(path);
		exchange.getResponseHeaders().set("Content-Type",path.endsWith(".html")?"text/html; charset=utf-8":path.endsWith(".png")?"image/png":"audio/mpeg");
		exchange.sendResponseHeaders(path.equals("/missing")?404:200,body.length);
		try(OutputStream out=exchange.getResponseBody())
		{
			if(path.startsWith("/slow"))
			{
				out.write(body,0,body.length/2);
				out.flush();
				// Waiting at most 20 seconds means a response that is never released still
				// completes.
				release.await(20,TimeUnit.SECONDS);
				out.write(body,body.length/2,body.length-body.length/2);
			}
			else
				out.write(body);
		}
		catch(InterruptedException|IOException e)
		{
			// the client went away
		}
	}

	@Override
	public void close()
	{
		// Counting down first frees any handler held on a slow response before the server stops.
		release.countDown();
		server.stop(0);
	}
}
