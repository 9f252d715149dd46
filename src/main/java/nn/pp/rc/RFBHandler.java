package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

/**
 * The RFB part of the handler: renderers, the repaint timer and the protocol object, shared by the
 * protocol versions (RFBHandler_01_16).
 */
public abstract class RFBHandler extends RCHandler implements ActionListener {
	protected RFBproto rfbProto;
	protected RFBRenderer rdr;
	protected RFBRenderer rdr8, rdr16;
	protected ForensicPanel forensicPanel;
	protected GenericTimer repaint_timer;
	protected volatile boolean repaint_scheduled = false;
	/** set when the user changed the encoding; the next update request sends the new format */
	public volatile boolean pendingFormatChange = false;

	public RFBHandler() {
	}

	public RFBHandler(RCHandler parent, RFBProfile profile) {
		super(parent, profile);
	}

	public RFBHandler(ServerConsolePanelBase scp, RCCanvasPanel canvas, ChatFrame chat, TrafficMonitor tmoni,
			VideoSettingsFrame vsframe, MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger,
			RFBProfile profile) {
		super(scp, canvas, chat, tmoni, vsframe, mhandler1, mhandler2, logger, profile);
	}

	public abstract void init(ServerConsolePanelBase scp, RCCanvasPanel canvas, ChatFrame chat, TrafficMonitor tmoni,
			VideoSettingsFrame vsframe, MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger,
			RFBProfile profile);

	/** creates the renderer for 16 bit true colour or for 8 bit colour */
	protected RFBRenderer loadRFBRenderer(RCCanvasPanel canvas, boolean trueColor) {
		// Each depth keeps its own renderer, in rdr16 or rdr8. rdr, the one in use, is set
		// elsewhere.
		RFBRenderer r = new RFBRenderer(canvas, trueColor);
		if (trueColor)
			rdr16 = r;
		else
			rdr8 = r;
		return r;
	}

	/** the repaint timer: repaints during long updates */
	public void actionPerformed(ActionEvent e) {
		// Only sets the flag; the repaint happens where the flag is read.
		repaint_scheduled = true;
	}

	protected RCRenderer getRenderer() {
		return rdr;
	}

	public RFBproto getProto() {
		return rfbProto;
	}

	/** hands the protocol to the mouse handlers and the renderers */
	public void distributeProto() {
		// Call after rfbProto is set. Handlers still to be created miss it.
		if (mhandler1 != null)
			mhandler1.setProto(rfbProto);
		if (mhandler2 != null)
			mhandler2.setProto(rfbProto);
		// Only the active renderer gets the protocol, not both rdr8 and rdr16.
		if (rdr != null)
			rdr.setRFBProto(rfbProto);
	}

	protected void dispose() {
		if (repaint_timer != null)
			repaint_timer.stop();
		// With a null protocol, MouseHandler.handleMouseEvent sends nothing after dispose.
		if (mhandler1 != null)
			mhandler1.setProto(null);
		if (mhandler2 != null)
			mhandler2.setProto(null);
	}

	protected void disposeConnect() {
		dispose();
	}
}
