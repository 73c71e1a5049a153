/*
 * Builds synonym groups from the configuration and rewrites text with them. For each synonym, the
 * name and its comma-separated words (or the default words when a required synonym has none) are
 * trimmed, lowercased, cleaned and stripped of accents into a set. The set becomes a PhraseCleaner
 * stored under the first word padded with spaces. applySynonyms strips accents, passes the text
 * and each key to that group's replacePhrases, then cleans the result.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.Synonym;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.TextUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynonymEngine {
    /**
     * Keys are the first word with a space on each side. Iteration over the HashMap follows no
     * fixed order, so groups are applied in no set sequence.
     */
    private Map<String, SynonymPhrase> phrases = new HashMap<>();
    private PhraseCleaner textProcessor;

    public SynonymEngine(Logger logger,PhraseCleaner textProcessor, List<Synonym> synonyms) {
        this.textProcessor = textProcessor;
        for (Synonym synonym : synonyms) {
            String firstWord = null;
            List<String> allPhrases = new LinkedList<>();
            String words = synonym.getWords();
            // Default words are used only for required synonyms; an optional synonym without words
            // yields no group.
            if (words == null && synonym.isRequired()) {
                logger.warn("SynonymEngine","There is no synonym defined for " + synonym.getName()+ " (use of the default value: "+synonym.getDefaultWords()+")");
                words = synonym.getDefaultWords();
            }
            // The name always joins the phrase set but never becomes the key.
            allPhrases.add(synonym.getName());
            // Null words are split as an empty string, giving no first word. "lamp,light" gives
            // the first word "lamp" and the key " lamp ".
            for (String word : (words == null ? "" : words).split(",")) {
                if (word != null && word.trim().length() > 0) {
                    firstWord = firstWord == null ? word : firstWord;
                    allPhrases.add(word);
                }
            }
            // The set drops phrases that become equal after normalization, such as "Lamp" and
            // "lamp".
            Set<String> allPhrasesClean = new HashSet<>();
            for (String phrase : allPhrases) {
                phrase = phrase.trim().toLowerCase();
                phrase = textProcessor.clean(phrase);
                phrase = TextUtil.stripAccents(phrase);
                allPhrasesClean.add(phrase);
            }

            if (firstWord != null) {
                SynonymPhrase synonymPhrase = createPhrase(allPhrasesClean);
                // Two synonyms with the same first word share a key, so the later one replaces the
                // earlier.
                phrases.put(" " + firstWord + " ", synonymPhrase);
            }
        }
    }

    private SynonymPhrase createPhrase(Set<String> phrases) {
        PhraseCleaner phraseCleaner = new PhraseCleaner(phrases);
        SynonymPhrase phrase = new SynonymPhrase();
        phrase.setMatcher(phraseCleaner);
        return phrase;
    }

    public String applySynonyms(String phrase) {
        String result = phrase;
        // Accents are stripped first so the text compares with phrases stored without accents.
        result = TextUtil.stripAccents(result);
        for (Map.Entry<String, SynonymPhrase> entry : phrases.entrySet()) {
            result = entry.getValue().getMatcher().replacePhrases(result, entry.getKey());
        }
        // Cleaning runs after all replacements.
        result = textProcessor.clean(result);
        return result;
    }

    private static class SynonymPhrase {
        private PhraseCleaner matcher;

        public PhraseCleaner getMatcher() {
            return matcher;
        }

        public void setMatcher(PhraseCleaner matcher) {
            this.matcher = matcher;
        }

    }
}
