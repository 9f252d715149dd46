package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

/* a generic remote control protocol handler class, which handles startup, shutdown and processing of events.
 * it takes care that no dead threads are left behind (after 500ms) and ensures that only one thread may be started at a time
 * by conserving a semaphore. */
public abstract class RCHandler extends Thread implements KeyboardListener
{
	public final static boolean debug = false;
	protected RCHandler child, parent;
	protected ServerConsolePanelBase scp;
	protected RCCanvasPanel canvas;
	protected ChatFrame chat;
	protected MouseHandler mhandler1, mhandler2;
	protected TrafficMonitor tmoni;
	protected VideoSettingsFrame vsframe;
	protected PrintStream logger;
	protected RCProto proto;
	protected RFBProfile profile;
	public boolean fps = false;
	
    protected abstract int processProtocol() throws IOException;
	protected abstract void writeKeyboardEvent(byte keycode) throws IOException;
    protected abstract void writeKvmSwitchEvent(short port) throws IOException;
    protected abstract void establishConnection() throws IOException;
    public void sendPlay() throws IOException {};
    public void sendPause() throws IOException {};
    public void sendStop() throws IOException {};
    public void sendSpeed(int speed) throws IOException {};
    public void sendSeek(Date pos) throws IOException {};
    public void setBlank(boolean blank) {};
    public abstract void distributeProto();
    protected abstract RCRenderer getRenderer();
    
	private Semaphore startsema; // general semaphore for disconnect() / connect()
    
	public RCHandler()
	{
	}

	public RCHandler(RCHandler parent, RFBProfile profile)
	{
		setClasses(parent.scp, parent.canvas, parent.chat, parent.tmoni, parent.vsframe, parent.mhandler1, parent.mhandler2, parent.logger, profile);
		this.parent = parent;
		// The parent and child are linked both ways so that disconnect() can cascade and a killed
		// child can restore the parent.
		parent.child = this;
	}

    public RCHandler(ServerConsolePanelBase scp, RCCanvasPanel canvas, ChatFrame chat, TrafficMonitor tmoni, VideoSettingsFrame vsframe, 
    		MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger, RFBProfile profile)
    {
    	setClasses(scp, canvas, chat, tmoni, vsframe, mhandler1, mhandler2, logger, profile);
    }
   
    protected void setClasses(ServerConsolePanelBase scp, RCCanvasPanel canvas, ChatFrame chat, TrafficMonitor tmoni, VideoSettingsFrame vsframe, 
    		MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger, RFBProfile profile)
    {
    	this.scp = scp;
    	this.canvas = canvas;
    	this.chat = chat;
    	this.tmoni = tmoni;
    	this.vsframe = vsframe;
    	this.mhandler1 = mhandler1;
    	this.mhandler2 = mhandler2;
    	this.logger = logger;
    	this.profile = profile;
		// Each setClasses call creates a fresh semaphore with one permit, so it must not be called
		// while a connect is in progress.
		startsema = new Semaphore(1);
    }
    
    public void switchFPS() { fps = !fps; };
    public MouseHandler getMouseHandler() { return mhandler1; }
    public void setScreenSize(int w, int h) {}
    
	public void connect()
	{
		// The permit taken here is released in run() only after the connection attempt ends. A
		// second connect or disconnect waits until then.
		startsema.get();
		// do a double requester check / cleanup
		if (proto.connected()) // a secondary and its child are still alive
		{
			disconnectFunc();
		}
		// A Thread can only be started once, so each handler object connects once.
		start();
	}
	
	public void disconnect()
	{
		// semaphore is needed here, because otherwise we cannot guarantee 
		// that two disconnects run after each other
		startsema.get();
		// The child is torn down before this handler so that it does not outlive its parent.
		if (child != null) 
			child.disconnect();
		disconnectFunc();
		startsema.post();
	}

	protected void disconnectFunc()
	{
		if (proto != null && proto.connected())
		{
			proto.close();
			proto = null;
		}
		try
		{
			// join() is used instead of sleep(), so we can also wake before the timeout
			join(500);
			if (isAlive())
			{
				System.out.println("Frame: cleanup: thread "+this+"still alive, killing forcefully!");
				stop();
				// After a forced stop the parent hands its protocol out again, since this child's
				// thread is gone.
				if (parent != null)
					parent.distributeProto();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// opens the connection and processes the protocol until it ends
	public void run()
	{
		try
		{
			// to ensure that there is some time for the disconnect() to complete
			sleep(500);
			establishConnection(); 
			scp.connected(this);
		}
		catch (Exception e)
		{
			logException(T.__("unable to connect!"), e);
			e.printStackTrace();
			// Detects the exclusive-access refusal only by this text in the exception message.
			if (e.toString().indexOf("exclusive access active") != -1)
				scp.setExclusiveMode(true);
			scp.disconnected(this);
			disposeConnect();
			return;
		}
		finally
		{
			// Runs on success and on failure, so the permit taken in connect() is always returned.
			startsema.post();			
		}
		int quitReason = 0;
		try
		{
			distributeProto();
			quitReason = processProtocol();
			showQuitMsg(quitReason);
		}
		catch (Exception e)
		{	
			// The finally block still runs, so disconnect and dispose happen even after a protocol
			// error.
			return; // ignore this
		}
		finally
		{
			scp.disconnected(this);
			RCProto p = proto; // disconnect() may null the field meanwhile
			if (p != null)
				p.close();
			dispose();
		}
	}
	
	protected abstract void showQuitMsg(int quitReason);
	protected abstract void dispose();
	protected abstract void disposeConnect();
	
	protected String mode() {return "RFB";};


	private void logException(String text, Exception e)
	{	
		String msg = e.getMessage();		
		e.printStackTrace(); // show also the stack trace on the console for debugging
		
		if (msg != null)
			logger.println(mode()+": "+T.__("error")+": " + e);
		logger.println(mode()+": " + text+" " + (msg != null ? msg : e.toString()) + "!");
	}
	
	public void fired(KeyboardEvent e)
	{
		if (canvas.monitorMode) return; // no input in monitor mode
		// Write failures are only logged, so the key is lost and not retried.
		try { writeKeyboardEvent(e.keycode); } catch (IOException ignore) { logger.println(T.__("Can't write keycode:")+" "+ignore); }
	}
}
