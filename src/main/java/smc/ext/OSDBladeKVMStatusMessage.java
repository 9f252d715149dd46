/*
 * Draws a blade chassis status panel as an on-screen overlay, with one numbered column per blade.
 * Each column has a rectangle, filled when the blade is present, and a circle below it, filled
 * when the blade is present and has KVM enabled. A line with the CMM IP runs underneath. Every
 * element is drawn twice, first in black one pixel up and left and then in the message colour,
 * which gives a shadow. setBladeSystemEntity and setCmmIP supply the data before drawing.
 */
package smc.ext;

import com.supermicro.ipmi.blade.BladeEntity;
import com.supermicro.ipmi.blade.BladeSystemEntity;

import java.awt.Dimension;
import java.awt.Graphics;

public class OSDBladeKVMStatusMessage  extends OSDMessage
{
	/**
	 * Vertical layout, with each row placed from the one above: numbers at 15, rectangles from 25
	 * to 120, circles from 130 to 152, and the IP line at 182.
	 */
	int beginX = 2;
	int bladeNumberY = 15;
	int bladePresentY = bladeNumberY + 10;
	int bladePresentWidth = 22;
	int bladePresentHeight = 95;
	int bladeKVMSelectedY = bladePresentY + bladePresentHeight + 10;
	int bladeKVMSelectedWidth  = 22;
	int bladeKVMSelectedHeight = 22;
	
	int cmmMessageY = bladeKVMSelectedY + bladeKVMSelectedHeight + 30;
	/**
	 * Horizontal distance between blade columns; blade i starts at x = 2 + 30 * i, so the fourth
	 * blade (i = 3) starts at 92.
	 */
	int Interval = 30;
	
	BladeSystemEntity bladeSystemEntity;
	String cmmIP;
	
	public OSDBladeKVMStatusMessage()
	{
		// Font size 20 and a five second timeout.
		super("", 20);
		timeout = 5;
	}
	
	public void setBladeSystemEntity(BladeSystemEntity bladeSystemEntity)
	{
		this.bladeSystemEntity = bladeSystemEntity;
	}
	
	public void setCmmIP(String cmmIP)
	{
		this.cmmIP = cmmIP;
	}
	
    public Dimension getDrawDimension(Graphics g)
    {
    	// Sized for 14 columns (420 px wide) and down to 10 px below the IP baseline (192 px
    	// high), whatever the number of blades.
    	return new Dimension(Interval * 14, cmmMessageY + 10);
    }	
	
    public void drawOSD(Graphics g, int offsetX, int offsetY)
    {
    	
    	// Needs a blade system entity set first; each entry of the blades array gets one column,
    	// labelled from 1.
    	BladeEntity[] blades = bladeSystemEntity.getBlades();
    	
    	g.setFont(font);
    	
    	for (int i = 0; i < blades.length; i++)
    	{
            g.setColor(java.awt.Color.BLACK);
            g.drawString("" + (i + 1), 
            		offsetX + beginX + Interval * i - 1, 
            		offsetY + bladeNumberY - 1); //- 1 indicates one pixel up and left
            g.setColor(color);
            g.drawString("" + (i + 1), 
            		offsetX + beginX + Interval * i, 
            		offsetY + bladeNumberY);
            
            // Any positive present value counts as present.
            if (blades[i].getPresent() > 0)
            {
	            g.setColor(java.awt.Color.BLACK);
	            g.fillRect(offsetX + beginX + Interval * i - 1, 
	            		offsetY + bladePresentY - 1, 
	            		bladePresentWidth, 
	            		bladePresentHeight);
	            g.setColor(color);
	            g.fillRect(offsetX + beginX + Interval * i, 
	            		offsetY + bladePresentY, 
	            		bladePresentWidth, 
	            		bladePresentHeight);
            }
            else
            {
            	g.setColor(java.awt.Color.BLACK);
            	g.drawRect(offsetX + beginX + Interval * i - 1, 
                		offsetY + bladePresentY - 1, 
                		bladePresentWidth, 
                		bladePresentHeight);
                g.setColor(color);
                g.drawRect(offsetX + beginX + Interval * i, 
                		offsetY + bladePresentY, 
                		bladePresentWidth, 
                		bladePresentHeight);
            }
            
            
            // The circle is filled only for a present blade whose KVM enable value is exactly 1.
            if (blades[i].getPresent() > 0 && blades[i].getKvmEnable() == 1)
            {
            	g.setColor(java.awt.Color.BLACK);
            	g.fillOval(offsetX + beginX + Interval * i - 1, 
                		offsetY + bladeKVMSelectedY - 1, 
                		bladeKVMSelectedWidth, 
                		bladeKVMSelectedHeight);
            	g.setColor(color);
            	g.fillOval(offsetX + beginX + Interval * i, 
                		offsetY + bladeKVMSelectedY, 
                		bladeKVMSelectedWidth, 
                		bladeKVMSelectedHeight);
            }
            else
            {
            	g.setColor(java.awt.Color.BLACK);
            	g.drawOval(offsetX + beginX + Interval * i - 1, 
                		offsetY + bladeKVMSelectedY - 1, 
                		bladeKVMSelectedWidth, 
                		bladeKVMSelectedHeight);
            	g.setColor(color);
            	g.drawOval(offsetX + beginX + Interval * i, 
                		offsetY + bladeKVMSelectedY, 
                		bladeKVMSelectedWidth, 
                		bladeKVMSelectedHeight);
            }
    	}
    	
        g.setColor(java.awt.Color.BLACK);
        // cmmIP is concatenated as set; if setCmmIP was never called, the text reads "CMM IP:
        // null".
        g.drawString("CMM IP: " + cmmIP, 
        		offsetX + beginX - 1, 
        		offsetY + cmmMessageY - 1);
        g.setColor(color);
        g.drawString("CMM IP: " + cmmIP, 
        		offsetX + beginX, 
        		offsetY + cmmMessageY);
    }	
	
}
