/*
 * Stand-in for GeckoView's SessionFinder: finds text in the page. The stand-in renders no page,
 * so the text searched is what the page shows as set in [text] by whoever drives the page.
 */
package org.mozilla.geckoview;

import java.util.Locale;

public final class SessionFinder {
    public static final int FINDER_FIND_BACKWARDS = 1;

    /** The page's text. */
    public String text = "";
    private String searched;
    private int current;

    SessionFinder(GeckoSession session) {}

    public static final class FinderResult {
        public final boolean found;
        public final String searchString;
        public final int current;
        public final int total;

        FinderResult(String searchString, int current, int total) {
            this.found = total > 0;
            this.searchString = searchString;
            this.current = current;
            this.total = total;
        }
    }

    /** Finds [searchString], or with null the next or previous match of the last one. */
    public GeckoResult<FinderResult> find(String searchString, int flags) {
        boolean again = searchString == null || searchString.equals(searched);
        if (searchString != null) searched = searchString;
        if (searched == null) return GeckoResult.fromValue(new FinderResult("", 0, 0));
        String haystack = text.toLowerCase(Locale.ROOT);
        String needle = searched.toLowerCase(Locale.ROOT);
        int total = 0;
        for (int at = needle.isEmpty() ? -1 : haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + 1)) total++;
        if (total == 0) current = 0;
        else if (!again || current == 0) current = (flags & FINDER_FIND_BACKWARDS) != 0 ? total : 1;
        else current = (flags & FINDER_FIND_BACKWARDS) != 0 ? (current + total - 2) % total + 1 : current % total + 1;
        return GeckoResult.fromValue(new FinderResult(searched, current, total));
    }

    public void clear() {
        searched = null;
        current = 0;
    }
}
