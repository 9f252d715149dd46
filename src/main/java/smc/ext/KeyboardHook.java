/*
 * Intercepts key releases with Control held, and neither Alt nor Shift, and turns them into blade
 * selection commands and on-screen messages. Control+F1..F12, Control+3 and Control+4 pick a blade
 * number, Control+Left/Right step to the neighbouring blade, and Control+Up/Down show or clear a
 * status overlay. Each switch runs on a new thread, and isSwitchingBladeKVM makes further switch
 * keys do nothing until that thread finishes. initBladeKVMSwitch and setOsdManager must both be
 * called before the hook gets keys, since the handlers use the switch, the type query and the
 * manager directly.
 */
package smc.ext;

import com.supermicro.ipmi.blade.BladeSystemEntity;

import java.awt.event.KeyEvent;

public class KeyboardHook 
{
	OSDMessage osdMessage;
	/**
	 * Reused for every status display; only its data and position are refreshed.
	 */
	OSDBladeKVMStatusMessage bladeKVMStatusMessage = new OSDBladeKVMStatusMessage();
	OSDMessageManager osdManager;
	
	BladeKVMSwitch bladeKVMSwitch;
	KVMType kvmType;
	/**
	 * Hands the chosen blade number from switchBladeKVM to the worker thread.
	 */
	int tempSelectedKVMIndex;
	volatile boolean isSwitchingBladeKVM = false; // cleared by the worker threads
	long lastLeftKey = 0;
	long lastRightKey = 0;
	
	
	public KeyboardHook()
	{
		// Empty text at position (25, 40); the text is filled in before each display.
		osdMessage = new OSDMessage("", 25, 40);
	}
	
	public void initBladeKVMSwitch(String ip, String id, String password)
	{
		bladeKVMSwitch = new BladeKVMSwitch();
		kvmType = new KVMType();
		bladeKVMSwitch.init(ip, id, password);
		kvmType.init(ip, id, password);
	}
	
	/**
	 * Returns true when the event is taken as a blade command; any other event, including the key
	 * press of the same combination, returns false.
	 */
	public boolean keyboardHook(KeyEvent k)
	{
        // KEY_PRESSED: 401
        // KEY_RELEASED: 402
        // KEY_TYPED: 400
        if (k.getID() == java.awt.event.KeyEvent.KEY_RELEASED)
        {
            if (k.isControlDown() && !k.isAltDown() && !k.isShiftDown() && 
            	k.getKeyCode() >= KeyEvent.VK_F1 && k.getKeyCode() <= KeyEvent.VK_F12)// F1 ~ F12
            {            	
            	// VK_F1 is 112, so F1 maps to blade 1 and F12 to blade 12.
            	switchBladeKVM(k.getKeyCode() - 111);
            	
            	return true;
            }
            if (k.isControlDown() && !k.isAltDown() && !k.isShiftDown() && 
                	k.getKeyCode() == KeyEvent.VK_3) // 3 on keyboard
            {
            	// Numbering continues past F12: Control+3 selects blade 13 and Control+4 selects
            	// blade 14.
            	switchBladeKVM(13);
            	return true;
            }
            if (k.isControlDown() && !k.isAltDown() && !k.isShiftDown() && 
                	k.getKeyCode() == KeyEvent.VK_4) // 4 on keyboard
            {
            	switchBladeKVM(14);
            	return true;
            }
            
            if (k.isControlDown() && !k.isAltDown() && !k.isShiftDown() && 
                	k.getKeyCode() == KeyEvent.VK_LEFT) // left arrow on keyboard
            {
            	switchKVMToLeftBlade();
            	return true;
            }
            if (k.isControlDown() && !k.isAltDown() && !k.isShiftDown() && 
                	k.getKeyCode() == KeyEvent.VK_RIGHT) // right arrow on keyboard
            {
            	switchKVMToRightBlade();
            	return true;
            }
            if (k.isControlDown() && !k.isAltDown() && !k.isShiftDown() && 
                	k.getKeyCode() == KeyEvent.VK_UP) // up arrow on keyboard
            {
            	showBladeStatusInfo();
            	return true;
            }
            if (k.isControlDown() && !k.isAltDown() && !k.isShiftDown() && 
                	k.getKeyCode() == KeyEvent.VK_DOWN) // down arrow on keyboard
            {
            	closeBladeStatusInfo();
            	return true;
            }
        }
        
        return false;
	}
	
