/*
 * Stand-in for the string resources (JSR-238 global API). No system property configures it:
 * getManager(baseName, locale) reads the classpath resources
 * /global/<locale>/<baseName>.properties (UTF-8 java.util.Properties whose keys are decimal ids)
 * for the locale and each parent obtained by cutting the last "-" or "_" part ("en-US", then
 * "en"); an id missing from the most specific file is looked up in the parents. The empty
 * locale means /global/<baseName>.properties. A null locale, or no file at all, throws
 * ResourceException; so does getString for an id no file holds.
 */
package javax.microedition.global;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ResourceManager {

    private final String baseName;
    private final String locale;
    /** One Hashtable (Integer id to String) per file found, most specific first. */
    private final Vector<Hashtable<Integer, String>> tables;

    private ResourceManager(String baseName, String locale, Vector<Hashtable<Integer, String>> tables) {
        this.baseName = baseName;
        this.locale = locale;
        this.tables = tables;
    }

    public static ResourceManager getManager(String baseName, String locale) {
        if (baseName == null) {
            throw new NullPointerException("baseName");
        }
        if (locale == null) {
            throw new ResourceException(ResourceException.UNSUPPORTED_LOCALE,
                    "no locale given for resources \"" + baseName + "\"");
        }
        Vector<Hashtable<Integer, String>> tables = new Vector<Hashtable<Integer, String>>();
        String current = locale;
        while (true) {
            String path = current.length() == 0
                    ? "/global/" + baseName + ".properties"
                    : "/global/" + current + "/" + baseName + ".properties";
            Hashtable<Integer, String> table = load(path);
            if (table != null) {
                tables.addElement(table);
            }
            if (current.length() == 0) {
                break;
            }
            int cut = Math.max(current.lastIndexOf('-'), current.lastIndexOf('_'));
            if (cut <= 0) {
                break; // the root file is only used when asked for with ""
            }
            current = current.substring(0, cut);
        }
        if (tables.isEmpty()) {
            throw new ResourceException(ResourceException.NO_RESOURCES_FOR_BASE_NAME,
                    "no resources \"" + baseName + "\" for locale \"" + locale + "\"");
        }
        return new ResourceManager(baseName, locale, tables);
    }

    public String getString(int id) {
        Integer key = Integer.valueOf(id);
        for (int i = 0; i < tables.size(); i++) {
            String s = tables.elementAt(i).get(key);
            if (s != null) {
                return s;
            }
        }
        throw new ResourceException(ResourceException.RESOURCE_NOT_FOUND,
                "no resource " + id + " in \"" + baseName + "\" for locale \"" + locale + "\"");
    }

    /** Reads one resource file; null when it does not exist. */
    private static Hashtable<Integer, String> load(String path) {
        InputStream in = open(path);
        if (in == null) {
            return null;
        }
        Properties props = new Properties();
        try {
            try {
                props.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ResourceException(ResourceException.DATA_ERROR, "cannot read " + path + ": " + e.getMessage());
        } catch (IllegalArgumentException e) { // malformed \\u escape
            throw new ResourceException(ResourceException.DATA_ERROR, "cannot read " + path + ": " + e.getMessage());
        }
        Hashtable<Integer, String> table = new Hashtable<Integer, String>();
        for (String name : props.stringPropertyNames()) {
            try {
                table.put(Integer.valueOf(name.trim()), props.getProperty(name));
            } catch (NumberFormatException notAnId) {
                // keys that are not decimal ids cannot be asked for; skip them
            }
        }
        return table;
    }

    /**
     * Looks in the thread's context class loader first (where an emulator may have put the
     * application jar), then in the loader of this class.
     */
    private static InputStream open(String path) {
        ClassLoader context = null;
        try {
            context = Thread.currentThread().getContextClassLoader();
        } catch (SecurityException ignored) {
        }
        if (context != null) {
            InputStream in = context.getResourceAsStream(path.substring(1));
            if (in != null) {
                return in;
            }
        }
        return ResourceManager.class.getResourceAsStream(path);
    }
}
