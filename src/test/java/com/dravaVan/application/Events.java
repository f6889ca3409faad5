package com.dravaVan.application;

import java.util.ArrayList;
import java.util.List;

/** Reads the page events that the app sent to the WebView. */
final class Events {

    private Events() {
    }

    /** The arguments of every call of the page function, in order, as JSON text. */
    static List<String> of(StartApp app, String function) {
        List<String> found = new ArrayList<>();
        String prefix = "javascript:" + function + "(";
        for (String url : app.events) {
            // Dropping the prefix and the closing parenthesis leaves the argument text; a call
            // with no arguments gives an empty string.
            if (url.startsWith(prefix) && url.endsWith(")")) {
                found.add(url.substring(prefix.length(), url.length() - 1));
            }
        }
        return found;
    }

    static String last(StartApp app, String function) {
        List<String> found = of(app, function);
        // null when the function was never called.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
