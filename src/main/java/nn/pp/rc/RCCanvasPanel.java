/*
 * An AWT panel that shows a remote desktop and turns local keyboard, mouse, wheel and focus events
 * into input for it. The desktop size (mysize) and a scale factor give the panel size (scalesize).
 * Mouse coordinates are divided by the scale before they reach the mouse handler, and key events
 * are translated to key numbers for the key event handler. setRCHandler must be called before any
 * input is forwarded, because processEvent returns at once while rchandler is null. Until a
 * renderer exists, paint draws a logo on white. A configured set of key numbers, all held
 * together, triggers a mouse sync once per press of the combination.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.KeyTranslator_ja;

import smc.ext.KeyboardHook;
import smc.ext.OSDView;

/* generic remote control AWT panel, which catches keyboard and mouse events and delegates it to the remote control
 * protocols.
 * 
 * processes events and does axis scaling
 * 
 * */

public class RCCanvasPanel extends Panel implements OSDView
{
	KeyboardHook keyhook;
	ServerConsolePanelBase scp;
	PrintStream logger;
	RCHandler rchandler;
	KeyEventHandler keyevth;
	KeyTranslator keytrans;
	MouseHandler mhandler;
	Locale locale;
	/**
	 * Maps each configured mouse sync key number (Short) to whether it is currently held
	 * (Boolean); empty when no keys were configured.
	 */
	Hashtable hashMouseSync;
	/**
	 * Armed while no sync key is held and cleared after the combination fires, so holding the keys
	 * fires the sync only once until all are released again.
	 */
	boolean bMouseSyncCombo;
	int syncState;
	String[] synckeycodes;
	/**
	 * Desktop size in unscaled pixels; mouse points at or beyond it are not forwarded.
	 */
	public Dimension mysize;
	/**
	 * Panel size after scaling, returned as both preferred and minimum size.
	 */
	Dimension scalesize;
	double scaleX = 1.0, scaleY = 1.0;
	/**
	 * is100pc is true while both factors are exactly 1.0; then mouse coordinates are not rescaled
	 * and the renderer is asked to paint unscaled.
	 */
	boolean is100pc = true, scaleToFit = false, interpol = false, debug = false, monitorMode;
	Image logo;
	
	// custom logo, shown instead of the default one if set
	public static Image customizedLogo = null;
	
	RCRenderer rdr;
	/**
	 * Enabled in the constructor and by enableEvent, and disabled again by close.
	 */
	long eventMask = AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
			| AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK;
	

	/**
	 * The key translator is chosen from the layout the key event handler reports and the given
	 * locale. A malformed sync key string is only logged, keeping the keys parsed before the bad
	 * token.
	 */
	public RCCanvasPanel(ServerConsolePanelBase scp, Locale locale, PrintStream logger, int initWidth, int initHeight, boolean monitorMode, 
			KeyEventHandler keyevth, String synckeycodes)
	{
		this.logger = logger;
		this.monitorMode = monitorMode;
		this.keyevth = keyevth;
		this.scp = scp;
		this.locale = locale;
		
		// make us rely only on key events, i.e. don't ever try to invoke any 
		// complex input methods (which work better when there are no key events, but
		// e.g. native input methods, other than AWT's ones
		try { enableInputMethods(false); } catch(Throwable ignore){}
		
		keytrans = KbdFactory.getInstance().getKeyTranslator(keyevth.getActualLayout().getName(), locale);
		mysize = new Dimension(initWidth, initHeight);
		// Both fields share one Dimension until setScaledDimension replaces scalesize with a new
		// object.
		scalesize = mysize;
		enableEvents(eventMask);
        try 
        { 
        	initMouseSync(synckeycodes);
        } 
        catch (ParseException e) 
        { 
        	logger.println(T.__("Console: Mousesync hotkey error:")+" "+e);
        }
        // customizedLogo is read only here, so setting it later affects only panels built
        // afterwards; setLogo changes this panel's logo.
        ImageLoader imgloader = new ImageLoader(null);
        if (customizedLogo != null) {
        	logo = customizedLogo;
        } else {
        	logo = imgloader.loadImage("nn/pp/rc/SM_Logo.gif");
        }
        keyhook = new KeyboardHook();
	}
	
