/*
 * Routes the sayToFile action to a background task. handle returns at once after queuing a
 * SayToFileTask through Platform.runOffMainThread, and that task writes the reply to the socket
 * later. The registry reference gives the task access to the service.
 */
package com.teltavio.jarvis.home.common.service;

import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HttpApi;
import com.teltavio.jarvis.home.common.feedback.ContextLogger;
import com.teltavio.jarvis.home.common.http.server.HttpRequestThread;

import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

class SayToFileRoute extends HttpApi {

	final HttpApiRegistry registry;
	
	SayToFileRoute(HttpApiRegistry registry, boolean securedApi, String action,
			String description, String testParams) {
		super(securedApi, action, description, testParams);
		this.registry=registry;
	}

	@Override
	public void handle(HttpRequestThread t, String header, Socket s, InputStream is,
			Map<String, String> params)  {
		SayToFileTask task=new SayToFileTask(this,new ContextLogger(registry.service),"JarvisHttpServer.addAction.sayToFile",params,t,s);
		Platform.getInstance().runOffMainThread(task);
	}

}
