package unnamed;

/**
 * Counts the words of a text.
 */
public final class WordCounter {

    private WordCounter() {
    }

    /**
     * The number of words in the text, a word being a run of characters between delimiters that
     * is not blank. Empty delimiters are ignored; with none, a non-blank text is one word.
     */
    public static int count(String text, String[] delimiters) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        int wordStart = 0;
        int i = 0;
        while (i < text.length()) {
            int delimiterLength = delimiterAt(text, i, delimiters);
            if (delimiterLength > 0) {
                if (!text.substring(wordStart, i).trim().isEmpty()) {
                    count++;
                }
                i += delimiterLength;
                wordStart = i;
            } else {
                i++;
            }
        }
        if (!text.substring(wordStart).trim().isEmpty()) {
            count++;
        }
        return count;
    }

    /**
     * The length of the longest delimiter that starts at the index, or 0.
     */
    private static int delimiterAt(String text, int index, String[] delimiters) {
        int length = 0;
        if (delimiters != null) {
            for (String delimiter : delimiters) {
                if (delimiter != null && delimiter.length() > length && text.startsWith(delimiter, index)) {
                    length = delimiter.length();
                }
            }
        }
        return length;
    }
}