	public void setLogo(Image logo)
	{
		this.logo = logo;		
	}

	/**
	 * Swaps the keyboard listener so a replaced handler stops receiving events from keyevth, then
	 * takes the new handler's renderer, applies the current interpolation setting, and links the
	 * renderer's OSD manager both to the keyboard hook and back to this panel for repaints.
	 */
	public void setRCHandler(RCHandler rchandler)
	{
		if (this.rchandler != null)
			keyevth.removeKeyboardListener(this.rchandler);
		this.rchandler = rchandler;
		keyevth.addKeyboardListener(this.rchandler);
		rdr = rchandler.getRenderer();
		rdr.setInterpol(interpol);
		keyhook.setOsdManager(rdr.getOSDManager());
		rdr.getOSDManager().setOsdView(this);
		keyhook.initBladeKVMSwitch(scp.profile.remoteHost, scp.profile.username, scp.profile.password);
	}

	@Override
	public void repaintOSD() {
		repaint();
	}
	
	/**
	 * Unlike setRCHandler, this neither registers this panel as the OSD manager's view nor applies
	 * the interpolation setting.
	 */
	public void setRCRenderer(RCRenderer rdr)
	{
		this.rdr = rdr;
		keyhook.setOsdManager(rdr.getOSDManager());
	}
	
	public void setMouseHandler(MouseHandler mhandler)
	{
		this.mhandler = mhandler;	
	}
	
	/**
	 * Calls paint directly instead of the default update, which clears to the background first.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		// The renderer is asked to scale whenever the scale is not 100%, with scalesize as the
		// target.
		if (rdr != null)
			rdr.paint(g, !is100pc, scalesize);
		else
		{
			g.setColor(Color.white);
			g.fillRect(0, 0, getSize().width, getSize().height);
			// Image.getWidth and getHeight return -1 while the logo is still loading, so until it
			// has loaded its top-left corner is drawn at the centre.
			g.drawImage(logo, getSize().width/2-logo.getWidth(this)/2, getSize().height/2-logo.getHeight(this)/2, this);
		}
	}
	
	public String toString()
	{
		if (rchandler == null)
			return T.__("Console not connected");
		return MessageFormat.format(T.__("Console({0}): Desktop size is {1} x {2}"), 
				new Object[] { rchandler, new Integer(mysize.width), new Integer(mysize.height) });
	}
	
	
	public Dimension getPreferredSize() {return scalesize;}
	public Dimension getMinimumSize() {return scalesize;}	
	
	public void setKbdLocale(Locale locale)
	{
		keytrans = KbdFactory.getInstance().getKeyTranslator(keyevth.getActualLayout().getName(), locale);
	}
	
	
	public void setMonitorMode(boolean mode)
	{ 
		monitorMode = mode;
		if (rchandler != null)
			rchandler.proto.setMonitorMode(mode);
	}
	
	/**
	 * Unchanged sizes are ignored unless force is set. In scale-to-fit mode the scale is
	 * recomputed from the console's free area and the console only lays out again. Otherwise the
	 * panel is resized by the current scale and the console is told the new size; for example, a
	 * 1024x768 desktop at scale 0.5 gives a 512x384 panel.
	 */
	public void adjustSize(Dimension newsize, boolean force)
	{		
		if (!force && newsize.width == mysize.width && newsize.height == mysize.height)
			return;
		mysize = newsize;
		if (rdr != null)
			rdr.setRenderSize(mysize);
		if (scaleToFit)
			setScaleToFit(scp.getBlankSize());
		else
		{
			Dimension sz = setScaledDimension(newsize.width, newsize.height);
			scp.canvasSizeChanged(sz);
		}
		logger.println(this);
	}
	
	public void forceAdjustSize()
	{
		adjustSize(mysize, true);
	}
	
	/**
	 * rdr is dereferenced, so a handler or renderer must have been set first.
	 */
	public void setInterpol(boolean interpol)
	{ 
		this.interpol = interpol;
		rdr.setInterpol(interpol);
	}

