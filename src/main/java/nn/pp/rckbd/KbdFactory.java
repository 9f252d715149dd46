package nn.pp.rckbd;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class KbdFactory {

    private static KbdFactory instance = null;
    private final static boolean debug = false;
    // hard coded class structure for retriebving classes of different types of keyboards

    public final static String LAYOUT_CLASS = "nn.pp.rckbd.KbdLayout";
    public final static String TRANSLATOR_CLASS = "nn.pp.rckbd.KeyTranslator";
    public final static String MAPPING_CLASS = "nn.pp.rcsoftkbd.KbdMapping";

    // implementation retrievable
    private Hashtable i_layouts = new Hashtable(); // String -> KbdLayout
    private Hashtable i_mappings = new Hashtable(); // String -> KbdMapping
    private Hashtable i_trans = new Hashtable(); // String -> KeyTranslator

    // only the part (the suffix) which follows after the last '_' is provided
    // identiefier are normally either two letter language codes or languge_country codes
    private Vector p_layouts; // Vector of String
    private Vector p_mappings; // Vector of Locale
    private Vector p_trans; // Vector of Locale

    public static URL applet_codebase;

    /**
     * Lazily created and not synchronized.
     */
    public static KbdFactory getInstance() {
	if (instance == null) {
	    instance = new KbdFactory();
	}
	return instance;
    }

    protected KbdFactory(String[] whatever) {
	this();
    }

    /**
     * These lists are only names offered for selection; matching classes are loaded when
     * requested.
     */
    protected KbdFactory() {
	    p_layouts = new Vector();
	    p_layouts.addElement("pc104");
	    p_layouts.addElement("pc109");
	    p_layouts.addElement("Mac");
	    p_mappings = new Vector();
	    p_mappings.addElement(Locale.US);
	    p_mappings.addElement(Locale.UK);
	    p_mappings.addElement(Locale.GERMANY);
	    p_mappings.addElement(new Locale("de", "CH"));
	    p_mappings.addElement(Locale.FRANCE);
	    p_mappings.addElement(Locale.ITALY);
	    p_mappings.addElement(Locale.JAPAN);
	    p_mappings.addElement(new Locale("es", "ES"));
	    p_mappings.addElement(new Locale("pt", "PT"));

	    p_mappings.addElement(new Locale("iw", "IL"));
	    p_mappings.addElement(new Locale("ru", "RU"));
	    p_mappings.addElement(new Locale("fi", "FI"));
	    p_mappings.addElement(new Locale("sv", "SE"));
	    p_mappings.addElement(new Locale("no", "NO"));
	    p_mappings.addElement(new Locale("da", "DK"));
	    p_mappings.addElement(new Locale("fr", "BE"));
	    p_mappings.addElement(new Locale("nl", "BE"));
	    p_trans = new Vector();
	    p_trans.addElement(Locale.US);
	    p_trans.addElement(Locale.GERMANY);
	    p_trans.addElement(new Locale("de", "CH"));
	    p_trans.addElement(Locale.FRANCE);
	    p_trans.addElement(Locale.JAPAN);
	    p_trans.addElement(new Locale("fr", "CH"));

	    p_trans.addElement(Locale.UK);
	    p_trans.addElement(new Locale("sv", "SE"));
	    p_trans.addElement(new Locale("no", "NO"));

	    p_trans.addElement(new Locale("fr", "BE"));
	    p_trans.addElement(new Locale("nl", "BE"));

    }

    public KbdLayout getKbdLayout(String layout) {
	return (KbdLayout) getResource(i_layouts, LAYOUT_CLASS, layout);
    }

    public Object[] getKbdLayoutNames() {
	return toArray(p_layouts);
    }

    public Object getKbdMapping(String layout, Locale mapping) {
	return getLayoutResource(i_mappings, MAPPING_CLASS, layout, mapping.toString());
    }

    public Object[] getKbdMappingNames() {
	return toArray(p_mappings);
    }

    public KeyTranslator getKeyTranslator(String layout, Locale trans) {
	return (KeyTranslator) getLayoutResource(i_trans, TRANSLATOR_CLASS,
	                                         layout, trans.toString());
    }

    public Object[] getKbdTranslatorNames() {
	return toArray(p_trans);
    }

    public SoftKbd getSoftKbd(KeyEventHandler keh, Locale mapping, String boardname, boolean interactive) {
	SoftKbd kbd = null;
	try {
	    kbd = (SoftKbd) Class.forName("nn.pp.rcsoftkbd.SoftKbdImpl").newInstance();
	    kbd.init(keh, mapping, boardname, interactive);
	} catch (Exception e) {
	    System.err.println(" KbdFactory: ERROR: getSoftKbd: " + e);
	    kbd = null;
	     e.printStackTrace();
	}
	return kbd;
    }

    private Object getLayoutResource(Hashtable h,
                                     String classbase,
                                     String layout,
                                     String name) {
	// Key is layout plus name, e.g. "pc104_en_US"; if no class exists for that key, the lookup
	// falls back to one per name only. The class name joins base and key with no "_" (e.g.
	// KbdMappingpc104_en_US), so loadResource's cutting stops short of the base class itself and
	// leaves the per-name class to the fallback.
	String s = layout + "_" + name;
	Object r = h.get(s);
	if (r == null) {
	    // try to load resource
	    if ((r = loadResource(classbase + s)) == null) {
		r = getResource(h, classbase, name);
	    }
	    // Hashtable does not accept null values
	    if (r != null) {
		// The result is cached under the combined key even when it came from the name-only
		// fallback.
		h.put(s, r);
	    }
	}
	return r;
    }

    private Object getResource(Hashtable h, String classbase, String name) {
	Object r = h.get(name);
	if (r == null) {
	    // try to load resource
	    r = loadResource(classbase + "_" + name);
	    if (r != null) {
		h.put(name, r);
	    }
	}
	return r;
    }

    /**
     * Retries after dropping the last "_" part, e.g. KbdLayout_de_CH, then KbdLayout_de, then
     * KbdLayout, so the base class can answer any request.
     */
    private Object loadResource(String name) {
	Object o = null;
	try {
	    o = Class.forName(name).newInstance();
	} catch (Exception e) {
	    int i = name.lastIndexOf('_');
	    // i > 0 stops the recursion once no underscore is left.
	    if (i > 0) {
		// cut off last part
		o = loadResource(name.substring(0, i));
	    }
	}
	return o;
    }

    private Object[] toArray(Vector v) {
	Object[] os = new Object[v.size()];
	for (int i = 0; i < v.size(); i++) {
	    os[i] = v.elementAt(i);
	}
	return os;
    }
}
