// Stand-in for the game's DLC/CDN server (not rebuilt): Jetty's static resource handler serves the
// files of a folder over HTTP on loopback, with Range (206 with the rest) and query strings
// ignored. It records each request's path, query and Range header; while Gate is set, each request waits
// for a permit, as a slow network would.
package com.tencent.blade;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DlcServer extends Handler.Wrapper
{
	public static final List<String> Requests = Collections.synchronizedList(new ArrayList<String>());
	public static volatile Semaphore Gate = null;

	public static Server Start(File root, int nPort) throws Exception
	{
		Requests.clear();
		Gate = null;
		Server server = new Server(new InetSocketAddress("127.0.0.1", nPort));
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(server).newResource(root.toPath()));
		DlcServer log = new DlcServer();
		log.setHandler(files);
		server.setHandler(log);
		server.start();
		return server;
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception
	{
		String szRange = request.getHeaders().get("Range");
		Requests.add(request.getHttpURI().getPathQuery() + (szRange == null ? "" : " " + szRange));
		Semaphore gate = Gate;
		if (gate != null)
		{
			gate.acquire();
		}
		return super.handle(request, response, callback);
	}
}