	/**
	 * Factors within 5% of 1 in both axes snap to exactly 1.0 and turn rescaling off; if already
	 * at 100%, nothing is redone. Example: setScale(1.03, 0.98) gives scaleX = scaleY = 1.0, while
	 * setScale(0.5, 0.5) sizes a 1024x768 desktop to 512x384.
	 */
	public void setScale(double sx, double sy)
	{
		if (sx > 0.95 && sx < 1.05 && sy > 0.95 && sy < 1.05)
		{
			if (is100pc) return;
			is100pc = true;
			scaleX = scaleY = 1.0;
		}
		else
		{
			is100pc = false;
			scaleX = sx;
			scaleY = sy;
		}
		Dimension newd = setScaledDimension(mysize.width, mysize.height);
		if (!scaleToFit)
			scp.canvasSizeChanged(newd);
	}

	/**
	 * Turning fit on scales to the console's free area, turning it off returns to 100%, and
	 * repeating the current value does nothing.
	 */
	public void setScaleToFit(boolean stf) 
	{ 
		if (stf == scaleToFit) return;
		scaleToFit = stf;
		if (scaleToFit)
			setScaleToFit(scp.getBlankSize());
		else
			setScale(1.0, 1.0);
	}
	private void setScaleToFit(Dimension d)
	{
		// Each axis gets its own factor, so the aspect ratio can change: a 1024x768 desktop in an
		// 800x400 area gives 0.78125 and about 0.5208.
		setScale((double)d.width / (double)mysize.width, (double)d.height / (double)mysize.height);
		// The console is not told of the new size, so it only lays the canvas out anew.
		scp.validate();
	}
	
	private Dimension setScaledDimension(int width, int height)
	{
		// The cast truncates toward zero: 0.78125 * 1023 = 799.2 gives 799.
		scalesize = new Dimension((int)(scaleX*width), (int)(scaleY*height));		
		setSize(scalesize);
		return scalesize;
	}
	
	int buttonmask = 0;
	
