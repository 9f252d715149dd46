/*
 * Shows quick-shot screenshots as a vertical strip of clickable thumbnails and saves each image to
 * disk. setDirectory creates a timestamped subfolder, and addImage writes the numbered PNG there,
 * or into the working directory if no folder has been set. addImage then loads the written file
 * back, scales it to a thumbnail and appends it as a label whose component name holds the file's
 * path. The panel grows its preferred height and scrolls down for each new label, and a double
 * click on a label opens that path in an ImageViewerFrame.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class QuickShotThumbnailPanel extends Panel implements MouseListener
{
	ArrayList quickShotImageFilename=new ArrayList();
	ArrayList quickShotimagesThumbnail =new ArrayList();
	File saveDirectory=null;
	/**
	 * Numbers the next file name; it starts at 1 and isn't reset by setDirectory, so numbering
	 * carries on in a new folder.
	 */
	int count=1;
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel thumbnailPanel = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	Border border1 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
	Border border2 = new TitledBorder(border1,"Quick Shot View");
	TitledBorder titledBorder1 = new TitledBorder("");
	JPopupMenu jPopupMenu1 = new JPopupMenu();
	JButton jButton1 = new JButton();
	JButton jButton2 = new JButton();
	JButton jButton3 = new JButton();
	TitledBorder titledBorder2 = new TitledBorder("");
	Border border3 = BorderFactory.createEmptyBorder();
	Border border4 = new TitledBorder(border3,"Quick View Shot");
	JPanel jPanel1 = new JPanel();
	Border border5 = BorderFactory.createEmptyBorder();
	Border border6 = new TitledBorder(border5,"Screenshot Buffer");
	Border border7 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));

	/**
	 * An exception during layout is only printed, so the panel can end up partly built.
	 */
	public QuickShotThumbnailPanel()
	{
		try {
			jbInit();
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	/**
	 * Thumbnails sit in a FlowLayout panel fixed at 140 pixels wide inside a scroll pane, so the
	 * strip grows only downward.
	 */
	private void jbInit() throws Exception {
		border6 = new TitledBorder(T.__("Quick shot images"));
		border7 = new TitledBorder(BorderFactory.createEmptyBorder(),"Images");
		titledBorder2 = new TitledBorder("Quick Shot View");
		flowLayout1.setVgap(10);
		this.setLayout(borderLayout1);
		thumbnailPanel.setLayout(flowLayout1);
		thumbnailPanel.setBorder(null);
		thumbnailPanel.setMaximumSize(new Dimension(140, Integer.MAX_VALUE));
		thumbnailPanel.setMinimumSize(new Dimension(140, 10));
		thumbnailPanel.setPreferredSize(new Dimension(140, 10));
		// No horizontal bar is needed because the thumbnail panel's width is fixed.
		jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane1.setBorder(border6);
		jButton1.setAlignmentY(0F);
		jButton1.setActionCommand("Save as");
		jButton1.setMargin(new Insets(2, 1, 2, 1));
		jButton1.setText("Save As");
		jButton2.setMargin(new Insets(2, 1, 2, 1));
		jButton2.setText("Clear");
		jButton3.setActionCommand("Save Selected");
		jButton3.setMargin(new Insets(2, 1, 2, 1));
		jButton3.setText("Delete");
		jPanel1.setBorder(border6);
		jPanel1.add(jButton1);
		jPanel1.add(jButton3);
		jPanel1.add(jButton2);

		jScrollPane1.getViewport().add(thumbnailPanel);
		this.add(jScrollPane1, BorderLayout.CENTER);
	}

	public void setDirectory(File dir)
	{
		String directory ="QuickShot-" ;
		directory +=getSystemDateTime();
		// The folder name is "QuickShot-" plus getSystemDateTime(), made with mkdir under the
		// given directory.
		saveDirectory = new File(dir.getPath()+File.separator+directory);
		saveDirectory.mkdir();
	}
	//BufferedImage image is in Memory and File is its disk copy
	public File addImage(BufferedImage image)
	{
		String filename;
		File finalFilename=null;
		// The current count names this file and is then incremented, even if the write below
		// fails.
		filename=(count++)+".png";
		File file;
		if (saveDirectory!=null)
			file = new File(saveDirectory.getPath()+File.separator + filename);
		else
			file = new File(filename);

		try {
			// The File that writeimage returns, not the one passed in, is what gets loaded, shown
			// and returned.
			finalFilename = ComponentWriter.writeimage(image, file);
		} catch (IOException ex) {
			ex.printStackTrace();
			// On a write failure no thumbnail is added and the caller gets null.
			return null;
		}
		// The thumbnail is labelled with the bare file name and opens the file written here.
		this.addThumbnail(loadImage(finalFilename),filename,finalFilename);//displays thumbnail
		return finalFilename;
	}

	public ImageIcon loadImage(File f)
	{
		ImageIcon tmpIcon = new ImageIcon(f.getPath());
		// A height of -1 keeps the aspect ratio, so each thumbnail is 100 pixels wide and fits the
		// 140-pixel strip.
		ImageIcon thumbnail = new ImageIcon(tmpIcon.getImage().getScaledInstance(100,-1,Image.SCALE_SMOOTH));
			return thumbnail;
	}
	public void addThumbnail(ImageIcon thumbnail,String title,File file)
	{
		JLabel label=new JLabel(title,thumbnail,SwingConstants.CENTER);
		// The label's name stores the full path, and mouseClicked reads it back from there.
		label.setName(file.getPath());
		label.setToolTipText("Double click to open "+title);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		thumbnailPanel.add(label);
		// Each label adds the layout's vertical gap plus its own height; starting from 10, a first
		// label 130 high with a gap of 10 gives 150.
		int h= thumbnailPanel.getPreferredSize().height+(flowLayout1.getVgap()+(int)label.getPreferredSize().getHeight());
		thumbnailPanel.setPreferredSize(new Dimension(140,h));
		thumbnailPanel.validate();
		jScrollPane1.validate();
		// Once the content is taller than the panel, the view jumps to the bottom so the newest
		// thumbnail shows.
		if (h>this.getSize().getHeight())
			jScrollPane1.getViewport().setViewPosition(new Point(1,h));
		// Registers this panel so mouseClicked can react to double clicks on the label.
		label.addMouseListener(this);
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseClicked(MouseEvent e) {
		// Single clicks are ignored; only a double click opens the image.
		if (e.getClickCount()==2)
		{
			JLabel label=(JLabel)e.getSource();
			// The path was fixed when the thumbnail was added, so a later setDirectory call
			// doesn't move it.
			String imageFile=label.getName();
			ImageViewerFrame frame = new ImageViewerFrame();
			frame.setTitle(imageFile);
			frame.openImage(imageFile);
			//Pack frames that have useful preferred size info, e.g. from their layout
			frame.pack();
			frame.setVisible(true);

		}
	}

	/**
	 * Builds a yyMMdd-HHmmss.millis string with each field zero-padded to two digits except the
	 * milliseconds. For 09:05:07 with 42 ms, the time part reads 090507.42, and 5 ms gives .5.
	 */
	public static String getSystemDateTime()
	{
		GregorianCalendar cd1 = new GregorianCalendar();
		int s_yy;
		int s_mon;
		int s_dd;
		int s_hh;
		int s_min;
		int s_ss;
		String dateTime="";
		s_yy = cd1.get(Calendar.YEAR);
		// Characters 2 and 3 of the year give its last two digits, which needs a year of at least
		// four digits.
		dateTime=dateTime+(""+s_yy).substring(2,4);
		s_mon = cd1.get(Calendar.MONTH) + 1;
		if (s_mon<10)
			dateTime=dateTime+"0";
		dateTime=dateTime+s_mon;
		s_dd = cd1.get(Calendar.DATE);
		if (s_dd<10)
			dateTime=dateTime+"0";
		dateTime=dateTime+s_dd+"-";
		s_hh = cd1.get(Calendar.HOUR_OF_DAY);
		if (s_hh<10)
			dateTime=dateTime+"0";
		dateTime=dateTime+s_hh;
		s_min= cd1.get(Calendar.MINUTE);
		if (s_min<10)
			dateTime=dateTime+"0";
		dateTime=dateTime+s_min;
		s_ss = cd1.get(Calendar.SECOND);
		if (s_ss<10)
			dateTime=dateTime+"0";
		dateTime=dateTime+s_ss+"."+cd1.get(Calendar.MILLISECOND);
		return dateTime;
	}

}
