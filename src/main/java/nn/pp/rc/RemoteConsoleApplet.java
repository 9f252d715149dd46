/*
 * Hosts a RemoteConsoleLoader inside an applet, reading its settings from applet parameters. When
 * the InFrame parameter is "yes" the loader is hidden and the applet paints its own background
 * colour, a logo and a connected or disconnected message, switching between them whenever
 * setStateMessage is called through the StateMessageInterface handed to the loader. Mouse clicks
 * open the logourl parameter in the top frame when one was given. readParameter sends a missing
 * required parameter to parameterError, which replaces the contents with an error label and stops
 * the calling thread.
 */
package nn.pp.rc;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

public class RemoteConsoleApplet extends Applet implements StateMessageInterface, ParameterReader {

    private RemoteConsoleLoader loader;
    private Image logo = null;
    private Image logo_off = null;
    private URL logourl = null;
    boolean inFrame; 
    private boolean bConState = false;
    private Color bgcolor;
    private String stateMsg = T.__("Remote Console connecting...");
    private String stateMsgOn = T.__("Remote Console connected!");
    private String stateMsgOff = T.__("Remote Console disconnected!");
    /**
     * Sentinel meaning the message's x position is not yet known and must be measured from font
     * metrics on the next paint.
     */
    private static final int INVALID_X_POS = 9999;
    private int stateMsgXpos = INVALID_X_POS;

    public RemoteConsoleApplet(){

        // Enabling mouse events lets processMouseEvent receive clicks and enter/exit events
        // without any registered listener.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        setLayout(new BorderLayout());
    }

