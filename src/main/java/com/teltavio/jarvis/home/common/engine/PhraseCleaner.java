package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.feedback.TextUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Removes the configured phrases, as whole words, from lower-cased text. With an empty phrase set
 * the pattern stays null and text is only normalised.
 */
public class PhraseCleaner {
	private Pattern pattern;

	public PhraseCleaner(Set<String> phrases) {
		List<String> phrases2 = new LinkedList<String>(phrases);
		// longest phrases first so they take precedence in the alternation
		Collections.sort(phrases2, new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return arg1.length() - arg0.length();
			}
		});
		String patternStr = null;
		for (String phrase : phrases2) {
			// e.g. the phrases {"please", "hey jarvis"} give the pattern (\bhey
			// jarvis\b|\bplease\b).
			phrase = TextUtil.stripPunctuation(phrase).trim().toLowerCase();
			patternStr = ((patternStr == null) ? "(" : (patternStr + "|")) + "\\b" + phrase.toLowerCase() + "\\b";
		}
		if (patternStr != null) {
			patternStr += ")";
		}

		if (patternStr != null) {
			this.pattern = Pattern.compile(patternStr);
		}
	}

	public String clean(String text) {
		String text2 = text.toLowerCase();
		// Each matched phrase becomes a space; normalize then collapses the extra whitespace.
		text2 = replacePhrases(text2, " ");
		return normalize(text2);
	}

	public String replacePhrases(String text, String replacement) {
		String text2 = text.toLowerCase();
		if (this.pattern != null) {
			text2 = this.pattern.matcher(text2).replaceAll(replacement);
		}
		return text2;
	}

	public String normalize(String text) {
		text = TextUtil.stripPunctuation(text);
		text = TextUtil.collapseWhitespace(text).trim().toLowerCase();
		return text;
	}

}
