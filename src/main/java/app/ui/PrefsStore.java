/*
 * Opens the private "Integra_RD" shared preferences and keeps one editor, so callers share pending
 * edits until they commit or apply.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences("Integra_RD", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
}
