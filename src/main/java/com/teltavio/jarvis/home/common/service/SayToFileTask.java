/*
 * Runs one sayToFile request off the main thread. It builds a TTStoFileAction from the data
 * parameter, launches it at high priority and reads the launch's return value as the generated
 * file path. When a path comes back, the file is streamed to the client; otherwise an HTML page
 * echoing the text and the log is sent. Any throwable becomes an error reply through the route.
 */
package com.teltavio.jarvis.home.common.service;

import android.text.TextUtils;

import com.teltavio.jarvis.home.common.config.bean.v1.action.TTStoFileAction;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.FileResponse;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HtmlResponse;
import com.teltavio.jarvis.home.common.engine.ActivityLauncher;
import com.teltavio.jarvis.home.common.engine.TargetFilter;
import com.teltavio.jarvis.home.common.engine.action.ActionHandler;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.ThreadUtil;
import com.teltavio.jarvis.home.common.http.server.HttpRequestThread;
import com.teltavio.jarvis.home.common.service.util.HtmlLogger;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.Map;

class SayToFileTask extends ThreadUtil.Task {
		
		final SayToFileRoute route;
		final Map<String, String> params; 
		final HttpRequestThread t;
		final Socket s;
		
		SayToFileTask(SayToFileRoute route,Logger logger, String name, Map<String, String> params, HttpRequestThread t, Socket s) {
			super(logger, name);
			this.route=route;
			this.params=params;
			this.t=t;
			this.s=s;
		}

		@Override
		public void run() {
			String data=params.get("data");
			try{
				HtmlLogger logger=new HtmlLogger();
				TTStoFileAction.Data ttsData = new TTStoFileAction.Data(); 
				ttsData.setText(data);
				// The action data is the TTS bean's JSON wrapped in braces, and no config or
				// target name is given, only an empty TargetFilter.
				ActivityLauncher.ActivityLaunch launch=ActionHandler.createRemoteAction(logger, route.registry.service.getJarvisEngine(),new TargetFilter(),null, null, "TTStoFileAction", "{"+ttsData.toJson()+"}",route.registry.service.getTextProducer()) ;
				String path=null;
				HtmlResponse httpResponse;
				if (launch!=null){
					launch.setPriority(ActivityLauncher.Priority.HIGH);
					// Unlike execute, the result is taken directly from launch and cast to a
					// String path; it stays null when no launch was created.
					path=(String) ActivityLauncher.getInstance().launch(launch);
				}
				if (path!=null){
					// The file name is the part after the last slash; for example, /a/b/out.wav
					// gives out.wav. A path with no slash is used whole, since lastIndexOf returns
					// -1.
					String fileName=path.substring(path.lastIndexOf('/')+1);
					FileInputStream fis = new FileInputStream(path);
					FileResponse fileResponse=new FileResponse(fileName, fis);
					route.sendFile(t,fileResponse.getContentType(),s , fileResponse.getBody());
				}else{
					String content=route.getHeader()+"<br>Action: sayToFile<br>Data: "+(data==null?null:TextUtils.htmlEncode(data));
					httpResponse=new HtmlResponse(content,logger.getHtmlLog());
					route.sendHtml(t,s,httpResponse.getContentType(), httpResponse.getBody());
				}
			}catch (Throwable e){
				route.sendError(t,s,route.getHeader(),params, e);
			}
		}
		

}
