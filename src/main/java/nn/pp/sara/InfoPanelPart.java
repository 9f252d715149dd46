package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Panel;

import nn.pp.rc.SasEvent;

/**
 * One part of the forensic info panel, with a header.
 */
abstract class InfoPanelPart extends Panel {
	InfoPanel info;

	InfoPanelPart(InfoPanel info, boolean withHeader) {
		super(new BorderLayout());
		this.info = info;
	}

	abstract String getHeader();

	abstract void addPartLayout();

	abstract void handlePartSasEvent(SasEvent evt);
}
