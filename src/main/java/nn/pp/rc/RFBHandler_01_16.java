/*
 * Runs the client side of one RFB protocol session: it builds the protocol object and renderers,
 * negotiates encodings and pixel format, then reads server messages in a loop and dispatches each
 * one until a Quit message arrives. The protocol object, the current renderer `rdr` and the cached
 * `rdr8`/`rdr16` renderers are shared state across all methods. For screen updates, the next
 * update request is sent first, then every rectangle is decoded into the renderer according to its
 * encoding. Session-playback and SAS messages go to the forensic panel when the handshake creates
 * one, and `sendPlay`, `sendSeek` and the like write playback commands back to the server.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class RFBHandler_01_16 extends RFBHandler 
{
	/**
	 * Rebuilt by processFbFormatUpdate from the protocol's width and height whenever the server
	 * sends a format message.
	 */
	Dimension mysize; // Framebuffer size.
	/**
	 * Same object that loadClasses also stores into super.rfbProto and proto, so version-specific
	 * members are reachable without casts.
	 */
	RFBproto_01_16 rfbProto;
    /**
     * Period handed to the repaint timer, which runs only while a screen update is being read.
     */
    static final int REPAINT_TIMEOUT = 300;

	
	public RFBHandler_01_16(final RCHandler parent, RFBProfile profile)
	{
		super(parent, profile);
		loadClasses();
	}
	public RFBHandler_01_16(final ServerConsolePanelBase scp,
            final RCCanvasPanel canvas, 
            final ChatFrame chat, 
			final TrafficMonitor tmoni, 
			final VideoSettingsFrame vsframe,
			final MouseHandler mhandler1, final MouseHandler mhandler2,
			final PrintStream logger,
			RFBProfile profile)
	{
		super(scp, canvas, chat,tmoni,vsframe,mhandler1,mhandler2,logger,profile);
		tmoni.enableFPS(true);
		
		loadClasses();		
	}
	/**
	 * Leaves all collaborators unset; init must be called before use, since init is what runs
	 * loadClasses.
	 */
	public RFBHandler_01_16() {
		super();
	}
	
	public void init(final ServerConsolePanelBase scp,
            final RCCanvasPanel canvas, 
            final ChatFrame chat, 
			final TrafficMonitor tmoni, 
			final VideoSettingsFrame vsframe,
			final MouseHandler mhandler1, final MouseHandler mhandler2,
			final PrintStream logger,
			RFBProfile profile)
	{
		super.setClasses(scp, canvas, chat, tmoni, vsframe, mhandler1,
				mhandler2, logger, profile);
		tmoni.enableFPS(true);

		loadClasses();
	}
	
	/**
	 * Called by every constructor except the no-arg one, and by init; the protocol object,
	 * renderer and repaint timer must exist before processProtocol runs.
	 */
	private void loadClasses()
	{
		rdr = loadRFBRenderer(canvas,
				profile.encoding.needsTrueColor());
		RFBproto_01_16 bproto = new RFBproto_01_16(profile, logger, this); 
		rfbProto = bproto;
		super.rfbProto = bproto;
		proto = bproto;
		
		repaint_timer = new GenericTimer(REPAINT_TIMEOUT, this);
	}
	
	protected void showQuitMsg(final int quitReason)
	{
		logger.println(mode() + ": " + T.__("terminated") + ": "
				+ RFBproto.getQuitReasonMsg(quitReason));
	}

	/**
	 * Does nothing until the panel and both session times exist, so it is called again when
	 * SpSetSessionTimes arrives; the same event is sent twice, once with the times and once after
	 * played() marks it.
	 */
	private void changeSpTimes()
	{		
		if (forensicPanel!=null && rfbProto.start!=null && rfbProto.end!=null)
		{
			SpEvent sp = new SpEvent();			
			sp.setSessionTimes(rfbProto.start, rfbProto.end);
			forensicPanel.handleSpEvent(sp);
			sp.played();
			forensicPanel.handleSpEvent(sp);
			
		}
	}
	
	protected void establishConnection() throws IOException
	{
		rfbProto.establishConnection();
		scp.setSoftKbdLayout(rfbProto.kbdlayout);
		// bits 1 and 2: forensic/session-playback flags
		if ((rfbProto.connectionFlags & (RFBproto.ConnectionFlagSasSw | RFBproto.ConnectionFlagSp)) != 0)
		{
			// localOnly and no_kbd are decoded from the same flag word; the keyboard field is
			// shifted down and masked before it is compared with the no-keyboard value.
			boolean localOnly = (rfbProto.connectionFlags & RFBproto.ConnectionFlagSasLocalOnly) != 0;
			boolean no_kbd = ((rfbProto.connectionFlags >> RFBproto.ConnectionFlagSasKbdShift)&
					RFBproto.ConnectionFlagSasKbdMask) 
					== RFBproto.ConnectionFlagSasKbdNoKbd;
			forensicPanel = scp.addForensicButton((rfbProto.connectionFlags & RFBproto.ConnectionFlagSasSw) != 0, 
					localOnly,
					no_kbd,
					(rfbProto.connectionFlags & RFBproto.ConnectionFlagSp) != 0);
			if (forensicPanel!=null)
				forensicPanel.setRCHandler(this);
			// Times already received during the handshake are applied at once; otherwise this call
			// is a no-op and readSpTimes applies them later.
			changeSpTimes();
		}
	}

	protected void writeKeyboardEvent(byte keycode) throws IOException
	{
		rfbProto.writeKeyboardEvent(keycode);
	}

	protected void writeKvmSwitchEvent(short newport) throws IOException
	{
		rfbProto.writeKvmSwitchEvent(newport);
	}

	/**
	 * force is true only for the initial sizing in processProtocol and false for later server
	 * format messages.
	 */
	private void processFbFormatUpdate(boolean force)
	{
		mysize = new Dimension(rfbProto.framebufferWidth,
				rfbProto.framebufferHeight);
		canvas.adjustSize(mysize, force);
	}

	/**
	 * The command is matched case-insensitively, but params are not; numeric params go through
	 * Integer.parseInt, whose NumberFormatException is not caught here.
	 */
	protected void parseServerCommand()
	{
		if (rfbProto.serverCommand==null || rfbProto.serverCommandParams==null)
			return;
		String command = rfbProto.serverCommand.toLowerCase();
		String params = rfbProto.serverCommandParams;		
		if (command.equals("exclusive_mode"))
		{
			// Any value other than exactly "active", including an empty string, turns exclusive
			// mode off.
			if (params.equals("active"))
				scp.setExclusiveMode(true);
			else
				scp.setExclusiveMode(false);
		}
		else if (command.equals("rc_users"))
		{
			scp.setShareMode(Integer.parseInt(params));
		}
		else if (command.equals("wlan_quality"))
		{
			scp.setWLANQuality(Integer.parseInt(params));
		}
		else
		{
			System.out.println("got unknown RFB command: " + command);
		}
	}

	/**
	 * Incremental request (last argument true) covering the padded framebuffer size, not the
	 * visible size.
	 */
	void sendFramebufferUpdateRequest() throws IOException
	{
		rfbProto.writeFramebufferUpdateRequest(0, 0,
				rfbProto.framebufferWidthPadded,
				rfbProto.framebufferHeightPadded, true);
	}

	void sendFullFramebufferUpdateRequest() throws IOException
	{
		rfbProto.writeFullFramebufferUpdateRequest();
	}
	
	/**
	 * Time ten updates in a batch while FPS display is on; switchFPS restarts the batch.
	 */
	StopWatch watch = new StopWatch();
	int count = 0;

	public void switchFPS()
	{
		super.switchFPS();
		count = 0;
		watch.start();
	}

	/**
	 * After each rectangle, a set repaint_scheduled flag causes an intermediate repaint and is
	 * cleared; one final repaint always follows the loop.
	 */
	protected void readScreenUpdate() throws IOException
	{
		repaint_timer.start();
		rfbProto.readFramebufferUpdate();
		tmoni.increaseFPSCount();
		for (int i = 0; i < rfbProto.updateNRects; i++) 
		{
			rfbProto.readFramebufferUpdateRectHdr();
			rfbProto.prepareUpdateRect();
			 // Which encoding to use?
            switch (rfbProto.updateRectEncoding&RFBproto.EncodingMask) {
            case RFBproto.EncodingRaw: 
            	System.out.println("RFBproto.EncodingRaw");
            	rdr.drawRawRect(rfbProto.updateRectX, rfbProto.updateRectY, 
            			rfbProto.updateRectW, rfbProto.updateRectH, rfbProto.bigEndian);
            	break;
            case RFBproto.EncodingCopyRect: 
            	System.out.println("RFBproto.EncodingCopyRect");
            	rfbProto.readCopyRect();
            	rdr.drawCopyRect(rfbProto.copyRectSrcX, rfbProto.copyRectSrcY, 
            			rfbProto.updateRectX, rfbProto.updateRectY, rfbProto.updateRectW,
            			rfbProto.updateRectH);
            	break;
            case RFBproto.EncodingHextile: 
            	System.out.println("RFBproto.EncodingHextile");
            	rdr.drawHextileRect(rfbProto.updateRectX, rfbProto.updateRectY, 
            			rfbProto.updateRectW, rfbProto.updateRectH, rfbProto.bigEndian);
            	break;
            case RFBproto.EncodingTight: 
            	System.out.println("RFBproto.EncodingTight");
            	rdr.drawTightRect(rfbProto.updateRectX, rfbProto.updateRectY, 
            			rfbProto.updateRectW, rfbProto.updateRectH);
            	break;
            case RFBproto.EncodingUseTightCache:
            	System.out.println("RFBproto.EncodingUseTightCache");
                // Extension for fast Tight-cached rectangle
                rdr.drawTightCachedRect(rfbProto.updateRectX, rfbProto.updateRectY, 
                		rfbProto.updateRectW, rfbProto.updateRectH);
                break;
            case RFBproto.EncodingRawVSC: 
            	System.out.println("RFBproto.EncodingRawVSC");
            	rdr.drawRawVSCRect(rfbProto.updateRectX, rfbProto.updateRectY, 
            			rfbProto.updateRectW, rfbProto.updateRectH, rfbProto.bigEndian);
            	break;
            case RFBproto.EncodingLRLESoft:  // LRLE
            case RFBproto.EncodingLRLEHard: // LRLE, absolute
            	// The size is read before decoding so readHWencPadding can consume the trailing
            	// padding afterwards and keep the stream aligned for the next rectangle header.
            	int size = rfbProto.readHWencSize();
            	rdr.drawLRLERect(rfbProto.updateRectEncoding, rfbProto.updateRectX, rfbProto.updateRectY, 
            			rfbProto.updateRectW, rfbProto.updateRectH);
            	rfbProto.readHWencPadding(size);
            	break;
            case RFBproto.EncodingJpeg:
                System.out.println("RFBproto.EncodingJpeg");
            	rdr.drawJpegRect(rfbProto.updateRectX, rfbProto.updateRectY, 
            			rfbProto.updateRectW, rfbProto.updateRectH);
            	break;
            default:
                // One unknown encoding aborts the whole protocol loop, because the rest of the
                // stream can no longer be parsed.
                throw new IOException("Unknown RFB rectangle encoding " +
                        rfbProto.updateRectEncoding);
            }

			if (repaint_scheduled) 
			{
				rdr.repaint();
				repaint_scheduled = false;
			}
		}
		repaint_timer.stop();

		// repaint to show updates
		rdr.repaint();
		if (Jim.isCMTest)
			scp.testVideo();
		// Example: 10 updates in 500 ms log fps=20.0, t=50ms, c=10; t is raised to 1 so an instant
		// batch does not divide by zero.
		if (fps && ++count == 10) 
		{
            long t = watch.stop();
            if (t==0) t = 1;
            logger.println(" fps="+1000.0*(float)count/(float)t+
                    " t="+(t/count)+"ms"+
                    " c="+count);
            watch.start();
				count = 0;
		}
	}

	/**
	 * Only an acknowledged depth of 16 bits selects rdr16, and every other depth selects rdr8; the
	 * old render size is kept so the new renderer keeps the same size and OSD state after the
	 * swap.
	 */
	protected void handleAckPixelFormat() throws IOException
	{
		rfbProto.readAckPixelFormat();
		Dimension d = rdr.mysize;
		RFBRenderer newRdr = rfbProto.ack_bitsPerPixel == 16 ? rdr16 : rdr8;
		if (rdr!=newRdr)
		{
			System.out.println("Switching to new RFB Renderer: " + newRdr);
			rdr = newRdr;
			canvas.setRCRenderer(rdr);
			rdr.setRenderSize(d);
			rdr.setOSDState(rfbProto.osdStateBlanking, rfbProto.osdStateMessage, rfbProto.osdStateTimeout);
		}
		// Runs whether or not the renderer changed, and the full update request redraws the whole
		// screen in the acknowledged format.
		newRdr.enableTightCache(profile.encoding.isTightCacheUsed());
		rfbProto.writeFullFramebufferUpdateRequest(); // Full update
	}
	
	/**
	 * The next request goes out before the current update is read; a pending format change
	 * replaces the incremental request with new format, encodings and a full request.
	 */
	protected void handleScreenUpdate() throws IOException
	{
		if (pendingFormatChange)
		{
			sendFormatAndEncodings(true);
			pendingFormatChange = false;
		}
		else
		{
			sendFramebufferUpdateRequest();
		}
		readScreenUpdate();
	}

	protected void readSasEvent() throws IOException
	{
		SasEvent evt = rfbProto.readSasEvent(); 
		if (forensicPanel!=null)
			forensicPanel.handleSasEvent(evt);
	}
	
	/**
	 * Used only to number debug prints.
	 */
	private int timestampCount=0;
	static boolean sasDebug = true;
	protected void readSpTimestamp() throws IOException
	{
		Date d =rfbProto.readSpTimestamp();
		if (forensicPanel!=null)
		{
			if (sasDebug)
				System.out.println("Timestamp "+timestampCount++);
			SpEvent sp = new SpEvent();
			sp.setReplayTime(d);
			forensicPanel.handleSpEvent(sp);
		}
	}
	
	/**
	 * Sends the encodings first, then the pixel format through the renderer chosen by the profile;
	 * that renderer becomes rdr only later, when handleAckPixelFormat sees the server's
	 * acknowledgement.
	 */
	public void sendFormatAndEncodings(boolean framebufferUpdateRequest) throws IOException 
	{
		int[] encodings = profile.encoding.getRFBEncodings(true);
		rfbProto.writeSetEncodings(encodings, encodings.length);

		RFBRenderer newRdr;
		if (profile.encoding.needsTrueColor())
		{
			// Each renderer is created and linked to the protocol once, then reused on later
			// format changes.
			if (rdr16==null)
			{
				rdr16 = loadRFBRenderer(canvas, true);
				rdr16.setRFBProto(rfbProto);
			}
			newRdr = rdr16;
		}
		else
		{
			if (rdr8==null)
			{
				rdr8 = loadRFBRenderer(canvas, false);
				rdr8.setRFBProto(rfbProto);
			}
			newRdr = rdr8;
		}
		newRdr.sendPixelMsg();
		if (framebufferUpdateRequest)
			rfbProto.writeFullFramebufferUpdateRequest(); // Full update
	}

	/**
	 * Play, Stop and Pause are forwarded to the panel; any other command is read so the stream
	 * stays in step, then ignored.
	 */
	void readSpCommand() throws IOException
	{
		rfbProto.readSpCommand();
		switch (rfbProto.spCommand)
		{
			case RFBproto.SpCommandPlay: // play
				case RFBproto.SpCommandStop: // stop
					case RFBproto.SpCommandPause: // pause
						if (forensicPanel!=null)
							forensicPanel.handleSpEvent(new SpEvent(rfbProto.spCommand));
						break;
						default:				
						}
	}
	
	/**
	 * Returns only through a Quit message, giving its reason code; every other way out is an
	 * IOException.
	 */
	protected int processProtocol() throws IOException 
	{		
		sendFormatAndEncodings(false);
		
		logger.println(T.__("Console: rendering")+" " + rdr);
		
		processFbFormatUpdate(true);
		rdr.sendUpdateMsg();
		rdr.setOSDState(rfbProto.osdStateBlanking,rfbProto.osdStateMessage,rfbProto.osdStateTimeout);
		
		while (true) {

			int msgType = rfbProto.readServerMessageType();
			switch (msgType) 
			{
				case RFBproto.ServerFbFormat: // server init
				{
					// The old size is saved so the tight cache is resized only when the dimensions
					// really change.
					int framebufferWidthOld = rfbProto.framebufferWidth;
					int framebufferHeightOld = rfbProto.framebufferHeight;
					rfbProto.readServerInit();
					processFbFormatUpdate(false);
					if (profile.encoding.isTightCacheUsed() && (framebufferWidthOld!=rfbProto.framebufferWidth || framebufferHeightOld!=rfbProto.framebufferHeight))
						rdr.setNewTightCacheSize();
					break;
				}
				case RFBproto.FramebufferUpdate: // framebuffer update
				{
					handleScreenUpdate();
					break;
				}
				case RFBproto.AckPixelFormat: // pixel format acknowledged
					handleAckPixelFormat();
					break;
				case RFBproto.Bell: // bell
					java.awt.Toolkit.getDefaultToolkit().beep();
					break;
                case RFBproto.RCModeReply: // RC mode reply
					System.out.println("RCModeReply not supported.");
                    break;
				case RFBproto.ServerCommand: // server command
					rfbProto.readServerCommand();
					this.parseServerCommand();
					break;
				case RFBproto.SasErrorMsg: // SAS error
					rfbProto.readSasError();
					break;
				case RFBproto.SasEventMsg: // SAS event
					readSasEvent();
					break;
				case RFBproto.SpCommand: // session playback command
					readSpCommand();
					break;
				case RFBproto.SpSetSessionTimes: // session playback times
					rfbProto.readSpSessionTimes();
					changeSpTimes();
					break;
				case RFBproto.SpTimestamp: // session playback timestamp
					readSpTimestamp();
					break;
				case RFBproto.Quit: // quit
					return rfbProto.readQuitReason();
				case RFBproto.UTFString: // chat message
				{
					// read even without a chat frame, so the stream stays in step
					String msg = rfbProto.readString();
					if (chat != null)
						chat.newMsg(msg);
					break;
				}
				case RFBproto.PingRequest: // ping request
				{
					rfbProto.readPing();
					try
					{
						// A failed reply is only logged, so the loop keeps running.
						rfbProto.writePingReply(0);
					} catch (Exception ignore)
					{
						logger.println(T.__("Can't write pingresponse:") + " " + ignore);
					}
					break;
				}
				case RFBproto.BandwidthRequest: // bandwidth request
				{
					// The two ticks come before and after the request body is read, which lets the
					// server time the transfer.
					rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage1);
					rfbProto.readBandwidthRequest();
					rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage2);
					System.out.println("Bandwidth measurement done.");
					break;
				}
				case RFBproto.VideoSettingsEventS2C: // video settings update
				{
					rfbProto.readVideoSettingsUpdate();
					vsframe.updateVideoSettings(rfbProto.vs);
					break;
				}
				case RFBproto.KbdLayout: // keyboard layout update
					rfbProto.readKbdLayout();
					scp.setSoftKbdLayout(rfbProto.kbdlayout);
					break;
				case RFBproto.VideoQualityEventS2C: // video quality update
					// read but not used
					rfbProto.readVideoQualityUpdate();
					break;
				case RFBproto.ConsoleMessage: // console message
					rfbProto.readConsoleMessage();
					logger.println(rfbProto.message);
					break;
				case RFBproto.OsdState: // OSD state
					rfbProto.readOsdStateMessage();
					rdr.setOSDState(rfbProto.osdStateBlanking,rfbProto.osdStateMessage,rfbProto.osdStateTimeout);
					break;
				default: throw new IOException(T.__("Unknown RFB message type") + " " + msgType);
			}
		}
	}
	
	public void sendPlay() throws IOException
	{
		rfbProto.sendSpCommand(RFBproto.SpCommandPlay);
	}
	public void sendPause() throws IOException
	{
		rfbProto.sendSpCommand(RFBproto.SpCommandPause);
	}
	public void sendStop() throws IOException
	{		
		rfbProto.sendSpCommand(RFBproto.SpCommandStop);
	}
	/**
	 * The speed goes in the first parameter; the second is always 0.
	 */
	public void sendSpeed(int speed) throws IOException
	{
		rfbProto.sendSpCommand(RFBproto.SpCommandSetSpeed, speed, 0);
	}
	public void sendSeek(Date pos) throws IOException
	{
		rfbProto.sendSpTimestamp(pos);
	}
	/**
	 * Clears any OSD message and gives it a timeout of 0 on the current renderer only.
	 */
	public void setBlank(boolean blank)
	{
		rdr.setOSDState(blank, "", 0);
	}
}
