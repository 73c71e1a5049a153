/*
 * Removes configured filler phrases from sentences. The constructor joins all phrases into one
 * regular expression of whole-word alternatives. clean lowercases the text, replaces each phrase
 * occurrence with a space, then strips punctuation and collapses whitespace.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.feedback.TextUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class PhraseCleaner {
	private Pattern pattern;

	public PhraseCleaner(Set<String> phrases) {
		List<String> sortedPhrases = new LinkedList<String>(phrases);
		// longest phrases first so they take precedence in the alternation
		Collections.sort(sortedPhrases, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				// Example: lengths 9 and 6 give 6 - 9 = -3, so the 9-character phrase comes first.
				return second.length() - first.length();
			}
		});
		// An empty phrase set leaves the pattern null, and replacePhrases then only lowercases the
		// text.
		String patternStr = null;
		for (String phrase : sortedPhrases) {
			phrase = TextUtil.stripPunctuation(phrase).trim().toLowerCase();
			// Each phrase is stripped of punctuation by TextUtil, trimmed and lowercased before
			// being wrapped in \b anchors, giving the shape (\bA\b|\bB\b) with A at least as long
			// as B.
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
		String result = text.toLowerCase();
		// Using a space as the replacement keeps the neighbouring words apart. normalize then
		// collapses the extra spaces and trims the ends.
		result = replacePhrases(result, " ");
		return normalize(result);
	}

	public String replacePhrases(String text, String replacement) {
		String result = text.toLowerCase();
		if (this.pattern != null) {
			result = this.pattern.matcher(result).replaceAll(replacement);
		}
		return result;
	}

	public String normalize(String text) {
		text = TextUtil.stripPunctuation(text);
		text = TextUtil.collapseWhitespace(text).trim().toLowerCase();
		return text;
	}

}
