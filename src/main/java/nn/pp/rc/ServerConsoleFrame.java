/*
 * A window that shows a console panel in its centre and adds optional panels around it. The drive
 * redirection and forensic panels are built by reflection, from class names looked up through the
 * given class loader; when a class can't be loaded, the frame carries on without that panel. Each
 * show method adds or removes a panel and then repacks. A WINDOW_CLOSING event runs close(), which
 * restores, disposes and shuts down the panels and the timer queue. After that it opens the URL
 * stored by setOnCloseURL, if one was set.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerConsoleFrame extends Frame implements DriveRedirectionContainer {

    private ServerConsolePanelBase panel;
    private CloseablePanel drvRedirPanel;
    private URL onCloseURL = null;
    private String onCloseURLTarget = null; // framename
    private AppletContext appletContext = null;
    private URL codeBase;
    private ClassLoader classLoader;
    private RFBProfile profile;
    public String title;
    private ForensicPanel forensicPanel;

    public ServerConsoleFrame(URL codeBase,
            AppletContext appletContext,
            ClassLoader classLoader,
            RFBProfile profile,
            String title,
            String cluster_port_id,
            ServerConsolePanelBase panel) {
        // For example, title "srv" with cluster_port_id "2" gives "srv Remote Console (Port 2)",
        // with the fixed words translated by T.__; an empty id leaves out the port suffix, and a
        // null id throws NullPointerException.
        super(title + " " + T.__("Remote Console") + (cluster_port_id.equals("") ? "" : " (" + T.__("Port") + " " + cluster_port_id + ")"));
        this.title = title;
        this.panel = panel;
        this.codeBase = codeBase;
        this.classLoader = classLoader;
        this.profile = profile;
        this.appletContext = appletContext;
        // Enabling WINDOW_EVENT_MASK makes AWT pass window events to processWindowEvent even
        // though no WindowListener is registered.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
                | AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
        add(panel, BorderLayout.CENTER);
        // When the drive redirection panel can't be loaded, the console panel's button is hidden,
        // so the user can't ask for a panel that doesn't exist.
        if (profile.driveRedirection) {
            drvRedirPanel = loadDrvRedirPanel(classLoader, codeBase, profile);
            if (drvRedirPanel != null) {
                // this our back-link so the panels can show/hide themselves
                panel.setDrvRedirPanel(drvRedirPanel);
            } else {
                System.out.println("Could not load Drive Redirection classes.");
                //if we could not load the drive redirection 
                //classes, we also disable the button in the console
                panel.hideDrvRedirButton();
            }
        }
    }

    //interface DriveRedirectionContainer
    @Override
    public void showDriveRedirection(boolean show) {
        if (drvRedirPanel == null) {
            return;
        }
        if (show) {
            // The forensic panel also goes into SOUTH, and BorderLayout lays out only the
            // component added last for a region.
            add(drvRedirPanel, BorderLayout.SOUTH);
            drvRedirPanel.open(this);
        } else {
            remove(drvRedirPanel);
        }
        // pack resizes the frame to the preferred size of the components now present, so the
        // window grows or shrinks with the added or removed panel.
        pack();
    }

    //interface DriveRedirectionContainer
    @Override
    public void showThumbnailPane(boolean show, Panel panel) {
        if (show) {
            // The caller owns the panel and must pass the same instance when hiding it, or remove
            // has nothing to take away.
            add(panel, BorderLayout.EAST);
        } else {
            remove(panel);
        }
        pack();
    }

    void showForensic(boolean show) {
        if (forensicPanel == null) {
            return;
        }
        if (show) {
            add(forensicPanel, BorderLayout.SOUTH);
            forensicPanel.show();
        } else {
            remove(forensicPanel);
            forensicPanel.hide();
        }
        pack();
    }

    public void close() {
        // The frame is made visible and set to Frame.NORMAL before it is disposed; a failure
        // inside setState is only logged, and closing goes on.
        setVisible(true);
        // restore the frame to normal state (via reflection) before disposing it
        Class fclass = java.awt.Frame.class;
        Class[] params = new Class[1];
        Object[] arglist = new Object[1];
        params[0] = Integer.TYPE;
        arglist[0] = new Integer(Frame.NORMAL);
        try {
            Method me = fclass.getMethod("setState", params);
            me.invoke(this, arglist);
        } catch (Exception e) {
            System.out.println("setState failed: " + e.getMessage());
        }

        // Order: the window is disposed first, then the console, drive redirection and forensic
        // panels, and last the shared TimerQueue.
        dispose();

        panel.close();
        if (drvRedirPanel != null) {
            drvRedirPanel.close();
        }
        if (forensicPanel != null) {
            forensicPanel.hide();
        }
        //we have to call the cleanup function of the timerqueue
        //to make sure, that the timerqueue was stopped.
        TimerQueue.cleanUp();
    }

    @Override
    protected void processWindowEvent(WindowEvent event) {
        // super.processWindowEvent is never called, so any WindowListener added to this frame gets
        // no window events.
        if (event.getID() == WindowEvent.WINDOW_CLOSING) {
            close();
            // The page is shown only if both a resolved URL and an applet context exist; a null
            // target uses the one-argument showDocument.
            if (onCloseURL != null && appletContext != null) {
                if (onCloseURLTarget != null) {
                    appletContext.showDocument(onCloseURL, onCloseURLTarget);
                } else {
                    appletContext.showDocument(onCloseURL);
                }
            }
        } else if (event.getID() == WindowEvent.WINDOW_CLOSED) {
            ; // ignored so far
        }
    }

    public void setOnCloseURL(String url, String target) {
        // url is resolved against codeBase, so a relative path gives an address under the applet's
        // code base; with no codeBase nothing is stored, and a malformed url is logged while the
        // earlier values stay.
        if (codeBase != null) {
            try {
                onCloseURL = new URL(codeBase, url);
                onCloseURLTarget = target;
            } catch (MalformedURLException e) {
                panel.logger.println(T.__("Console: OnCloseURL:") + " " + e);
            }
        }
    }

    private CloseablePanel loadDrvRedirPanel(ClassLoader classLoader, URL codeBase, RFBProfile profile) {
        CloseablePanel ret = null;
        // Drive Redirection is JVM dependent
        JVMVersionInfo vers = JVMVersionInfo.getJVMVersionInfo();
        // Only JVMs of Java 1.4 or later get drive redirection; older ones get null.
        if (vers.isJava14()) {
            J14DrvRedirStaticLoader l = new J14DrvRedirStaticLoader();
            return l.loadDrvRedirPanel(classLoader, codeBase, profile);
        }
        return ret;
    }

    ForensicPanel addForensicPanel(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay) {
        // The panel is loaded once and cached; init is called again on every call with the new
        // flags, and null comes back if loading failed.
        if (forensicPanel == null) {
            J14ForensicStaticLoader l = new J14ForensicStaticLoader();
            forensicPanel = l.loadSasPanel(classLoader, codeBase);
        }
        if (forensicPanel != null) {
            forensicPanel.init(showEvents, localOnly, noKbd, showReplay);
        }
        return forensicPanel;
    }

    class J14DrvRedirStaticLoader {

        public CloseablePanel loadDrvRedirPanel(ClassLoader classLoader, URL codeBase, RFBProfile prof) {
            CloseablePanel p = null;
            try {
                // initialize=false delays static initialisation until the constructor runs;
                // getConstructor needs a public constructor whose second parameter has exactly the
                // runtime class of prof.
                Class cl = Class.forName("nn.pp.drvredir.DrvRedirPanel", false, classLoader);
                Class[] cstrtypes = {URL.class, prof.getClass()};
                Constructor drvRedirConstructor = cl.getConstructor(cstrtypes);
                Object[] arglist = {codeBase, prof};
                p = (CloseablePanel) drvRedirConstructor.newInstance(arglist);
            } catch (Exception e) {
                System.out.println("loadDrvRedirPanel: " + e);
                e.printStackTrace();
            }
            return p;
        }
    }

    class J14ForensicStaticLoader {

        public ForensicPanel loadSasPanel(ClassLoader classLoader, URL codeBase) {
            ForensicPanel p = null;
            try {
                Class cl = Class.forName("nn.pp.sara.SasForensicPanel", false, classLoader);
                // Parameter types are the runtime classes of defkbd and the current mapping; a
                // null there throws NullPointerException, which is caught below and gives a null
                // panel.
                Class[] cstrtypes = {URL.class, (ServerConsolePanelBase.defkbd).getClass(), (panel.getCurMapping()).getClass()};
                Constructor sasConstructor = cl.getConstructor(cstrtypes);
                Object[] arglist = {codeBase, ServerConsolePanelBase.defkbd, panel.getCurMapping()};
                p = (ForensicPanel) sasConstructor.newInstance(arglist);
            } catch (Exception e) {
                System.out.println("loadSasPanel: " + e);
                e.printStackTrace();
            }
            return p;
        }
    }
}
