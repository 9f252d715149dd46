package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;

import nn.pp.rc.SasEvent;
import nn.pp.rc.T;

/**
 * One part of the forensic info panel, with a header.
 */
abstract class InfoPanelPart extends Panel {
	InfoPanel info;
	private boolean withHeader;

	InfoPanelPart(InfoPanel info, boolean withHeader) {
		super(new BorderLayout());
		this.info = info;
		this.withHeader = withHeader;
	}

	/**
	 * The header is translated before it is shown.
	 */
	abstract String getHeader();

	abstract void addPartLayout();

	abstract void handlePartSasEvent(SasEvent evt);

	/** called by InfoPanel.addPart, once the subclass is constructed */
	void initLayout() {
		if (withHeader)
			add(new Label(T.__(getHeader())), "North");
		// With a header, North is taken, so the subclass lays out its part in the other regions.
		addPartLayout();
	}
}