	/**
	 * Every event is dropped until a handler is set. Exceptions raised while handling are printed
	 * and swallowed, so they do not propagate out of event dispatch.
	 */
	public void processEvent(AWTEvent e) 
	{
		if (rchandler == null) return;
		if (debug && e instanceof KeyEvent)
			logger.println(e);
		try
		{
			int eID = e.getID();
			if (e instanceof ComponentEvent)
			{
				if (eID == ComponentEvent.COMPONENT_RESIZED && scaleToFit)
				{
					ServerConsolePanelBase scp = (ServerConsolePanelBase)e.getSource();
					setScaleToFit(scp.getBlankSize());					
				}
			}
			if (e instanceof MouseEvent)
			{
				MouseEvent me = (MouseEvent)e; 
				if (!is100pc)
				{
					// map the scaled panel coordinates back to desktop coordinates
					int mx = me.getX(), my = me.getY();
					// translatePoint takes a delta, so the offset is the unscaled point minus the
					// current one; at scale 0.5, x = 100 becomes 200 through a delta of +100.
					me.translatePoint((int)((double)mx/scaleX) - mx, (int)((double)my/scaleY) - my);
				}
				// Only points inside the desktop size go to the mouse handler, none in monitor
				// mode. Events in the area beyond the scaled desktop are dropped.
				if (!monitorMode && me.getX() < mysize.width && me.getY() < mysize.height)
					mhandler.handleMouseEvent(me);
			}
			else if (e instanceof KeyEvent)
			{
		        // The keyboard hook sees every key event first; a true result only triggers a
		        // repaint, and the event still goes on.
		        if (keyhook.keyboardHook((KeyEvent) e)) {
		        	repaint();
		        }
	        	KeyEvent ke = (KeyEvent)e;
	        	
	        	// Alt+Enter or Alt+F11 on release toggles full screen. Leaving it happens at once,
	        	// while entering asks for confirmation; in both taken cases the event is consumed
	        	// and not forwarded. If the user declines, the release falls through and is
	        	// forwarded like any key.
	        	if(eID == KeyEvent.KEY_RELEASED
	        		&& (ke.isAltDown() && ke.getKeyCode() == KeyEvent.VK_ENTER || (ke.isAltDown() && ke.getKeyCode() == KeyEvent.VK_F11 ))) {
		        	
	        		if(this.scp.isFullScreenMode) {
	        			this.scp.changeMode();
	        			ke.consume();
	        			return;
	        		} else {
	        			int result = JOptionPane.showConfirmDialog(null, T.__("Would you like to change to full screen mode")+" ?",T.__("Confirmation"),JOptionPane.YES_NO_OPTION);
	        			
	        			if(result == JOptionPane.YES_OPTION) {
		        			JOptionPane.showMessageDialog(null, T.__("Press Alt+Enter to return to window mode"), T.__("Info"), JOptionPane.INFORMATION_MESSAGE);
		        			this.scp.changeMode();
		        			ke.consume();
		        			return;
	        			}
	        		}
	            }
				// Null means the translator has no key number for this event; only misses on
				// events other than typed ones are printed.
				Short keynr = keytrans.translateKeyEvent(ke);
				if (keynr != null)
				{
					if (debug)
						System.out.println("Key Translator "+keytrans.getLocale()+" found key number: "+keynr);
					// Sync state is updated before the key is forwarded, so the last key of the
					// combination both triggers the sync and reaches the key handler.
					handleMouseSyncKey(keynr, eID);
					
					// Japanese layout: these keys are sent once, as a typed event, when pressed
					if(keytrans instanceof KeyTranslator_ja) {
						// Key numbers of 108 and up, and 0, are forwarded only on press, as one
						// typed event; their release is not forwarded.
						if(keynr.intValue() >= 108 || keynr.intValue() == 0 ) {
							if(eID == KeyEvent.KEY_PRESSED) {
								keyevth.handleHardKbdEvent(keynr, KeyEvent.KEY_TYPED);
							}
						} else {
							keyevth.handleHardKbdEvent(keynr, eID);
						}
					} else
		        	{
		        		keyevth.handleHardKbdEvent(keynr, eID);
		        	}
		        	
					ke.consume();
				}
				else
				{
					if(KeyEvent.KEY_TYPED != eID) {
						System.out.println("ERROR: no key number found for "+e);
					}
				}
			}
			else if (e instanceof FocusEvent)
			{
				// Any focus event, gained or lost, releases all keys, so no key stays marked down
				// across a focus change.
				keyevth.releaseAllKeys();
			}
		}
		catch(Exception f)
		{
			f.printStackTrace();
		}
	}


