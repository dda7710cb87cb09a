/*
 * Shows a SeisItem's arrivals in a scrolling JList backed by ArrivalListModel, with a Delete
 * button and a read-only status area below it. The status area lists fields parsed from the
 * current channel's comment string. refresh rebuilds the JList and the status text, and it runs
 * after each change of item or channel and after each deletion. Deleting removes the selected
 * arrivals from the item, then repaints the friend component so that a linked view shows the
 * change.
 */
package com.garderel.arrivalgui;

import com.garderel.wave.Channel;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.WaveArrival;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public class ArrivalListPanel extends JPanel implements ActionListener {
	public final static int ORDER_SITE     = 1;
	public final static int ORDER_ARRIVALS = 2;
	
	SeisItem fItem = null;
	JScrollPane fScroller = null;
	JList<String> fList = null;
	final JButton fDelete = new JButton("Delete");
	final JPanel fDelButtonPanel = new JPanel();
	
	/**
	 * Created by the first setSeisItem call; refresh creates it again if it is still null.
	 */
	ArrivalListModel fListModel = null;
	Component fFriend = null;
	final JTextArea fCommentArea = new JTextArea(0,30);
	/**
	 * The channel whose comment fills the status area; when it is null, refresh takes the item's
	 * first channel.
	 */
	Channel fCurrentChannel = null;
	
	
	public ArrivalListPanel(SeisItem item, Component friend) {
		setLayout(new BorderLayout());

		// fListModel is still null here, so this only creates the model; the first refresh waits
		// until the button panel has been built.
		setSeisItem(item);
		
		fDelButtonPanel.setLayout(new BorderLayout());
		fDelButtonPanel.add(fDelete,BorderLayout.EAST);
		fCommentArea.setBorder(new BevelBorder(BevelBorder.LOWERED));
		fCommentArea.setEditable(false);
		fCommentArea.setBackground(Color.lightGray);
		JPanel southPan = new JPanel();
		southPan.setLayout(new BorderLayout());
		southPan.add(fCommentArea,BorderLayout.SOUTH);
		fDelButtonPanel.add(southPan,BorderLayout.SOUTH);
		fDelete.addActionListener(this);
		add(fDelButtonPanel,BorderLayout.SOUTH);

		refresh();
		
		setMinimumSize(new Dimension(0,0));
		setPreferredSize(new Dimension(4,0));
		
		setFriend(friend);
	}

	public final void setFriend(Component friend) {
		fFriend = friend;
	}
	
	public final void setSeisItem(SeisItem item) {
		fItem = item;
		if (fListModel == null) {
			fListModel = new ArrivalListModel(item);
		} else {
			// Clearing the channel makes refresh pick the first channel of the new item instead of
			// showing a channel of the old one.
			fListModel.setSeisItem(fItem);
			fCurrentChannel = null;
			refresh();
		}
	}
	
	public String getComment() { return fCommentArea.getText();}
	
	public final void refresh() {
		// The panel is hidden while its list is swapped and is shown again at the end of refresh.
		setVisible(false);
		
		if (fScroller != null && fList != null) {
			fScroller.remove(fList);
		}
		if (fList != null) {
			fList = null;
		}
		
		if (fListModel == null) {
			setSeisItem(fItem);			
		}

		// A new JList is built on each refresh so that it reads the model's current size, since
		// the model registers no listeners and fires no change events.
		fList = new JList<String>(fListModel);
		
		if (fScroller == null) {
			fScroller = new JScrollPane(fList);
			add(fScroller,BorderLayout.CENTER);
		} else {
			fScroller.setViewportView(fList);
		}
		
		
		fCommentArea.setText("");
		fCommentArea.setVisible(false);
		
		// If the item has no channels, the status area stays empty and hidden.
		if (fCurrentChannel == null) {
			if (fItem != null) {
				SortedChannels chans = fItem.getChannels();
				if (chans != null && !chans.isEmpty()) {
					fCurrentChannel = chans.first();
					fCommentArea.setVisible(true);
					fCommentArea.setText(formatComment());
				}
			}
			
		} else {
			fCommentArea.setVisible(true);
			fCommentArea.setText( formatComment());
		}
		
		setVisible(true);
	}
	
	/**
	 * Requires fCurrentChannel to be non-null. For example, a comment line "Unit Temperature: 21.5
	 * C" ends its key with "Temperature" and adds "\nTemperature     :21.5 C". Lines without a
	 * colon are skipped, and only the text between the first and second colon is kept as the
	 * value.
	 */
	private String formatComment() {

		String displayString = "Site            :" + fCurrentChannel.getSiteCode();
		SiteData sd = (SiteData) fCurrentChannel.getSiteDataSet().getFirstChild();
		if ( sd != null) {
		}
		
		// A "\r" split that yields a single piece means the text has no carriage returns.
		String [] fields = fCurrentChannel.getCommentString().split("\r");
		
		if (fields.length == 1) {
			//try the \n
			fields = fCurrentChannel.getCommentString().split("\n");
		}

		for (String field : fields) {
			String[] subField = field.split(":");
			if (subField.length < 2) {
				continue;
			}
			
			if (subField[0].endsWith("Battery Voltage")) {
				displayString += "\nBattery Voltage :" + subField[1].trim();
			}
			if (subField[0].endsWith("Total Storage")) {
				displayString += "\nTotal Storage   :" + subField[1].trim(); 
			}
			if (subField[0].endsWith("Storage Free")) {
				displayString += "\nStorage Free    :" + subField[1].trim(); 
			}
			if (subField[0].endsWith("Temperature")) {
				displayString += "\nTemperature     :" + subField[1].trim(); 
			}
			if (subField[0].endsWith("IP") 
					|| subField[0].endsWith("PPP IP Address") ) {
				displayString += "\nIP Address      :" + subField[1].trim(); 
			}
		}
		
		return displayString;
	}
	
	/**
	 * All arrivals are resolved before any is removed, because each removal shifts the sorted
	 * indices of the arrivals that remain.
	 */
	public void deleteSelected() {
		int[] selected = fList.getSelectedIndices();
		
		LinkedList<WaveArrival> toBeKilled = new LinkedList<WaveArrival>();
		
		for (int i=selected.length-1;i>= 0;i--) {
			WaveArrival arr = fListModel.getArrivalAt(selected[i]);
			toBeKilled.add(arr);
		}
		
		if (fItem != null) {
			for (WaveArrival arr : toBeKilled) {
				fItem.removeArrival(arr);
			}
		}
		
		refresh();
		
		if (fFriend != null) {
			fFriend.repaint();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == fDelete) {
			deleteSelected();
		}
	}

	/**
	 * Compares by reference, and rebuilds only when a different channel is given.
	 */
	public void setCommentsChannel(Channel chan) {
		if (chan != fCurrentChannel) {
			fCurrentChannel = chan;
			refresh();
		}	
	}
}
