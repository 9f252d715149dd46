/*
 * Turns AWT key events into numeric key codes using tables of source-target int pairs that
 * subclasses register in their constructors. The pairs are only queued until the first
 * translation, which builds one hash table keyed by key code and one keyed by character and then
 * drops the queues, so every registration must come before that call. Character matches take
 * precedence over key-code matches.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rc.JVMVersionInfo;

public abstract class KeyTranslatorBase {
	
    private Hashtable codetable = null;
	private Hashtable chartable = null;
	private Vector initcode = null;
	private Vector initchar = null;
	
	private J14EventStuff j14stuff = null; 

	public KeyTranslatorBase() {
		initcode = new Vector();
		initchar = new Vector();
		// The location lookup is used only from Java 1.4 on; otherwise j14stuff stays null
		// and right-hand modifiers are reported as left-hand ones.
		if (JVMVersionInfo.getJVMVersionInfo().isJava14()) {
		  j14stuff = new J14EventStuff(); 
		}
	}
	
	public class J14EventStuff {
	  int getKeyLocation(KeyEvent kev) {return kev.getKeyLocation();}
	}

	public Short translateKeyEvent(KeyEvent evt) {
		if (codetable == null) createTranstables();
		char c = evt.getKeyChar();
		// A mapped character wins over the key code, so a layout can remap by the produced
		// character whichever virtual key reported it.
		Short r = (Short) chartable.get(new Character(c));
		if (r == null){
		  r = (Short) codetable.get(new Integer(evt.getKeyCode()));
		}
		// right-hand shift, control and alt keys
		if (r != null && j14stuff != null && j14stuff.getKeyLocation(evt)==KeyEvent.KEY_LOCATION_RIGHT) {
		    switch (r.intValue()) {
			// 41 becomes 53, 54 becomes 58 and 55 becomes 57; any other code is returned
			// unchanged.
			case 41: r = new Short((short) 53); break;
			case 54: r = new Short((short) 58); break;
			case 55: r = new Short((short) 57); break;
			default: break;
			}
		}
		return r;
	}
	
	protected void addKeyTranslation(int [][] m) {
		initcode.addElement(m);
	}

	protected void addCharTranslation(int [][] m) {
		initchar.addElement(m);
	}
	
	public abstract Locale getLocale();
	
	private void createTranstables() {
		codetable = new Hashtable();
		chartable = new Hashtable();				
		for (int i=0; i<initcode.size(); i++) {
			int [][] t = (int [][]) initcode.elementAt(i);
			for (int k=0; k<t.length; k++) {
				codetable.put(new Integer(t[k][0]),  new Short((short) t[k][1]));
			}
		}
		for (int i=0; i<initchar.size(); i++) {
			int [][] t = (int [][]) initchar.elementAt(i);
			for (int k=0; k<t.length; k++) {
				chartable.put(new Character((char)t[k][0]), new Short((short) t[k][1]));
			}
		}
		initcode = null;
		initchar = null;
	}

}
