package nn.pp.rc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wrapper class for the implementations of Gettext methods gettext and the
 * N_, __ and marker methods.
 */
public class T {


    /**
     * Null until loadCatalog succeeds; lookups then return the msgid unchanged.
     */
    static ResourceBundle langCatalog = null;

    public T() {}

    /**
     * Return the translated string using a specific
     * catalog
     * @param catalog The catalog
     * @param msgid The string to search in the catalog
     * @return The translated string or the default translation if not found
     */
    public static String gettext(ResourceBundle catalog, String msgid) {
        // Any lookup miss, whether no catalog, a null entry or a missing key, falls back to msgid.
        if (catalog == null) {
            return msgid;
        }
        try {
            String result = (String) catalog.getObject(msgid);
            return result == null ? msgid : result;
        } catch (MissingResourceException e) {
            return msgid;
        }
    }

    /**
     * Alias for gettext.
     * @param <code>msgid</code> The string to lookup at.
     * @return The string for the desired language or msgid.
     */
    public static String __(String msgid) {
        return gettext(langCatalog, msgid);
    }

    /**
     * Marker for translations to do.
     * @param <code>msgid</code> The string to lookup at.
     * @return msgid.
     */
    public static String N_(String msgid) {
        return msgid;
    }

    /**
     * Load the right ResourceBundle for the lanugage.
     * @param <code> lang </code> The language as string.
     */
    public static void loadCatalog(String lang) {
        ResourceBundle catalog = null;
        // The language code becomes a class-name suffix, for example "de" gives nn.pp.rc.Lang_de.
        String className = "nn.pp.rc.Lang_" + lang;
        try {
            catalog = (ResourceBundle) Class.forName(className).newInstance();
        } catch (Exception e) {
            System.out.println("Translator: "
                    + T.__("could not load language class:")
                    + " " + className);
            e.printStackTrace();
        }
        // On failure the catalog is reset to null, so earlier translations are dropped.
        langCatalog = catalog;
    }
}
