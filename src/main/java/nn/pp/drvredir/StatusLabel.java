/*
 * A Swing label that shows redirection status: "Not connected" at first, then the drive or image
 * in use.
 */
package nn.pp.drvredir;

import javax.swing.JLabel;

import nn.pp.rc.T;

class StatusLabel extends JLabel {
	StatusLabel(){
		setDisconnected();
	}
	
	void setDisconnected(){
		setText(T.__("Not connected"));
	}

	void setDrive(String drive){
		setText(T.__("Using Drive ")+drive);
		
	}
	void setIso(String iso){
		setText(T.__("Using ")+iso);
	}
}
