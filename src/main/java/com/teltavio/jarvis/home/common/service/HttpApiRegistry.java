/*
 * Builds the local HTTP control interface of the service. The constructor creates an HttpServer on
 * the given port and registers every named action as a handler, so all routes exist before start
 * is called. Most handlers extend HttpActionHandler and return an HttpResponse object (HTML, JSON,
 * text or file download). The HttpApi handlers write straight to the socket instead, for streaming
 * logs, raw images or session logout. Handlers reach shared state through the service field and
 * through the Platform singleton's settings provider and config manager. start and stop broadcast
 * the server state to the UI before delegating to the server.
 */
package com.teltavio.jarvis.home.common.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.teltavio.jarvis.home.common.BuildFlags;
import com.teltavio.jarvis.home.common.MainActivity;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.SettingsProvider;
import com.teltavio.jarvis.home.common.config.bean.ConfigMetaData;
import com.teltavio.jarvis.home.common.config.bean.ConfigOverview;
import com.teltavio.jarvis.home.common.config.bean.ConfigStatus;
import com.teltavio.jarvis.home.common.config.bean.JarvisStatus;
import com.teltavio.jarvis.home.common.config.bean.ProxyInfo;
import com.teltavio.jarvis.home.common.config.bean.Settings;
import com.teltavio.jarvis.home.common.config.bean.v1.GridSettings;
import com.teltavio.jarvis.home.common.config.bean.v1.JarvisHomeProxy;
import com.teltavio.jarvis.home.common.config.bean.v1.RemoteJarvisTarget;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ForceVoiceRecognitionStartAction;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HttpActionHandler;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HttpApi;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HttpResponse;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HtmlResponse;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.JsonResponse;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.TextResponse;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.FileDownloadResponse;
import com.teltavio.jarvis.home.common.engine.ActivityLauncher;
import com.teltavio.jarvis.home.common.engine.TargetFilter;
import com.teltavio.jarvis.home.common.engine.action.ActionHandler;
import com.teltavio.jarvis.home.common.engine.activity.ActionActivityEngine;
import com.teltavio.jarvis.home.common.exception.ReadOnlyConfigException;
import com.teltavio.jarvis.home.common.feedback.ContextLogger;
import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.FileUtils;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.http.HttpPostRequest;
import com.teltavio.jarvis.home.common.feedback.http.HttpTextRequest;
import com.teltavio.jarvis.home.common.http.server.HttpRequestThread;
import com.teltavio.jarvis.home.common.http.server.HttpServer;
import com.teltavio.jarvis.home.common.service.util.DiagnosticsReport;
import com.teltavio.jarvis.home.common.service.util.HtmlLogger;
import com.teltavio.jarvis.home.common.service.util.MessageSender;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.dinglisch.android.tasker.TaskerTool;

public class HttpApiRegistry {
	
	/**
	 * Holds the route table; it is created in the constructor on the given port and is started or
	 * stopped only through start and stop.
	 */
	private HttpServer server;
	/**
	 * Package-visible so SayToFileRoute can reach the engine, text producer and context through
	 * registry.service. The server itself keeps the service passed to the constructor.
	 */
	JarvisControlerService service;
	private FileLogger logger ;
	
	public HttpApiRegistry(JarvisControlerService service, int port){
		this.service=service;
		server=new HttpServer(service,port);
		registerActions();
		logger=new FileLogger(service,"JarvisHttpServer");
	}
	/**
	 * Handlers read this field when each request runs, so replacing it here sends every later
	 * request, including sayToFile, to the new service instance.
	 */
	public void setService(JarvisControlerService service){
		this.service=service;
	}
	/**
	 * Each registerApi call binds an action name to a handler. For HttpApi handlers the leading
	 * boolean is the secured flag, and it is set only on snapshot and sayToFile.
	 */
	private void registerActions(){
	
		server.registerApi(new HttpActionHandler(false,"platformStatus", "Platform Status", null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// Builds a fresh diagnostics report for each request from the TTS manager and the
				// volume controller; the report text is appended to the page header.
				DiagnosticsReport report=new DiagnosticsReport(service, service.getTtsManager(),service.getVolumeController());
				HtmlLogger logger=new HtmlLogger();
				return new HtmlResponse(getHeader()+report.buildReport(),logger.getHtmlLog());
				
			}
		});

