/*
 * An on-screen text message with a font, colour, position and display timeout, drawn with a one
 * pixel black shadow. Every constructor ends in the six argument one, with defaults of bold Arial
 * 40, green, five seconds and position (25, 20); the shorter forms override some of these
 * afterwards. countDown starts a daemon timer that asks the owning OSDMessageManager to remove the
 * message once the timeout passes. setOsdManager must therefore be called before the timer fires.
 */
package smc.ext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Timer;
import java.util.TimerTask;

public class OSDMessage 
{
	OSDMessageManager osdManager;
	Timer osdMessageOnTimer;
	
    public Font font;
    public Color color;
    
    public String message;
    public int timeout; // second
    public int x; // to draw the message
    public int y; 
	
    public OSDMessage()
    {
        this("default");
    }
    
    public OSDMessage(String message)
    {
        this(new Font("Arial", Font.BOLD, 40),
                Color.green,
                5,
                25, 20, message);
    }
    
    public OSDMessage(String message, int fontSize)
    {
        this(message);
        // Replaces the default size 40 font after the constructor chain has run.
        font = new Font("Arial", Font.BOLD, fontSize);
    }

    public OSDMessage(String message, int x, int y, int fontSize)
    {
        this(message, fontSize);
        this.x = x;
        this.y = y;
    }
    
    public OSDMessage(String message, int x, int y)
    {
        this(message);
        this.x = x;
        this.y = y;
    }
    
    public OSDMessage(String message, int x, int y, Color color)
    {
        this(message);
        this.x = x;
        this.y = y;
        this.color = color;
    }

    public OSDMessage(Font font, 
            Color color, 
            int timeout, 
            int x, int y,
            String message 
            )
    {
    	this.font = font;
    	this.color = color;
    	this.timeout = timeout;
    	this.x = x;
    	this.y = y;
    	this.message = message;
    }

    public void setOsdManager(OSDMessageManager osdManager)
    {
    	this.osdManager = osdManager;
    }
    
    public Dimension getDrawDimension(Graphics g)
    {
        FontMetrics fm = g.getFontMetrics(font);
        int width  = fm.stringWidth(message);
        int height = fm.getHeight();
        // Adds a third of the line height below the text, so a 30 px line gives a 40 px box.
        height += height / 3;
        return new Dimension(width, height);
    }
    
    public void drawOSD(Graphics g, int offsetX, int offsetY)
    {
        Dimension d = getDrawDimension(g);
        
        Graphics2D g2 = (Graphics2D) g;
        g2.setFont(font);
        g2.setColor(java.awt.Color.BLACK);
        // The baseline sits at the box height minus its added third: with a 40 px box, 40 - 13 =
        // 27 px below offsetY.
        g2.drawString(message, 
                -1 + offsetX, 
                d.height - (d.height / 3) + offsetY); //- 1 draws the shadow one pixel to the left
        g2.setColor(color);
        g2.drawString(message, 
                0 + offsetX, 
                d.height - (d.height / 3) + offsetY);
    }
    
    public void drawOSD(Graphics g)
    {
    	this.drawOSD(g, 0, 0);
    }    

    public void countDown()
    {
        // Any earlier removal is cancelled first, so calling again restarts the timeout.
        stopCountDown();
        osdMessageOnTimer = new Timer(true); // a daemon, so a pending removal never holds up an exit
        // timeout is in seconds: 5 schedules the removal after 5000 ms.
        osdMessageOnTimer.schedule(new RemoveMeTimerTask(this), timeout * 1000);        
    }

    /** cancels a pending removal; the timer's thread ends with it */
    void stopCountDown()
    {
        if (osdMessageOnTimer != null) {
            osdMessageOnTimer.cancel();
            osdMessageOnTimer = null;
        }
    }

    class RemoveMeTimerTask extends TimerTask
    {
    	OSDMessage osdMessage;
    	public RemoveMeTimerTask(OSDMessage osdMessage)
    	{
    		this.osdMessage = osdMessage;
    	}
		
        /**
         * Runs on the timer thread, not the AWT event thread.
         */
        public void run()
        {
        	osdMessage.osdManager.removeOSDMessage(osdMessage);
        }        
    }    
    
}
