/*
 * Loads one properties file for the device language at construction and looks every English text
 * up in it; a later locale change is not seen.
 */
package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/** Translates English texts from assets lang/<language>.properties, keyed by the English text. */
public class Localizer {
    private final Properties texts = new Properties();

    public Localizer(Context context) {
        // For language "de" this opens lang/de.properties from the app assets.
        String path = "lang/" + Locale.getDefault().getLanguage() + ".properties";
        try (InputStream in = context.getAssets().open(path)) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // no file for this language: every text stays English
        }
    }

    /** The translation of text, or text itself when there is none. */
    public String translate(String text) {
        // Keys in a properties file end at the first unescaped space, '=' or ':', so English keys
        // containing spaces need backslashes in the file.
        return texts.getProperty(text, text);
    }
}