    public void init(){
        try {
            System.out.println(
                "============================INIT 2============================");
            System.out.println("APPLET_ID = " + readParameter("APPLET_ID",false));
            System.out.println("HOST = " + readParameter("HOST",false));
            System.out.println("username = " + readParameter("username",false));
            // Only whether a password was given is printed, masked as asterisks.
            System.out.println("password = " + (readParameter("password",false) != null ? "********" : null));
            System.out.println("InFrame = " + readParameter("InFrame",false));
            System.out.println("OnCloseURL = " + readParameter("OnCloseURL",false));
            System.out.println("OnCloseURLTarget = " + readParameter("ONCloseURLTarget",false));

            runRemoteConsole();

            System.out.println("============================END============================");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runRemoteConsole() throws Exception {

        // The catalog is loaded before the loader is built; the three messages are translated
        // again because their field initializers ran before any catalog was loaded.
        String lang = readParameter("LANGUAGE",false);
        if (lang != null) {
            T.loadCatalog(lang);
            stateMsg = T.__("Remote Console connecting...");
            stateMsgOn = T.__("Remote Console connected!");
            stateMsgOff = T.__("Remote Console disconnected!");
        }

        String value = readParameter("InFrame",false);
        // Only the exact string "yes" turns frame mode on; a null or any other value leaves it
        // off.
        if(value != null && value.equals("yes")) {
            inFrame = true;
        } else {
            inFrame = false;
        }
        loader = new RemoteConsoleLoader(this, this);
        add(loader, BorderLayout.CENTER);
        // The loader receives the frame flag, the code base and the applet context.
        loader.init(inFrame, getCodeBase(), getAppletContext(), true);
        System.out.println("====>Setp 1");
        
        if(inFrame){
            // The empty loader would cover what paint draws and take the clicks.
            loader.setVisible(false);
            String url = readParameter ("OnCloseURL", false);
            if(url != null){
                loader.setOnCloseURL(url, readParameter ("OnCloseURLTarget",false));
            }
            System.out.println("====>Setp 2");
            try {

                // The first character is dropped and the rest read as hex, so "#336699" gives
                // 0x336699. If bgcolor is absent or not hex, the exception goes to the outer
                // catch, which skips logo, logo_off and logourl together and leaves bgcolor null.
                String cs = readParameter("bgcolor", false).substring(1);
                bgcolor = new Color(Integer.valueOf(cs, 16).intValue());
                System.out.println("====>Setp 3");
                try {
                    String file = readParameter ("logo", false);
                    // An empty logo value is treated like a missing one and leaves logo null.
                    if (file != null && file.length() > 0) {
                        URL logoloc = new URL(getCodeBase(), file);
                        System.out.println(logoloc);
                        logo = getImage( logoloc );
                        System.out.println("====>Setp 4");
                    }
                } catch (MalformedURLException e1) {
                }

                try {
                    // The logo drawn while disconnected; it may be null, in which case paint draws
                    // only the background.
                    String file = readParameter("logo_off", false);
                    if (file != null && file.length() > 0) {
                        URL logoloc_off = new URL(getCodeBase(), file);
                        System.out.println(logoloc_off);
                        logo_off = getImage( logoloc_off );
                        System.out.println("====>Setp 5");
                    }
                } catch (MalformedURLException e1) {
                }

                try {
                    logourl = new URL(readParameter("logourl", false));
                } catch (MalformedURLException e) {
                }

            } catch (Exception e) {
                System.out.println("rca: ERROR: " + e);
            }
        }
        System.out.println("====>Setp 6");
    }

    public void start(){
        System.out.println("rca: start...");
    }

    public void stop(){
        System.out.println("rca: stop...");
    }

    public void destroy(){
        System.out.println("rca: destroy...");
        if (loader != null)
            loader.destroy();
        loader = null;
        if (logo != null)
            logo.flush();
        if (logo_off != null)
            logo_off.flush();
    }

    public void setStateMessage(boolean conState) {
        // The x position is reset because connected and disconnected messages differ in width and
        // must be centred again.
        bConState = conState;
        stateMsgXpos = INVALID_X_POS;
        repaint();
    }


    public void paint(Graphics g) {
        if (inFrame) {

            // The logo is chosen by the last state passed to setStateMessage.
            Image logo_show = bConState ? logo : logo_off;
            Dimension d = getSize();

            g.setColor(bgcolor);
            g.fillRect(0, 0, d.width, d.height);
        
            if (logo_show != null) {
                int iw = logo_show.getWidth(this);
                // Centred horizontally, e.g. width 400 and image width 100 give x 150; while the
                // image is still loading its width is not positive and it is drawn at x 0.
                int xpos = (iw > 0) ? (d.width - iw) / 2 : 0;
                g.drawImage(logo_show, xpos, 0, bgcolor, this);
            }
            g.setColor(java.awt.Color.black);
            if (loader.displayStateMsg()) {
                String msg = bConState ? stateMsgOn : stateMsgOff;
                // The centred position is measured once per state change and reused by later
                // repaints.
                if (INVALID_X_POS == stateMsgXpos) {
                    FontMetrics fm = g.getFontMetrics();
                    // For example, a 400 pixel wide applet and a 120 pixel wide message give x
                    // 140.
                    stateMsgXpos = (d.width - fm.stringWidth(msg)) / 2;
                }
                // The loader decides both whether the message appears and its baseline from the
                // applet's height.
                g.drawString(msg, stateMsgXpos, loader.adjustStateMsgPos(d.height));
            }
        } else {
            super.paint(g);
        }
    }

    public void processMouseEvent(MouseEvent e) {
        switch (e.getID()) {
          // With no logourl all three cases do nothing, so the applet behaves as a plain area;
          // otherwise it acts like a link with a hand cursor.
          case MouseEvent.MOUSE_CLICKED:
              if (logourl != null)
                  getAppletContext().showDocument(logourl,"_top");
              break;
          case MouseEvent.MOUSE_ENTERED:
              if (logourl != null)
                  setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
              break;
          case MouseEvent.MOUSE_EXITED:
              if (logourl != null)
                  setCursor(Cursor.getDefaultCursor());
              break;
        }
    }

    /* error handling implementation of interface ParameterReader */
    public void parameterError(String message) {
        System.out.println(message);
        removeAll(); // the loader, added first, would lie on top of the label
        add(new Label(T.__("Fatal Error:") + " " + message));
        // Stops the thread that asked for the parameter, so readParameter never returns to a
        // caller whose required parameter is missing.
        Thread.currentThread().stop();
    }

    public String readParameter(String name, boolean required) {
        String value = getParameter(name);
        // Optional parameters that are absent come back as null without any error.
        if (value == null && required) {
            parameterError(MessageFormat.format(T.__("Required Applet parameter \"{0}\" not found"), name));
        }

        return value;
    }

    /**
     * Reads basename0, basename1, and so on, until the first missing index. For example, with keys 0, 1 and
     * 3, only two values are returned; an empty array means none were found.
     */
    public String[] readArrayParameter(String basename) {
        int index;
        String value;
        // The first pass only counts consecutive keys so the array can be sized; the second pass
        // reads them again into it.
        for (index = 0; (value = getParameter(basename + index)) != null; index++)
            ;                 // no-op statement...
        String[] hotkeys = new String[index];
        for (int i = 0; i < index; i++) {
            value = getParameter(basename + i);
            hotkeys[i] = value;
        }
        return hotkeys;
    }
    public String getRemoteHost() {
        // The host the applet's code was loaded from.
        return getCodeBase().getHost();
    }
}
