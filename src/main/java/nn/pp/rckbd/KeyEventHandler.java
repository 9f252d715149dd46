package nn.pp.rckbd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nn.pp.rc.GenericTimer;

/**
 * The class KeyEventHandler is used to initialize and handle keyboardevents (software- or hardware-sided),
 * calculating the right keycode and distributing to KeyboardListener's.
 * <code> addKeyboardListener(KeyboardListener) </code> registers a KeyboardListener for keyboard events.
 * <p>
 * Other applications can add itselves as KeyboardListener to forward keyboardevents to foreign applications.
 * <p>
 *
 */
public class KeyEventHandler {
    private SoftKbd softkbd = null;		// software keyboard telling about actual keyboard state for GUI
    private Vector hardkbd = new Vector(); 	// saves actual hardware keyboard state for Remote Console

    private Hashtable lastmodifiers;    	    // saved states of modifier keys
    private Hashtable keydefs;			    // key-layout definitions saved in Hashtable for quick access

    private KbdLayout actuallayout = null;    // saves the actual used keyboard layout

    private int ctrl_counter = 0; 	    // counter for Ctrl's
    private Short hilfshort = new Short( (short) 0 );

    private Vector keyboardlisteners = new Vector();

    private GenericTimer timer;		    // timer for s/w keylock
    private boolean strgFlag;               // indicates if a strgKey is pressed and starts a new timer
    private boolean altgrFlag = false;	    // indicates if a pressed strg key is associated with altgr

    public static final Boolean KEYBOARD = new Boolean( false );
    public static final Boolean SOFTKEYBOARD = new Boolean( true );

    private static final Object classLock = new Object();

    /**
     * Constructor. Do some initializing.
     * @param layout - a KbdLayout
     */
    public KeyEventHandler(KbdLayout layout) {
	// init the modifiermask
	lastmodifiers = new Hashtable( 3 );
	keydefs = new Hashtable();
	init( layout );
    }