		server.registerApi(new HttpActionHandler(false,"execute", "Execute actions, speech or scenario on a local or a remote device", null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// The type, data, config and target parameters come from the query. Without
				// target, an empty TargetFilter is used; with it, the filter wraps a
				// RemoteJarvisTarget that carries only that name.
				String action=params.get("type");
				String data=params.get("data");
				String configName=params.get("config");
				String targetName=params.get("target");
				TargetFilter targetFilter=new TargetFilter();
				if (targetName!=null){
					RemoteJarvisTarget rTarget=new RemoteJarvisTarget();
					rTarget.setName(targetName);
					targetFilter=new TargetFilter(rTarget);
				}
				HtmlLogger logger=new HtmlLogger();
				// createRemoteAction may return null. In that case nothing is launched, and the
				// response only echoes the action and data together with whatever the HtmlLogger
				// collected.
				ActivityLauncher.ActivityLaunch launch=ActionHandler.createRemoteAction(logger, service.getJarvisEngine(),targetFilter,null, configName, action, data,service.getTextProducer()) ;
				if (launch!=null){
					// A ForceVoiceRecognitionStartAction task is appended after the requested
					// action. awaitAndRemove then blocks this request until the launch result is
					// available, so the reply is sent only after execution.
					launch.addTask(new ActionActivityEngine(new ForceVoiceRecognitionStartAction()), null);
					ActivityLauncher.getInstance().launch(launch);
					launch.getResult().awaitAndRemove();
				}
				// Action and data are HTML-encoded through htmlText. A missing value comes back as
				// null and is printed as the text null by string concatenation.
				return new HtmlResponse(getHeader()+"<br>Action: "+htmlText(action)+"<br>Data: "+htmlText(data),logger.getHtmlLog());
				
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"logOn", "Start Logging", null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// ActiveLogKey is stored in the default shared preferences, and setEnabled
				// switches the running logger on. The old log is cleared first, so viewLogs
				// afterwards shows only entries written from this point on.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
		     	SharedPreferences.Editor editor = settings.edit();
		     	editor.putBoolean("ActiveLogKey", true);
		     	// commit writes synchronously, so the preference is stored before the logger state
		     	// changes.
		     	editor.commit();
		     	FileLogger.clearLog(service);
		     	FileLogger.setEnabled(true);
		     	return new HtmlResponse(getHeader(),"OK");
			}
		});
		server.registerApi(new HttpActionHandler(false,"logOff", "Stop Logging", null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// Mirrors logOn, but leaves the existing log file in place so it can still be
				// viewed.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
		     	SharedPreferences.Editor editor = settings.edit();
		     	editor.putBoolean("ActiveLogKey", false);
		     	editor.commit();
		     	FileLogger.setEnabled(false);
		     	return new HtmlResponse(getHeader(),"OK");
			}
		});
		server.registerApi(new HttpApi(false,"viewLogs", "view Logs", null) {
			
			@Override
			public void handle(HttpRequestThread t,String header,Socket s, InputStream is, Map<String, String> params) {
				try {
					// Streams the log file as HTML. If opening or sending fails, the stack trace
					// is written raw onto the socket in place of a response, and any failure while
					// doing that is dropped.
					t.sendStream(s, "text/html", FileLogger.openLogStream(service));
				} catch (IOException e) {
					try{
				       PrintWriter pw = new PrintWriter(s.getOutputStream(),true);
				       e.printStackTrace(pw);
				       pw.close();
					}catch(IOException ignored){
						
					}
				}
				
			}
		});
		server.registerApi(new HttpApi(false,"liveLogs", "view Live Logs", null) {
			
		@Override
		public void handle(HttpRequestThread t,String header,Socket s, InputStream is, Map<String, String> params) {
			try {
				// excludeLevel and excludeTag are comma-separated lists. Level names are matched
				// case-sensitively against the enum names and unknown names are ignored; for
				// example, excludeLevel=DEBUG,FOO excludes only DEBUG.
				String excludePar=params.get("excludeLevel");
				String excludeTagsPar=params.get("excludeTag");
				String levelNames[]=excludePar==null?new String[0]:excludePar.split(",");
				Set<FileLogger.Level> excludeSet=new HashSet<FileLogger.Level>();
				for (String a:levelNames){
					if (FileLogger.Level.DEBUG.name().equals(a))excludeSet.add(FileLogger.Level.DEBUG);
					if (FileLogger.Level.INFO.name().equals(a))excludeSet.add(FileLogger.Level.INFO);
					if (FileLogger.Level.WARN.name().equals(a))excludeSet.add(FileLogger.Level.WARN);
					if (FileLogger.Level.ERROR.name().equals(a))excludeSet.add(FileLogger.Level.ERROR);
				}
				String tagNames[]=excludeTagsPar==null?new String[0]:excludeTagsPar.split(",");
				Set<String> excludeTagsSet=new HashSet<String>();
				// Tags are added exactly as split, so excludeTag=a,,b also adds an empty tag.
				for (String tag:tagNames){
					excludeTagsSet.add(tag);
				}
				// startSink returns the write end of a pipe fed by the logger. Connecting a
				// PipedInputStream to it lets t.pipe copy new log entries to the socket as they
				// are written.
				PipedOutputStream out=FileLogger.startSink(excludeSet,excludeTagsSet);
				PipedInputStream in=new PipedInputStream(out);
				OutputStream os = s.getOutputStream();
				// The headers and the HTML preamble are written and flushed by hand because the
				// body that follows is an open-ended stream. The bare CRLF ends the header block
				// before the HTML starts.
				os.write(HttpRequestThread.buildHeaders(t,"text/html").getBytes("UTF-8"));
				os.write("\r\n".getBytes("UTF-8"));
				os.write("\r\n<html>".getBytes("UTF-8"));
				os.write("<header>".getBytes("UTF-8"));
				os.write("<meta charset=\"UTF-8\">".getBytes("UTF-8"));
				os.write("</header>".getBytes("UTF-8"));
				os.write("<body>".getBytes("UTF-8"));
			    os.write("================================================  Jarvis@Home LIVE LOGS  ================================================<br>".getBytes("UTF-8"));
			    os.flush();
				t.pipe(new BufferedOutputStream(os), in);
			} catch (IOException e) {
				try{
			       PrintWriter pw = new PrintWriter(s.getOutputStream(),true);
			       e.printStackTrace(pw);
			       pw.close();
				}catch(IOException ignored){
					
				}
			}
			
		}
	});
		server.registerApi(new HttpApi(false,"logout",null,null) {
			
			@Override
			public void handle(HttpRequestThread t,String header,Socket s, InputStream is, Map<String, String> params) throws UnsupportedEncodingException {
				// Ends the request thread's session and answers with the plain-text word logout.
				t.getSession().logout();
				t.sendStream(s,"text/plain",new ByteArrayInputStream("logout".getBytes("UTF-8")));
				
			}
		});
		server.registerApi(new HttpActionHandler(true,false,"getCurrentSettings", null,null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// Returns the complete Settings bean from the platform's settings provider as
				// JSON; saveSettings accepts the same bean back.
				SettingsProvider provider=Platform.getInstance().getSettingsProvider();
		    	Settings settings=provider.getSettings();
		    	return new JsonResponse(JsonUtil.toJson(settings));
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"generateNewHttpApiKey") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// The generated key is returned as plain text. This handler does not apply it to
				// the settings.
				String newKey=SettingsProvider.generateApiKey();
		    	return new TextResponse(newKey);
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"saveSettings", null, null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				// A missing Content-Length is reported as ReadOnlyConfigException, and a
				// non-numeric value throws NumberFormatException from parseInt. The body is
				// decoded as UTF-8 JSON into Settings and applied as a whole.
				String lengthStr=HttpRequestThread.findHeaderValue(header, "Content-Length:");
				if (lengthStr==null) throw new ReadOnlyConfigException("Invalid HTTP Protocol");
				int length=Integer.parseInt(lengthStr.trim());
				byte[] buffer=readBody(is,length);
				String json=new String(buffer,"UTF-8");
				Settings settings=JsonUtil.fromJson(json, Settings.class);
				Platform.getInstance().getSettingsProvider().applySettings(settings);
				return new HtmlResponse(getHeader(),"OK");
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"getAllConfigs") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// Lists the metadata of every config known to the config manager, serialized as
				// JSON.
				List<ConfigMetaData> list=Platform.getInstance().getConfigManager().listConfigs();
		    	return new JsonResponse(JsonUtil.toJson(list));
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"getAllConfigsOverview") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws IOException {
				List<ConfigOverview> list=Platform.getInstance().getConfigManager().getOverviews(true);
		    	return new JsonResponse(JsonUtil.toJson(list));
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"pushConfig") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws IOException {
				// Throws in the free edition before any settings or network access. Otherwise it
				// reads the chosen config file and POSTs it to the other device's importConfigFile
				// action with override=1. The request carries this device's own API key as jKey.
				if (BuildFlags.isFreeEdition) throw new IllegalAccessError("The pushConfig action is not available in the free version");
				SettingsProvider prov=Platform.getInstance().getSettingsProvider();
				String passwd=prov.getSettings().getHttpApiKey();
				String ip=params.get("jarvisIp");
				// configId must be present and numeric, or parseInt throws. loadConfigFile returns
				// null when the config has no file.
				int configId=Integer.parseInt(params.get("configId"));
		    	String configFile=loadConfigFile(configId);
				// Colons in this server's address are escaped for the query string, so host:8080
				// becomes host%3A8080.
				HttpPostRequest req = new HttpPostRequest("http://"+ip+"/jarvis?action=importConfigFile&override=1&fromJarvis="+server.getAddress().replace(":","%3A")+"&jKey="+passwd, 3000, null, null, null, configFile);
				String response=req.execute();
				
		    	return new HtmlResponse(getHeader(),response);
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"getProxyInfo") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws IOException {
				SettingsProvider prov=Platform.getInstance().getSettingsProvider();
				String passwd=prov.getSettings().getHttpApiKey();
				String ip=params.get("jarvisIp");
				String fromJarvis=params.get("fromJarvis");
				JsonResponse jr;
				if (ip!=null){
					// The handler has two roles. With jarvisIp, this device queries another
					// device's getProxyInfo, passing its own address and push token, and then
					// updates its matching proxy entries. Without jarvisIp, it answers such a
					// query.
					HttpTextRequest req = new HttpTextRequest("http://"+ip+"/jarvis?action=getProxyInfo&fromJarvis="+server.getAddress().replace(":","%3A")+"&firebaseTokenId="+MessageSender.getFirebaseToken()+"&jKey="+passwd, 3000, null, null);
					String response=req.execute();
					// A rejection from the remote device arrives as text, so the body is checked
					// for the error phrase before it is parsed as JSON.
					if (response.contains("Invalid Http Api Key")) throw new IllegalAccessError("Invalid Http Api Key");
					ProxyInfo pi=JsonUtil.fromJson(response, ProxyInfo.class);
					// A missing GridSettings is created on demand so the loop can run. Every proxy
					// whose ip equals jarvisIp takes the remote's name and group, and its token
					// when one was sent.
					if (prov.getSettings().getGridSettings()==null){
						prov.getSettings().setGridSettings(new GridSettings());
					}
					for (JarvisHomeProxy proxy:prov.getSettings().getGridSettings().getJarvisHomeProxies()){
						if (proxy.getIp().equals(ip)){
							proxy.setLastKnownName(pi.getName());
							proxy.setLastKnownGroupName(pi.getGroupName());
							if (pi.getFirebaseTokenId()!=null){
								proxy.setFirebaseTokenId(pi.getFirebaseTokenId());
							}
						}
					}
					// The provider's own settings, now changed, are applied back so the learned
					// names are kept. The raw remote JSON is passed through as the response.
					prov.applySettings(prov.getSettings());
					jr= new JsonResponse(response);
				}
				else {
					// When the caller identifies itself with fromJarvis, it is recorded as a
					// proxy. An existing entry with that ip is reused; if several match, the last
					// one wins. Otherwise a new entry is appended, and its token is updated when
					// firebaseTokenId is given.
					if (fromJarvis!=null){
						JarvisHomeProxy proxy=null;
						// When GridSettings was null, no search runs and a new proxy entry is
						// always created below.
						if (prov.getSettings().getGridSettings()==null){
							prov.getSettings().setGridSettings(new GridSettings());
						}else{
							for (JarvisHomeProxy knownProxy:prov.getSettings().getGridSettings().getJarvisHomeProxies()){
								if (fromJarvis.equals(knownProxy.getIp())) proxy=knownProxy;
							}
						}
						if (proxy==null){
							proxy=new JarvisHomeProxy();
							prov.getSettings().getGridSettings().getJarvisHomeProxies().add(proxy);
						}
						proxy.setIp(fromJarvis);
						String firebaseToken=params.get("firebaseTokenId");
						if (firebaseToken!=null) proxy.setFirebaseTokenId(firebaseToken);
						prov.applySettings(prov.getSettings());
						
					}
					// The reply describes this device: the metadata of all its configs, its name
					// and group, and its current push token.
					List<ConfigMetaData> list=Platform.getInstance().getConfigManager().listConfigs();
					ProxyInfo info=new ProxyInfo();
					info.setAllConfigMetaData(list);
					info.setName(prov.getSettings().getJarvisHomeName());
					info.setGroupName(prov.getSettings().getJarvisHomeGroupName());
					info.setFirebaseTokenId(MessageSender.getFirebaseToken());
					jr= new JsonResponse(JsonUtil.toJson(info));
				}
				
		    	return jr;
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"getConfigMetaData") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) {
				// A missing configId makes parseInt throw NumberFormatException. The matching
				// metadata is returned as JSON.
				int configId=Integer.parseInt(params.get("configId"));
				ConfigMetaData config=Platform.getInstance().getConfigManager().findMetaData(configId);
		    	return new JsonResponse(JsonUtil.toJson(config));
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"getConfig") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws IOException {
				int configId=Integer.parseInt(params.get("configId"));
				// The config file's raw text is sent as the JSON body without being parsed again.
				String content=loadConfigFile(configId);
		    	
		    	return new JsonResponse(content);
			}
		});
		server.registerApi(new HttpActionHandler(false,"downloadConfigFile", null, null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws Exception {
				int configId=Integer.parseInt(params.get("configId"));
				ConfigMetaData configMeta=Platform.getInstance().getConfigManager().findMetaData(configId);
				// Only custom or demo configs may be exported. Others are refused with
				// ReadOnlyConfigException before the file is read.
				if (!configMeta.isCustom() && !configMeta.isDemo()) throw new ReadOnlyConfigException("You cannot export a jarvis file");
				String content=loadConfigFile(configId);
				if (content==null) throw new Exception("No jarvis file found");
				byte[] buffer=content.getBytes("UTF-8");
				InputStream fileStream=new ByteArrayInputStream(buffer);
				
				// The name is built as name, space, version, dot, build number, with quotes turned
				// into spaces. For example, name My "Home", version 2 and build 7 give My  Home
				// 2.7.jarvis.
				String filename=configMeta.getName()+" "+configMeta.getVersion()+"."+configMeta.getBuildNumber();
				filename=filename.replace('"',' ').replace('\'',' ');
				filename+=".jarvis";
		    	return new FileDownloadResponse(filename, fileStream);
			}
		});
		
		
		server.registerApi(new HttpActionHandler(false, "deleteConfig", null, null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException {
				int configId=Integer.parseInt(params.get("configId"));
				// Deletion is left to the config manager, and its ReadOnlyConfigException
				// propagates out of the handler.
				Platform.getInstance().getConfigManager().deleteConfig(configId);
		    	return new HtmlResponse(getHeader(),"OK");
			}
		});
		
		
		server.registerApi(new HttpActionHandler(false,"bootConfigFile",null,null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				// Unlike saveConfigFile, the body goes through updateConfig with a ContextLogger,
				// and the resulting metadata is returned as JSON.
				int configId=Integer.parseInt(params.get("configId"));
				String lengthStr=HttpRequestThread.findHeaderValue(header, "Content-Length:");
				if (lengthStr==null) throw new ReadOnlyConfigException("Invalid HTTP Protocol");
				int length=Integer.parseInt(lengthStr.trim());
				byte[] buffer=readBody(is,length);
				String content=new String(buffer,"UTF-8");
				ContextLogger cLogger=new ContextLogger(service);
				ConfigMetaData metaData = Platform.getInstance().getConfigManager().updateConfig(cLogger,configId, content);
				return new JsonResponse(JsonUtil.toJson(metaData));
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"saveConfigFile",null,null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				int configId=Integer.parseInt(params.get("configId"));
				String lengthStr=HttpRequestThread.findHeaderValue(header, "Content-Length:");
				if (lengthStr==null) throw new ReadOnlyConfigException("Invalid HTTP Protocol");
				int length=Integer.parseInt(lengthStr.trim());
				byte[] buffer=readBody(is,length);
				String content=new String(buffer,"UTF-8");
				// The body is stored through saveConfigContent with the flag true, and the reply
				// is the plain text OK.
				Platform.getInstance().getConfigManager().saveConfigContent(configId,content,true);
				return new TextResponse("OK");
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"importConfigFile",null,null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				// override is true only for the exact value 1, which pushConfig sends. The body is
				// handed to saveOrMerge with its last flag set to false.
				boolean override="1".equals(params.get("override"));
				String lengthStr=HttpRequestThread.findHeaderValue(header, "Content-Length:");
				if (lengthStr==null) throw new ReadOnlyConfigException("Invalid HTTP Protocol");
				int length=Integer.parseInt(lengthStr.trim());
				byte[] buffer=readBody(is,length);
				String content=new String(buffer,"UTF-8");
				Platform.getInstance().getConfigManager().saveOrMerge(content, override,false);
		    	return new HtmlResponse(getHeader(),"OK");
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"updateConfig",null,null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				// Only configId is required. sequence and isActive are passed as null when absent,
				// and a missing comment becomes an empty string. parseBoolean maps anything other
				// than true (in any case) to false. commit runs afterwards to persist the change.
				String idStr=params.get("configId");
				String isActiveStr=params.get("isActive");
				String name=params.get("name");
				String version=params.get("version");
				String comment=params.get("comment");
				String sequenceStr=params.get("sequence");
				int configId=Integer.parseInt(idStr);
				Integer sequence=null;
				if (sequenceStr!=null) sequence=Integer.parseInt(sequenceStr);
				Boolean isActive=null;
				if (isActiveStr!=null) isActive=Boolean.parseBoolean(isActiveStr);
				if (comment==null) comment="";
				Platform.getInstance().getConfigManager().updateMetaData(configId,name,version,comment, isActive,sequence);
				Platform.getInstance().getConfigManager().commit();
		    	return new HtmlResponse(getHeader(),"OK");
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"newConfigOrder",null,null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				// configOrder is a comma list of config ids in their new order; for example, 3,1,2
				// becomes the list [3, 1, 2] that is passed to reorder.
				String configOrder=params.get("configOrder");
				List<Integer> list=new LinkedList<Integer>();
				StringTokenizer tk=new StringTokenizer(configOrder,",");
				while (tk.hasMoreTokens()){
					list.add(Integer.parseInt(tk.nextToken()));
				}
				Platform.getInstance().getConfigManager().reorder(list);
		    	return new HtmlResponse(getHeader(),"OK");
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"newConfig") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				String name=params.get("name");
				String version=params.get("version");
				String comment=params.get("comment");
				String lang=params.get("lang");
				if (comment==null) comment="";
				// A missing comment becomes an empty string. The metadata of the created config is
				// returned as JSON.
				ConfigMetaData metaData=Platform.getInstance().getConfigManager().createConfig(name,version,1,comment,lang) ;
		    	return new JsonResponse(JsonUtil.toJson(metaData));
			}
		});
		server.registerApi(new HttpActionHandler(false,"duplicateConfig",null,null) {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
				int configId=Integer.parseInt(params.get("configId"));
				// Copies the config through the config manager and returns the copy's metadata as
				// JSON.
				ConfigMetaData metaData=Platform.getInstance().getConfigManager().copyConfig(configId);
		    	return new JsonResponse(JsonUtil.toJson(metaData));
			}
		});
		
		
		server.registerApi(new HttpActionHandler(false,"getAllTaskerTasks") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params){
				// Lists the tasks reported by TaskerTool, using the service as context, serialized
				// as JSON.
				List<TaskerTool.TaskerTask> tasks=TaskerTool.getAllTasks(service);
		    	return new JsonResponse(JsonUtil.toJson(tasks));
			}
		});
		
		server.registerApi(new HttpActionHandler(false,"getCurrentConfigStatus") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params){
				String name=params.get("configName");
				HtmlLogger logger=new HtmlLogger();
				// configName may be absent, in which case it is passed to the engine as null.
				ConfigStatus status=service.getJarvisEngine().getConfigStatus(logger,name,service.getTextProducer());
				return new JsonResponse(JsonUtil.toJson(status));
			}
		});

		server.registerApi(new HttpActionHandler(false,"getJarvisStatus") {
			
			@Override
			public HttpResponse handle(String header,InputStream is, Map<String, String> params){
				HtmlLogger logger=new HtmlLogger();
				HttpResponse  response;
				// When no engine exists yet, a default JarvisStatus is returned, so callers still
				// receive a JSON object.
				if (service.getJarvisEngine()!=null){
					JarvisStatus jStatus=service.getJarvisEngine().getJarvisStatus(logger,service.getTextProducer());
					response=new JsonResponse(JsonUtil.toJson(jStatus));
				}else{
					response=new JsonResponse(JsonUtil.toJson(new JarvisStatus()));
				}
				return response;
			}
		});
		server.registerApi(new HttpApi(true,"snapshot", "Take camera snapshot, you must first execute the startCamera action", null) {
			
			@Override
			public void handle(HttpRequestThread t,String header,Socket s, InputStream is, Map<String, String> params) {
				// Sends the snapshot bytes held by the text producer raw as JPEG. The action
				// description requires startCamera to have run first.
				t.sendRaw(s,"image/jpeg", new BufferedInputStream(new ByteArrayInputStream(service.getTextProducer().getSnapshot())));
			}
		});
		
		// sayToFile has its own HttpApi class, which hands the work to a background task that
		// writes the reply to the socket later.
		server.registerApi(new SayToFileRoute(this,true,"sayToFile", "Generate a wav file of the text","data=hello"));
		
	server.registerApi(new HttpActionHandler(false, "updateVariable", null, null) {
		
		@Override
		public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
			// configId and variableId must be integers. newValue is passed as given, possibly
			// null, and commit persists the change.
			String idStr=params.get("configId");
			String vIdStr=params.get("variableId");
			String newValue=params.get("newValue");
			int configId=Integer.parseInt(idStr);
			int variableId=Integer.parseInt(vIdStr);
			Platform.getInstance().getConfigManager().setVariableValue(configId,variableId,newValue);
			Platform.getInstance().getConfigManager().commit();
	    	return new HtmlResponse(getHeader(),"OK");
		}
	});

	server.registerApi(new HttpActionHandler(false, "updateSynonym",null,null) {
		
		@Override
		public HttpResponse handle(String header,InputStream is, Map<String, String> params) throws ReadOnlyConfigException, IOException {
			// configIds is a comma list so that one synonym value can be set on several configs;
			// for example, 4,9 updates configs 4 and 9. A single commit follows all the updates.
			String idStr=params.get("configIds");
			String synonymName=params.get("synonymName");
			String newValue=params.get("newValue");
			String ids[]=idStr.split(",");
			for (String id:ids){
				int configId=Integer.parseInt(id);
				Platform.getInstance().getConfigManager().setSynonymWords(configId,synonymName,newValue);
			}

			Platform.getInstance().getConfigManager().commit();
	    	return new HtmlResponse(getHeader(),"OK");
		}
	});
	
	}
	/**
	 * Null passes through as null, which string concatenation then prints as the text null.
	 */
	private static String htmlText(String s){
		return s==null?null:TextUtils.htmlEncode(s);
	}
	// Reads the request body until the announced length is reached or the stream ends
	private byte[] readBody(InputStream is, int length) throws IOException{
		// The length check comes after each read, so at least one read is attempted even when
		// length is 0.
		byte[] buffer=new byte[1024];
		int realLength=0;
		ByteArrayOutputStream  bos=new ByteArrayOutputStream();
		while(true){
			int bytesRead=is.read(buffer, 0, buffer.length);
			if (bytesRead==-1) break;
			realLength+=bytesRead;
			bos.write(buffer, 0, bytesRead);
			if (realLength>=length) break;
		}
		return bos.toByteArray();
	}
	
	/**
	 * Returns null when the config manager has no file for the id; otherwise it returns the whole
	 * file text through FileUtils.
	 */
	private String loadConfigFile( int configId) throws IOException{
		File file = Platform.getInstance().getConfigManager().configFile(configId);
		if (file==null) return null;
    	return FileUtils.readFile(file);
	}
	/**
	 * The state broadcast goes out before server.start, so it is sent even if start then throws
	 * IOException.
	 */
	public void start() throws IOException{
		final Intent intent = new Intent(MainActivity.ACTION_HTTP_SERVER_STATE_CHANGE);
	    intent.putExtra("HTTP_SERVER_STATE_PARAM" , true);
	    service.sendBroadcast(intent);
		server.start();
	}
	
	/**
	 * Mirrors start: the UI is told the server is off, then the server is stopped.
	 */
	public void stop(){
		final Intent intent = new Intent(MainActivity.ACTION_HTTP_SERVER_STATE_CHANGE);
	    intent.putExtra("HTTP_SERVER_STATE_PARAM" , false);
	    service.sendBroadcast(intent);
		server.stop();
	}
	
}