	private void showBladeStatusInfo()
	{
		// Only a KVM type value of 20 allows blade commands; the same check guards every switch
		// method.
		if (kvmType.getKVMType() != 20)
			return;
		
		// The number overlay clears all messages first, so the status panel is then added next to
		// it. With no blade entity, only the number is shown.
		showBladeNumberOSD();
		
		bladeKVMStatusMessage.x = 20;
		bladeKVMStatusMessage.y = 120;
		
		BladeSystemEntity bladeSystemEntity = bladeKVMSwitch.getBladeSystemEntity();

		if (bladeSystemEntity == null)
			return;
		
		bladeKVMStatusMessage.setBladeSystemEntity(bladeSystemEntity);
		bladeKVMStatusMessage.setCmmIP(bladeKVMSwitch.config.getIp());
		
        osdManager.addOSDMessage(bladeKVMStatusMessage);
	}
	
	private void closeBladeStatusInfo()
	{
		osdManager.removeAllOSD();
	}
	
	private void switchKVMToRightBlade()
	{
		if (this.isSwitchingBladeKVM)
			return;
		
		if (kvmType.getKVMType() != 20)
			return;
		
		// The flag is set on the key thread before the worker starts, so a repeated key release
		// during the switch returns at the check above.
		isSwitchingBladeKVM = true;
		
		Thread thread = new Thread()
		{
			public void run()
			{
				helpSwitchRightBlade();
				
				isSwitchingBladeKVM = false;
			}
		};
		
		thread.start();
	}
	
	private void helpSwitchRightBlade()
	{
		int nextIndex = 0;
		
		try
		{
			// On an exception no message is shown.
			nextIndex = bladeKVMSwitch.switchToRight();
		}catch(Exception ex)
		{
			return;
		}
		
		// showBladeNumberOSD replaces this text with the current blade it reads back, and shows
		// nothing if that read fails.
		osdMessage.message = "Blade " + nextIndex;
		
        showBladeNumberOSD();  	
	}
	
	private void switchKVMToLeftBlade()
	{
		if (this.isSwitchingBladeKVM)
			return;
		
		if (kvmType.getKVMType() != 20)
			return;
		
		isSwitchingBladeKVM = true;
		
		Thread thread = new Thread()
		{
			public void run()
			{
				helpSwitchLeftBlade();

				isSwitchingBladeKVM = false;
			}
		};
		
		thread.start();
	}
	
	private void helpSwitchLeftBlade()
	{
		int nextIndex = 0;
		
		try
		{
			nextIndex = bladeKVMSwitch.switchToLeft();
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		
		osdMessage.message = "Blade " + nextIndex;
		
        showBladeNumberOSD();  	
	}
	
	private void switchBladeKVM(int index)
	{
		if (this.isSwitchingBladeKVM)
			return;
		
		if (kvmType.getKVMType() != 20)
			return;
		
		isSwitchingBladeKVM = true;
		tempSelectedKVMIndex = index;
		
		Thread thread = new Thread()
		{
			public void run()
			{
				helpSwitchBladeKVM();
				isSwitchingBladeKVM = false;
			}
		};
		
		thread.start();
	}
	
	private void helpSwitchBladeKVM()
	{
		try
		{
			// An absent blade shows "N/A" and no request is made.
			boolean isPresent = bladeKVMSwitch.isBladePresent(tempSelectedKVMIndex);
			
			if (isPresent == false)
			{
    		    osdMessage.message = "N/A";
    	        osdManager.removeAllOSD();
    	        osdManager.addOSDMessage(osdMessage);
    	        return;
			}
			
	    	bladeKVMSwitch.requestKVM(tempSelectedKVMIndex);
		}catch(Exception ex)
		{
		}
		
		// Reached after a request, or after an exception from either call; showBladeNumberOSD then
		// replaces this text.
		osdMessage.message = "Blade " + tempSelectedKVMIndex;
        showBladeNumberOSD();  	
	}
	
	private void showBladeNumberOSD()
	{
		try
		{
			// The shown number is the current blade as reported by the switch, not the requested
			// one; on an exception the existing overlay is left untouched.
			BladeKVMSwitch.CurrentAndNextKVM currentAndNextKVM = bladeKVMSwitch.getCurrentAndNextKVM(); 
			osdMessage.message = "Blade " + currentAndNextKVM.current;
		}catch(Exception ex)
		{
			return;
		}
		
        // Clears any other message so only the blade number remains.
        osdManager.removeAllOSD();
        osdManager.addOSDMessage(osdMessage);
	}
	
	public void setOsdManager(OSDMessageManager osdManager)
	{
		this.osdManager = osdManager;
	}
	
	public OSDMessageManager getOsdManager()
	{
		return osdManager;
	}
}
