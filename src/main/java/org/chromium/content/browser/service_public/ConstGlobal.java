/*
 * Turns a Bundle into a short log text such as {a=1, b=2}, in keySet order, and gives "null" for a
 * null bundle.
 */
package org.chromium.content.browser.service_public;

import android.os.Bundle;

public class ConstGlobal {
    /**
     * A short readable key=value text of a bundle, for log lines.
     */
    public static String SimpleUnpackString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length above 1 means a pair already follows the opening brace, so a separator is
            // needed.
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
