package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

/**
 * Utility for showing HTML dialogs.
 */
public class HtmlDialog {
    private static String okValue = "OK";
	/**
	 * Show an html dialog.
	 * 
	 * @param activity the context used to build the dialog.
	 * @param id the resource id passed to the dialog builder.
	 * @param htmlText the html to show.
	 */
	public static void showHtmlDialog(final Context activity, int id, String htmlText) {
		WebView webView = new WebView(activity);
		webView.loadData(htmlText, "text/html", "utf-8");

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(id)
				.setView(webView)
                .setCancelable(true);
		builder.show();
	}

}
