/*
 * Adds a Wi-Fi SSID function to the expression evaluator's system functions, reading the current
 * network name through the service's context.
 */
package com.teltavio.jarvis.home.common.config.android;

import android.content.Context;

import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean.FunctionSystem;
import com.teltavio.jarvis.home.common.feedback.ssl.WifiUtils;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import java.util.Map;

public class SystemFunctionProvider extends FunctionSystem {

	private Context context;
	private JarvisControlerService service;
	
	public SystemFunctionProvider(JarvisControlerService service) {
		this.service = service;
		this.context = service;
	}
	
	@Override
	public String ssid() {
		return WifiUtils.getSsid(context);
	}

	@Override
	public Map<String, String> getPredefinedFunctionStatus() {
		// Adds an entry keyed "system.ssid()" to the map returned by the superclass, with the SSID
		// read at call time.
		Map<String, String> values = super.getPredefinedFunctionStatus();
		values.put("system.ssid()", ssid());
		return values;
	}
}