    /**
     * reinitializes the KeyEventHandler with a new KbdLayout.
     * Useful if a new KbdLayout is selected at runtime.
     * @param layout - KbdLayout to use
     */
    public void init(KbdLayout layout) {
	// only if actuallayout has changed
	if (actuallayout != layout) {
	    // release all modifiers that are still set, with the key definitions they were set with
	    resetAllModifiers();

	    // keydefs is rebuilt from the new layout, keyed by keynr.
	    actuallayout = layout;

	    // save keydefs from layout in Hashtable keydefs for quick access
	    KeyDef[] kbd_layout = layout.getKeyDefs();
	    keydefs.clear();
	    for (int i = 0; i < kbd_layout.length; i++)
		keydefs.put( new Short( kbd_layout[i].keynr ), kbd_layout[i] );
	    if (softkbd != null)
		softkbd.setLayout( layout );
	}

        // initializes timer for software keylock
	timer = new GenericTimer( 30, new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
                synchronized(classLock){
                if (strgFlag) {
                    //ok, there was a strg in the queue
                    strgFlag = false;
                    internalPressed( new Short( (short) ( 54 ) ), KEYBOARD );
                }
                }

	    }
	} );
	// One shot only; each 54 press starts it again.
	timer.setRepeats( false );
    }

    /**
     * Adds a SoftKbd.
     * @param kbd - a SoftKbd to use
     */
    public void addSoftKbdSupport(SoftKbd kbd) {
        softkbd = kbd;

    }

    /**
     * Removes a previously added SoftKbd. Useful if interactive KbdMapping is deactivated at runtime.
     */
    public void removeSoftKbdSupport() {
	softkbd = null;
    }

    /**
     * Gets called when a key is pressed.
     * @param shortnr - Keycode of pressed key as Short
     * @param source - where did the event came from? KeyEventHandler.KEYBOARD or KeyEventHandler.SOFTKEYBOARD
     */
    public void pressed(Short shortnr, Boolean source) {
        synchronized(classLock){
        // A 54 press only starts the timer here; it is sent later by the timer or turned into
        // AltGr.
        if( shortnr.intValue() == 54 && source.equals( KEYBOARD ) && !timer.isRunning() ) {
	    // keycode 54 is first part of accelgr
	    // starting timer, and return
	    timer.start();
	    strgFlag = true;
	    return;
        }
        // While AltGr is latched, further 55 and 57 presses from the keyboard are dropped until
        // release.
        if( (shortnr.intValue() == 55 || shortnr.intValue() == 57) && source.equals( KEYBOARD ) ) {
            if ( strgFlag ) {
                // accelgr pressed switch keycode 55 to 57
                shortnr = new Short( (short) ( 57 ) );
                timer.stop();
                strgFlag = false;
                altgrFlag = true;
            } else if ( altgrFlag ) {
                // altgr is still active: ignore the key
                return;
            }
        }
        // Any other key ends the wait: the held 54 is sent before it.
        if ( strgFlag && source.equals( KEYBOARD ) )
            sendHeldCtrl();
	// everything fine. call intern method for further proceeding
        internalPressed(shortnr, source);
        }
    }

    private void sendHeldCtrl() {
        timer.stop();
        strgFlag = false;
        internalPressed( new Short( (short) 54 ), KEYBOARD );
    }

    /**
     * Handles every key pressed event.
     * Programming modifier mechanisms, settings states etc. done only between calls of internalPressed
     * @param shortnr - Keycode of pressed key
     * @param source - KeyEventHandler.KEYBOARD or KeyEventHandler.SOFTKEYBOARD
     */
    public void internalPressed(Short shortnr, Boolean source) {
        synchronized(classLock){
        KeyDef actualkd = (KeyDef) keydefs.get( shortnr );
        if( actualkd == null )
            return;
        if( actualkd.isModifier() ) {
            // key is a modifier
            ModifierOptions modopt;
            // Pressing an active modifier again: a hardware press sends a new press; a soft press
            // releases it, or for permanent modifiers sends a press and clears it.
            if( ( modopt = (ModifierOptions) lastmodifiers.get( shortnr ) ) != null ) {
                // requested modifier is already active
                if( source.equals( KEYBOARD ) ) {
                    modopt.source = source; // change source!
                    setClicked( shortnr, true );
                    if( actualkd.isPermanentModifier() )
                        lastmodifiers.remove( shortnr );
                } else {
                    if( actualkd.isPermanentModifier() )
                        setClicked( shortnr, true );
                    else
                        setClicked( shortnr, false );
                    lastmodifiers.remove( shortnr );
                    if ( softkbd != null )
                        setSoftKbdModifier();
                }
                return;
            } else {
                // requested modifier was inactive
                lastmodifiers.put( shortnr, new ModifierOptions( (KeyDef) keydefs.get( shortnr ), source ) );
                //changing characters for softkbd
                if ( softkbd != null )
                    setSoftKbdModifier();
            }
        }
        // send pressed state to the listeners
        setClicked( shortnr, true );
        }
    }

    /**
     * Gets called by software and hardware keyboard when a key is released.
     * Calls setClicked() to release the key and programs modifier mechanisms.
     * @param shortnr - Keycode of pressed key as Short
     * @param source - KeyEventHandler.KEYBOARD or KeyEventHandler.SOFTKEYBOARD
     */
    public void released(Short shortnr, Boolean source) {
	// check if we have to do something or not
        synchronized(classLock){
        // A 54 released within the wait is pressed first, so it can't be pressed after its release.
        if ( shortnr.intValue() == 54 && strgFlag && source.equals( KEYBOARD ) )
            sendHeldCtrl();

        // The held 54 was never sent, so its release must not be sent either.
        if ( shortnr.intValue() == 54 && altgrFlag && source.equals( KEYBOARD ) ) {
            // keycode 54 is the first part of the altgr sequence
            // from hardware keyboards, ignore it
            return;
        }
        // The release is sent as 57 to match the press, and the AltGr latch is cleared.
        if ( (shortnr.intValue() == 55 || shortnr.intValue() == 57) && altgrFlag && source.equals( KEYBOARD ) ) {
	    // keycode 57 is the second part of altgr.
	    // if an altGr is set, keycode 55 is replaced with keycode 57
	    shortnr = new Short( (short) ( 57 ) );
	    altgrFlag = false;
	}
	// not to do anything, shortnr has no corresponding keydef
	KeyDef actualkd = (KeyDef) keydefs.get( shortnr );
	if( actualkd == null )
	    return;

	// if key is a modifier, remove it from lastmodifiers

	// we don't have to do anything more (modifier still exists)
	if( actualkd.isModifier() && !actualkd.isPermanentModifier() ) {
	    // Non-permanent soft modifiers stay latched until a later non-modifier release.
	    if( source.equals( SOFTKEYBOARD ) )
		return;
	    lastmodifiers.remove( shortnr );
	}

	// send released state to the listeners
	setClicked( shortnr, false );

	// reset all non-permanent modifiers (if s/w keyboard released)
        hilfshort = new Short( (short) 0 );
	// After a key is released, modifiers latched from the soft keyboard are released; those from
	// the hardware keyboard stay.
	Enumeration e = lastmodifiers.keys();
	while( e.hasMoreElements() ) {
	    // put Short to released and set to null
	    hilfshort = (Short) e.nextElement();
	    ModifierOptions actualmod = (ModifierOptions) lastmodifiers.get( hilfshort );
	    // skip permanent modifiers
	    if( actualmod.keydef.isPermanentModifier() )
		continue;
	    if( actualmod.source.equals( SOFTKEYBOARD ) ) {
		setClicked( hilfshort, false );
		lastmodifiers.remove( hilfshort );
	    }
	}
	// set up remaining modifiers for softkeyboard
	if ( softkbd != null )
	    setSoftKbdModifier();
        }
    }

    /**
     * Gets called by the hardware keyboard in Remote Console.
     * Holds a vector for saving actual key state
     * @param keynr - Keycode as Short
     * @param id - KeyPressed, KeyReleased, KeyTyped (java-constant)
     */
    public void handleHardKbdEvent(Short keynr, int id) {
	// hardkbd holds keys the hardware reports as down, so repeats and unmatched events can be told
	// apart.
	int i;
	switch( id ) {
	// A typed key with no matching press is sent as a complete press and release.
	case KeyEvent.KEY_TYPED:
	    if( !hardkbd.contains( keynr ) ) {
		pressed( keynr, KEYBOARD );
		released( keynr, KEYBOARD );
	    }
	    break;
	case KeyEvent.KEY_PRESSED:
	    if( !hardkbd.contains( keynr ) ) {
		hardkbd.addElement( keynr );
		pressed( keynr, KEYBOARD );
	    } else if( hardkbd.contains( keynr ) ) {
		KeyDef actualkd = (KeyDef) keydefs.get( keynr );
		if( actualkd == null || actualkd.isModifier() || actualkd.isPermanentModifier() )
		    return;
		pressed( keynr, KEYBOARD );
	    }
	    break;
	case KeyEvent.KEY_RELEASED:
	    // A release with no recorded press is sent as a press first, so the server never gets an
	    // unmatched release.
	    if( ( i = hardkbd.indexOf( keynr ) ) >= 0 )
		hardkbd.removeElementAt( i );
	    else
		pressed( keynr, KEYBOARD );
	    released( keynr, KEYBOARD );
	    break;
	}
    }

    /**
     * If a Loss of focus happens this method is called
     * so that no key is 'pressed' on server side forever...
     * Actually only needed the for the hardwarekeyboardsupport of Remoteconsole.
     */
    public void releaseAllKeys() {
	// release all pressed keys saved in hardkbd
	for( int i = 0; i < hardkbd.size(); i++ )
	    released( (Short) hardkbd.elementAt( i ), KEYBOARD );
	// Cleared only after the loop, since released() does not change hardkbd.
	hardkbd.removeAllElements();

	// release all non-permanent modifiers
	resetModifiers( (byte) 1 );
    }

    // Calculates the right keycode and returns as byte.
    // If newly requested key is a modifier, calculates the OR'd code with all previously set modifiers
    private byte getKeyCode(Short shortnr, boolean clicked) {
	KeyDef kd = (KeyDef) keydefs.get( shortnr );
	// The code depends on all active modifiers and on how many Ctrl keys are down.
	return kd.getKeyCode( lastmodifiers, clicked, ctrl_counter );
    }

    // Calculates keycode for requested key and fires event using KeybaordListeners
    private void setClicked(Short shortnr, boolean clicked) {
	byte keycode = getKeyCode( shortnr, clicked );

	// Checking ctrl code for counting ctrl
	if( ( keycode & 0x7f ) == 0x36 || ( keycode & 0x7f ) == 0x3a ) {
	    if( clicked )
		ctrl_counter++;
	    else
		ctrl_counter--;
	}

	KeyboardEvent keyevt = new KeyboardEvent( keycode );
	fireKeyboardEvent( keyevt );

	// if present SoftKbd : display the corresponding key state on it
	if ( softkbd != null )
	    softkbd.setClicked( shortnr, clicked );
    }

    private void fireKeyboardEvent(KeyboardEvent keyevt) {
	for( int i = 0; i < keyboardlisteners.size(); i++ ) {
	    KeyboardListener listener = (KeyboardListener) keyboardlisteners.elementAt( i );
	    listener.fired( keyevt );
	}
    }

    /**
     * Returns the actually used keyboard layout.
     * @return A KbdLayout
     */
    public KbdLayout getActualLayout() {
	return actuallayout;
    }

    /**
     * Reset all modifiers (releasing all permanent modifiers).
     */
    public void resetAllModifiers() {
	// Non-permanent modifiers go first; permanent ones then get a press and release each before
	// removal.
	resetModifiers( (byte) 1 );
	resetModifiers( (byte) 3 );
    }

    /**
     * Finds modifiers in array lastmodifiers and resets them
     * if right type (1: non-permanent modifiers, 3: permanent modifiers)
     */
    private void resetModifiers(byte ModType) {
	// reset all non-permanent modifiers
	Enumeration e = lastmodifiers.keys();
	while( e.hasMoreElements() ) {
	    Short actualmod = (Short) e.nextElement();
	    KeyDef actualkd = (KeyDef) keydefs.get( actualmod );
	    // skip permanent modifiers in first part
	    if( actualkd.isPermanentModifier() ){
		if( ModType == 3 ) {
			// send permanent modifiers ctrl, alt etc.
			setClicked( actualmod, true );
			setClicked( actualmod, false );
			lastmodifiers.remove( actualmod );
		}
		continue;
	    } else if( ModType == 1 ) {
		setClicked( actualmod, false );
		lastmodifiers.remove( actualmod );
	    }
	}
	if ( softkbd != null )
		setSoftKbdModifier();
    }

	/**
	 * If interactive KbdMapping: set right modifier for SoftKeyboard.
	 */
	private void setSoftKbdModifier(){
    // Resets to the no-modifier mapping, then applies each active modifier that has a soft
    // keyboard mapping.
    softkbd.changeModifier(KeyDef.SHORTNOP);
    if (!lastmodifiers.isEmpty()){
        // check for one or more of the mappings Shift-. 0 ¹ ...
        Enumeration e = lastmodifiers.keys();
        while (e.hasMoreElements()){
            hilfshort = (Short) e.nextElement();
            if (softkbd.hasMapping(hilfshort)){
                // change modifier to paint additional mapping
                softkbd.changeModifier(hilfshort);
            }
        }
    }
    }

	/**
	 * If interactive KbdMapping: returns String to display on SoftKeyboard for requested key.
	 * @param Short key - key nr which has to be looked for
	 * @return String to display
	 */
	public String getKeyString(Short key){
    // if present SoftKbd : calculating keylabel for the right modifier and returning
    if (softkbd == null)
        return null;
    String ret = null;

    // Starts with the plain label; each active modifier with a mapping overrides it, and the last
    // one found in the table wins.
    String _ret = softkbd.getKeyString(key, KeyDef.SHORTNOP); // returns mapping for  <none>
    if (_ret != null)
        ret = _ret;
    if (!lastmodifiers.isEmpty()){
        // check for one or more of the mappings Shift-. 0 ¹ ...
        Enumeration e = lastmodifiers.keys();
        while (e.hasMoreElements()){
            hilfshort = (Short) e.nextElement();
            if (softkbd.hasMapping(hilfshort)){
                _ret = softkbd.getKeyString(key, hilfshort);
                if (_ret != null)
                    ret = _ret;
            }
        }
    }
    return ret;
    }

    /**
     * Method for other Classes to add as KeyboardListener, to get forwarded information about pressed/released keys.
     * @param l - the KeyboardListener
     */
    public synchronized void addKeyboardListener(KeyboardListener l) {
	keyboardlisteners.addElement( l );
    }

    /**
     * Removes the KeyboardListener l.
     * @param l the KeyboardListener to remove
     */
    public synchronized void removeKeyboardListener(KeyboardListener l) {
	keyboardlisteners.removeElement( l );
    }

}