	/**
	 * The synthetic events go through processEvent, so they take the same hook, translation and
	 * forwarding path as real ones. A 50 ms pause follows each of the twelve events, so the
	 * calling thread blocks for at least 600 ms.
	 */
	public void sendDVOString()
	{
		// types "DVO" followed by Enter on the target
		KeyEvent keyEvent1 = new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'D', KeyEvent.KEY_LOCATION_UNKNOWN);	
		KeyEvent keyEvent2 = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_D, 'D', KeyEvent.KEY_LOCATION_UNKNOWN);
		KeyEvent keyEvent3 = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_D, 'D', KeyEvent.KEY_LOCATION_UNKNOWN);

		KeyEvent keyEvent4 = new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'V', KeyEvent.KEY_LOCATION_UNKNOWN);	
		KeyEvent keyEvent5 = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_V, 'V', KeyEvent.KEY_LOCATION_UNKNOWN);
		KeyEvent keyEvent6 = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_V, 'V', KeyEvent.KEY_LOCATION_UNKNOWN);

		KeyEvent keyEvent7 = new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'O', KeyEvent.KEY_LOCATION_UNKNOWN);	
		KeyEvent keyEvent8 = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_O, 'O', KeyEvent.KEY_LOCATION_UNKNOWN);
		KeyEvent keyEvent9 = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_O, 'O', KeyEvent.KEY_LOCATION_UNKNOWN);
				
		KeyEvent keyEvent10 = new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n', KeyEvent.KEY_LOCATION_UNKNOWN);	
		KeyEvent keyEvent11 = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n', KeyEvent.KEY_LOCATION_UNKNOWN);
		KeyEvent keyEvent12 = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n', KeyEvent.KEY_LOCATION_UNKNOWN);

		processEvent(keyEvent1);
		delay();
		processEvent(keyEvent2);
		delay();
		processEvent(keyEvent3);
		delay();

		processEvent(keyEvent4);
		delay();
		processEvent(keyEvent5);
		delay();
		processEvent(keyEvent6);
		delay();

		processEvent(keyEvent7);
		delay();
		processEvent(keyEvent8);
		delay();
		processEvent(keyEvent9);
		delay();

		processEvent(keyEvent10);
		delay();
		processEvent(keyEvent11);
		delay();
		processEvent(keyEvent12);
		delay();

	}
	
	/**
	 * An interrupt ends the pause early and is otherwise ignored.
	 */
	public void delay() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {

		}
	}
	
	// check if all keys are pressed
	public void handleMouseSyncKey(Short keynr, int eID)
	{
		// With no configured keys the combination can never fire.
		if (hashMouseSync.isEmpty())
			return;
		switch (eID)
		{
			case KeyEvent.KEY_PRESSED:
			{
				if (hashMouseSync.containsKey(keynr))
					hashMouseSync.put(keynr, new Boolean(true));
			}
			break;
			case KeyEvent.KEY_RELEASED:
			{
				if (hashMouseSync.containsKey(keynr))
					hashMouseSync.put(keynr, new Boolean(false));
			}
			break;
		}
		// contains checks values, so this fires when no configured key is up. Example with keys 1d
		// and 38: pressing both fires once. Releasing 38 and pressing it again does not fire,
		// because bMouseSyncCombo is re-armed only after every key was released.
		if (!hashMouseSync.contains(new Boolean(false)))
		{
			if (debug)
				System.out.println("Sync: all keys pressed");
			if (bMouseSyncCombo)
			{
				mhandler.handleMouseSyncKey();
				bMouseSyncCombo = false;
			}
		}
		if (!hashMouseSync.contains(new Boolean(true)))
			bMouseSyncCombo = true;
	}
	
	// kcodes = "keyNo1 keyNo2 ..." with hexadecimal key numbers
	public void initMouseSync(String kcodes) throws ParseException
	{
		// Each whitespace-separated token is parsed as hexadecimal, so "1d 38" gives keys 29 and
		// 56, all starting released. A null string leaves the map empty, which turns the sync off.
		// Values above 7fff wrap through the short cast, e.g. ffff becomes -1. A bad token throws
		// with the whole string.
		bMouseSyncCombo = true;
		hashMouseSync = new Hashtable();
		if (kcodes == null) return;
		StringTokenizer st = new StringTokenizer(kcodes);
		while ( st.hasMoreTokens() )
		{
			try 
			{
				int c = Integer.parseInt(st.nextToken(), 16);
				if (debug)
					System.out.println("Sync: parsed keyNo: "+c);
				hashMouseSync.put(new Short((short)c), new Boolean(false));
			} catch (NumberFormatException e){
				throw new ParseException(kcodes, 0);
			}
		}
	}
	
	/**
	 * Does nothing before a handler is set; write errors are only logged.
	 */
	public void switchKvmPort(short newport)
	{
		if (rchandler == null) return;
		try {
			rchandler.writeKvmSwitchEvent(newport);
		} catch (IOException e) {
			logger.println(T.__("Console: Kvm port switch error:")+" "+e.getMessage());
		}
	}

	/**
	 * Stops event delivery and drops the renderer, so the repaint shows the logo again; rchandler
	 * stays set.
	 */
	public void close()
	{
		disableEvents(eventMask);
		rdr = null;
		repaint();
	}
	
	/**
	 * Restores the event mask after close; rdr stays null until a handler or renderer is set
	 * again.
	 */
	public void enableEvent() {
		enableEvents(eventMask);
	}
}
