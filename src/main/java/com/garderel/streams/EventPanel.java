/*
 * EventPanel is a Swing form for editing alert settings. It reads its values from, and writes them
 * back to, two places: the EqAlertProps object passed to load and store, and the shared static
 * Streams.HUB_PROPS. The constructor builds every widget, sets its starting text and arranges it
 * with nested GroupLayouts. The get and set pairs read and write those widgets directly. Because
 * of that, a set call only changes what is on screen, and nothing is saved until store is called.
 * load and store are mirror images of each other, so a field added to one must be added to the
 * other as well.
 */
package com.garderel.streams;

import com.garderel.gui.NumField;
import com.garderel.props.EqAlertProps;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Panel for the event alert settings
 * 
 *
 */
public class EventPanel extends javax.swing.JPanel
{
	public EventPanel()
	{
		// Every widget field is assigned only inside initComponents, so this call must come before
		// any getter, setter, load or store. Without it each accessor would throw a
		// NullPointerException.
		initComponents();
	}
	
	/**
	 * Get the number of stations necessary to trigger an event.
	 * @return
	 */
	public int getNumTriggers()
	{
		// The conversion from text to int is left to NumField. Until load runs, the field holds
		// the text "3" set in initComponents.
		return _eventNumField.getInt();
	}
	
	/**
	 * Set the number of stations necessary to trigger an event.
	 * @param n
	 */
	public void setNumTriggers(int n)
	{
		 // This only updates the widget. The value reaches EqAlertProps when store copies it
		 // through setEventNumTriggers.
		 _eventNumField.setValue(n);
	}
	
	/**
	 * Get the number of seconds within which a seismic event must be confirmed.
	 * @return
	 */
	public int getEventSecs()
	{
		// Until load overwrites it, the field shows the default of "30" set in initComponents.
		return _eventSecsField.getInt();
	}
	
	/**
	 * Set the number of seconds within which a seismic event must be confirmed.
	 * @param s
	 */
	public void setEventSecs(int s)
	{
		// This only changes the widget. store later writes the value with setEventSeconds.
		_eventSecsField.setValue(s);
	}
	
	/**
	 * Get the number of seconds before a trigger
	 * @return
	 */
	public int getPreTrigSecs()
	{
		// Its initial text is "10". Unlike the trigger count and window, this value is stored in
		// Streams.HUB_PROPS, not in the EqAlertProps argument.
		return _preTrigSecsField.getInt();
	}
	
	/**
	 * Set the number of seconds before a trigger
	 * @param s
	 */
	public void setPreTrigSecs(int s)
	{
		// store later writes this to Streams.HUB_PROPS.setPreTrigSecs.
		_preTrigSecsField.setValue(s);
	}
	
	/**
	 * Get the number of seconds after a trigger
	 * @return
	 */
	public int getPostTrigSecs()
	{
		// The backing field is named _postSecsField, without "Trig". Its initial text is "30", and
		// store sends it to Streams.HUB_PROPS.
		return _postSecsField.getInt();
	}
	
	/**
	 * Set the number of seconds after a trigger
	 * @param s
	 */
	public void setPostTrigSecs(int s)
	{
		// Any later store call writes this to HUB_PROPS.setPostTrigSecs.
		_postSecsField.setValue(s);
	}
	
	/**
	 * Set single trigger alerts enabled
	 * @param set
	 */
	public void setSingleTrigEnabled(boolean set)
	{
		// The four alert check boxes have no listeners in this class, so selecting one in code
		// only changes its checked state.
		_singleTrigCheck.setSelected(set);
	}
	
	/**
	 * Get single trigger alerts enabled
	 * @return
	 */
	public boolean getSingleTrigEnabled()
	{
		// The box starts unchecked because initComponents never selects it, so it reads false
		// until load sets it.
		return _singleTrigCheck.isSelected();
	}
	
	/**
	 * Set event trigger alerts enabled
	 * @param set
	 */
	public void setEventTrigEnabled(boolean set)
	{
		_eventTrigCheck.setSelected(set);
	}
	
	/**
	 * Get event trigger alerts enabled
	 * @return
	 */
	public boolean getEventTrigEnabled()
	{
		return _eventTrigCheck.isSelected();
	}
	
	/**
	 * Set peak alerts enabled
	 * @param set
	 */
	public void setPeakTrigEnabled(boolean set)
	{
		_peakTrigCheck.setSelected(set);
	}
	
	/**
	 * Get peak alerts enabled
	 * @return
	 */
	public boolean getPeakTrigEnabled()
	{
		return _peakTrigCheck.isSelected();
	}
	
	/**
	 * Set waveform alerts enabled
	 * @param set
	 */
	public void setWaveTrigEnabled(boolean set)
	{
		_waveTrigCheck.setSelected(set);
	}
	
	/**
	 * Get waveform alerts enabled
	 * @return
	 */
	public boolean getWaveTrigEnabled()
	{
		// This check box, like the other three alert boxes, is written to the EqAlertProps
		// argument by store.
		return _waveTrigCheck.isSelected();
	}
	
	/**
	 * Set whether waveform files are trimmed
	 * @param set
	 */
	public void setTrimFile(boolean set)
	{
		// The trim option is kept in Streams.HUB_PROPS through setTrimTrigFile, not in
		// EqAlertProps.
		_trimFileCheck.setSelected(set);
	}
	
	/**
	 * Get whether waveform files are trimmed
	 * @return
	 */
	public boolean getTrimFile()
	{
		// The box is selected in initComponents, so this returns true until load supplies the
		// stored value.
		return _trimFileCheck.isSelected();
	}
	
	/**
	 * Get email recipients that alerts are sent to
	 * @return
	 */
	public String getEmailRecipients()
	{
		// This returns the raw text area contents, unsplit and unchecked. Line wrapping in the
		// area is only visual and adds no newline characters, so any line breaks come from the
		// user.
		return _recipientsField.getText();
	}
	
	/**
	 * Set list of email recipients
	 * @param recip
	 */
	public void setEmailRecipients(String recip)
	{
		_recipientsField.setText(recip);
	}
	
	/**
	 * Should any alerts/triggers received be broadcast to all Geckos?
	 */
	public boolean getBroadcast()
	{
		// Like the waveform timing, this flag lives in Streams.HUB_PROPS, so it is shared by every
		// caller rather than tied to the EqAlertProps passed in.
		return _broadcastCheck.isSelected();
	}
	
	/**
	 * Set whether to broadcast any alerts/triggers received.
	 * @param broadcast
	 */
	public void setBroadcast(boolean broadcast)
	{
		_broadcastCheck.setSelected(broadcast);
	}
	
	/**
	 * Save the settings to the properties object
	 * @param eqAlertProps
	 */
	public void store(EqAlertProps eqAlertProps)
	{
		// The first block copies the alert rules and recipients into the given EqAlertProps. The
		// second block always writes to the static Streams.HUB_PROPS, whatever object was passed.
		// One store therefore changes two settings holders, and the hub values are overwritten
		// even when the argument is a temporary object.
		eqAlertProps.setEmailRecipients(getEmailRecipients());
		eqAlertProps.setEventNumTriggers(getNumTriggers());
		eqAlertProps.setEventSeconds(getEventSecs());
		eqAlertProps.setSingleTrigEnabled(getSingleTrigEnabled());
		eqAlertProps.setEventTrigEnabled(getEventTrigEnabled());
		eqAlertProps.setPeakTrigEnabled(getPeakTrigEnabled());
		eqAlertProps.setWaveTrigEnabled(getWaveTrigEnabled());
		
		// HUB_PROPS is static, so these writes are visible at once to any other code reading the
		// same object.
		Streams.HUB_PROPS.setPreTrigSecs(getPreTrigSecs());
		Streams.HUB_PROPS.setPostTrigSecs(getPostTrigSecs());
		Streams.HUB_PROPS.setTrimTrigFile(getTrimFile());
		Streams.HUB_PROPS.setBroadcast(getBroadcast());
	}
	
	/**
	 * Load the settings from the properties object
	 * @param eqAlertProps
	 */
	public void load(EqAlertProps eqAlertProps)
	{
		// The order here does not matter, because each setter touches its own widget and none
		// reads another.
		setNumTriggers(eqAlertProps.getEventNumTriggers());
		setEventSecs(eqAlertProps.getEventSeconds());
		setSingleTrigEnabled(eqAlertProps.getSingleTrigEnabled());
		setEventTrigEnabled(eqAlertProps.getEventTrigEnabled());
		setPeakTrigEnabled(eqAlertProps.getPeakTrigEnabled());
		setWaveTrigEnabled(eqAlertProps.getWaveTrigEnabled());
		setEmailRecipients(eqAlertProps.getEmailRecipients());
		
		// Hub values are read from the shared static object no matter which EqAlertProps is
		// loaded. Loading two different alert objects in turn leaves these four widgets the same.
		setPreTrigSecs(Streams.HUB_PROPS.getPreTrigSecs());
		setPostTrigSecs(Streams.HUB_PROPS.getPostTrigSecs());
		setTrimFile(Streams.HUB_PROPS.getTrimTrigFile());
		
		setBroadcast(Streams.HUB_PROPS.getBroadcast());
	}
	
	/**
	 * This builds the whole form. It fills four sub-panels (rules, waveform duration, alert
	 * options, email), each with its own GroupLayout, then places them with the title and
	 * broadcast box in an outer GroupLayout on this panel.
	 */
	private void initComponents()
	{
		// Every component is created before any layout is built, because GroupLayout.addComponent
		// needs real instances to position.
		_titleLabel = new JLabel();
		_rulesPanel = new JPanel();
		jLabel1 = new JLabel();
		_eventNumField = new NumField();
		jLabel2 = new JLabel();
		_eventSecsField = new NumField();
		jLabel3 = new JLabel();
		_waveDurationPanel = new JPanel();
		jLabel5 = new JLabel();
		_preTrigSecsField = new NumField();
		_postSecsField = new NumField();
		jLabel6 = new JLabel();
		jLabel7 = new JLabel();
		_trimFileCheck = new JCheckBox();
		_alertOptionPanel = new JPanel();
		_sendAlertLabel = new JLabel();
		_singleTrigCheck = new JCheckBox();
		_eventTrigCheck = new JCheckBox();
		_peakTrigCheck = new JCheckBox();
		_waveTrigCheck = new JCheckBox();
		_emailPanel = new JPanel();
		jScrollPane1 = new JScrollPane();
		_recipientsField = new JTextArea();
		_recipientsLabel = new JLabel();
		_broadcastCheck = new JCheckBox();

		// OR-ing the current style with 1 (Font.BOLD) makes the title bold while keeping any
		// italic already in the base font. The same idiom is used for each section heading below.
		_titleLabel.setFont(_titleLabel.getFont().deriveFont(_titleLabel.getFont().getStyle() | 1));
		_titleLabel.setText("Event Alert on Triggers from Seismograph");

		jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | 1));
		jLabel1.setText("Event Declared On:");

		// setColumns(3) sizes the field's preferred width to about three characters, which the
		// layout keeps because the field is added at its preferred size.
		_eventNumField.setColumns(3);
		_eventNumField.setText("3");

		jLabel2.setText("Stations triggering within window");

		_eventSecsField.setColumns(3);
		_eventSecsField.setText("30");

		jLabel3.setText("Seconds Window");

		// The rules panel places a bold heading on top, then the two number fields indented 12
		// pixels in a right-aligned column, with their captions in a left-aligned column beside
		// them.
		GroupLayout _rulesPanelLayout = new GroupLayout(
				_rulesPanel);
		_rulesPanel.setLayout(_rulesPanelLayout);
		// The closing container gap has a maximum of Short.MAX_VALUE, so any extra width goes to
		// the right and the fields keep their fixed sizes.
		_rulesPanelLayout
				.setHorizontalGroup(_rulesPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								_rulesPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												_rulesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(jLabel1)
														.addGroup(
																_rulesPanelLayout
																		.createSequentialGroup()
																		.addGap(12,
																				12,
																				12)
																		.addGroup(
																				_rulesPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								_eventSecsField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								_eventNumField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				_rulesPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								jLabel2)
																						.addComponent(
																								jLabel3))))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		// BASELINE parallel groups line up the text baseline of each number field with its
		// caption, so number and label read as one line.
		_rulesPanelLayout
				.setVerticalGroup(_rulesPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								_rulesPanelLayout
										.createSequentialGroup()
										.addComponent(jLabel1)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												_rulesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																_eventNumField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel2))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												_rulesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																_eventSecsField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel3))));

		jLabel5.setFont(jLabel5.getFont().deriveFont(jLabel5.getFont().getStyle() | 1));
		jLabel5.setText("Waveform:");

		_preTrigSecsField.setColumns(3);
		// These defaults (10 seconds before, 30 after) show only until load replaces them with
		// values from Streams.HUB_PROPS.
		_preTrigSecsField.setText("10");

		_postSecsField.setColumns(3);
		_postSecsField.setText("30");

		jLabel6.setText("Seconds after trigger");

		jLabel7.setText("Seconds before trigger");

		// The box starts checked, which is what getTrimFile reports if store runs without a prior
		// load.
		_trimFileCheck.setSelected(true);
		_trimFileCheck.setText("Trim file duration");
		_trimFileCheck
				.setToolTipText("Trim Trigger wavefrom to fit seconds before and after");

		// This follows the rules panel pattern, with the trim check box placed under the two
		// fields and sharing their 12-pixel indent.
		GroupLayout _waveDurationPanelLayout = new GroupLayout(
				_waveDurationPanel);
		_waveDurationPanel.setLayout(_waveDurationPanelLayout);
		_waveDurationPanelLayout
				.setHorizontalGroup(_waveDurationPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								_waveDurationPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												_waveDurationPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(jLabel5)
														.addGroup(
																_waveDurationPanelLayout
																		.createSequentialGroup()
																		.addGap(12,
																				12,
																				12)
																		.addGroup(
																				_waveDurationPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								_trimFileCheck)
																						.addGroup(
																								_waveDurationPanelLayout
																										.createSequentialGroup()
																										.addGroup(
																												_waveDurationPanelLayout
																														.createParallelGroup(
																																GroupLayout.Alignment.TRAILING)
																														.addComponent(
																																_postSecsField,
																																GroupLayout.PREFERRED_SIZE,
																																GroupLayout.DEFAULT_SIZE,
																																GroupLayout.PREFERRED_SIZE)
																														.addComponent(
																																_preTrigSecsField,
																																GroupLayout.PREFERRED_SIZE,
																																GroupLayout.DEFAULT_SIZE,
																																GroupLayout.PREFERRED_SIZE))
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addGroup(
																												_waveDurationPanelLayout
																														.createParallelGroup(
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																jLabel7)
																														.addComponent(
																																jLabel6))))))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		// Vertically the order is pre-trigger row, post-trigger row, then the trim box. The post
		// field is listed first in the horizontal TRAILING group, but order inside a parallel
		// group does not affect placement.
		_waveDurationPanelLayout
				.setVerticalGroup(_waveDurationPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								_waveDurationPanelLayout
										.createSequentialGroup()
										.addComponent(jLabel5)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												_waveDurationPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																_preTrigSecsField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel7))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												_waveDurationPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																_postSecsField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel6))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(_trimFileCheck).addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));

		_sendAlertLabel.setFont(_sendAlertLabel.getFont().deriveFont(
				_sendAlertLabel.getFont().getStyle() | 1));
		_sendAlertLabel.setText("Alerts:");

		// The caption text for each alert kind describes its delay to the user. The code here does
		// not enforce or measure those delays.
		_singleTrigCheck.setText("Each Trigger  (No delay, many alerts)");

		_eventTrigCheck.setText("Event Declared  (Delay until enough triggers received)");

		_peakTrigCheck.setText("Trigger Peaks Received  (About 10 sec delay.  Level triggers only)");

		_waveTrigCheck.setText("Waveforms Available  (Delay may be several minutes)");

		GroupLayout _alertOptionPanelLayout = new GroupLayout(
				_alertOptionPanel);
		_alertOptionPanel.setLayout(_alertOptionPanelLayout);
		// The heading is placed flush left with no container gap, followed by a gap that is zero
		// at minimum and can stretch. The four check boxes sit in a separate branch that starts
		// with a container gap, so they appear indented under the heading.
		_alertOptionPanelLayout
				.setHorizontalGroup(_alertOptionPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								_alertOptionPanelLayout
										.createSequentialGroup()
										.addComponent(_sendAlertLabel)
										.addGap(0, 0,
												Short.MAX_VALUE))
						.addGroup(
								_alertOptionPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												_alertOptionPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(_singleTrigCheck)
														.addComponent(_eventTrigCheck)
														.addComponent(_peakTrigCheck)
														.addComponent(_waveTrigCheck))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		// An UNRELATED gap follows the heading so it stands apart, while RELATED gaps keep the
		// four check boxes tightly stacked.
		_alertOptionPanelLayout
				.setVerticalGroup(_alertOptionPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								_alertOptionPanelLayout
										.createSequentialGroup()
										.addComponent(_sendAlertLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(_singleTrigCheck)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(_eventTrigCheck)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(_peakTrigCheck)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(_waveTrigCheck)));

		jScrollPane1.setFont(jScrollPane1.getFont());

		// 24 columns and 2 rows set the preferred size of the text area. Since setWrapStyleWord is
		// never called, wrapping breaks at any character, not only between words.
		_recipientsField.setColumns(24);
		_recipientsField.setLineWrap(true);
		_recipientsField.setRows(2);
		// The layout adds jScrollPane1 rather than the text area itself, so long recipient lists
		// scroll instead of growing the form.
		jScrollPane1.setViewportView(_recipientsField);

		_recipientsLabel.setFont(_recipientsLabel.getFont().deriveFont(
				_recipientsLabel.getFont().getStyle() | 1));
		_recipientsLabel.setText("Email Recipients:");

		GroupLayout _emailPanelLayout = new GroupLayout(
				_emailPanel);
		_emailPanel.setLayout(_emailPanelLayout);
		// As in the alert panel, the heading is flush left and the scroll pane is indented by a
		// container gap. The scroll pane keeps its preferred width.
		_emailPanelLayout
				.setHorizontalGroup(_emailPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								_emailPanelLayout.createSequentialGroup()
										.addComponent(_recipientsLabel).addGap(0, 0,
												Short.MAX_VALUE))
						.addGroup(
								_emailPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jScrollPane1,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		// The scroll pane's vertical sizes are DEFAULT_SIZE minimum, 84 preferred and
		// Short.MAX_VALUE maximum, so the recipients box may grow taller. The sequence is anchored
		// with TRAILING.
		_emailPanelLayout
				.setVerticalGroup(_emailPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								_emailPanelLayout
										.createSequentialGroup()
										.addComponent(_recipientsLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)));

		_broadcastCheck.setText("Broadcast any triggers to all Geckos");

		// The outer layout manages this panel itself, so the four sub-panels, title and broadcast
		// box are its direct children.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The horizontal layout has two branches. The first indents the title, the broadcast box
		// (a further 12 pixels) and the alert panel. The second holds a non-resizable parallel
		// group for the rules and waveform panels; because each has a Short.MAX_VALUE maximum
		// inside that fixed-size group, both stretch to the width of the wider one. The email
		// panel is added below it after a container gap.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(_titleLabel)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGap(12,
																				12,
																				12)
																		.addComponent(_broadcastCheck))
														.addComponent(_alertOptionPanel,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
						.addGroup(
								layout.createSequentialGroup()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																layout
																		.createParallelGroup(
																				GroupLayout.Alignment.LEADING,
																				false)
																		.addComponent(
																				_waveDurationPanel,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				_rulesPanel,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				_emailPanel,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)))
										.addGap(0, 0, Short.MAX_VALUE)));
		// The top-to-bottom order is title, broadcast box, a 13-pixel gap, rules, waveform, alert
		// options, an 18-pixel gap, and email. The final container gap prefers 91 pixels and can
		// absorb any extra height.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(_titleLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(_broadcastCheck)
										.addGap(13, 13, 13)
										.addComponent(_rulesPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(_waveDurationPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(_alertOptionPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(
												_emailPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(91, Short.MAX_VALUE)));
	}

	// Variables declaration - do not modify
	private javax.swing.JPanel _alertOptionPanel;

	/**
	 * Read and written only through getBroadcast and setBroadcast, which map it to
	 * Streams.HUB_PROPS.
	 */
	private javax.swing.JCheckBox _broadcastCheck;

	private javax.swing.JPanel _emailPanel;

	/**
	 * Holds the number of stations needed to declare an event. It starts at "3" and is saved
	 * through setEventNumTriggers.
	 */
	private NumField _eventNumField;

	/**
	 * Holds the window length in seconds, default "30", paired with _eventNumField in the rules
	 * panel.
	 */
	private NumField _eventSecsField;

	private javax.swing.JCheckBox _eventTrigCheck;

	private javax.swing.JCheckBox _peakTrigCheck;

	/**
	 * Holds the post-trigger seconds, default "30", kept in Streams.HUB_PROPS.
	 */
	private NumField _postSecsField;

	/**
	 * Holds the pre-trigger seconds, default "10", kept in Streams.HUB_PROPS.
	 */
	private NumField _preTrigSecsField;

	/**
	 * Wrapped by jScrollPane1. Its text goes unchanged into EqAlertProps.setEmailRecipients.
	 */
	private javax.swing.JTextArea _recipientsField;

	private javax.swing.JLabel _recipientsLabel;

	private javax.swing.JPanel _rulesPanel;

	private javax.swing.JLabel _sendAlertLabel;

	private javax.swing.JCheckBox _singleTrigCheck;

	private javax.swing.JLabel _titleLabel;

	/**
	 * Selected by default in initComponents and mapped to HUB_PROPS.setTrimTrigFile.
	 */
	private javax.swing.JCheckBox _trimFileCheck;

	private javax.swing.JPanel _waveDurationPanel;

	private javax.swing.JCheckBox _waveTrigCheck;

	/**
	 * The bold heading above the two rules fields. jLabel2 and jLabel3 below are the captions
	 * beside those fields.
	 */
	private javax.swing.JLabel jLabel1;

	private javax.swing.JLabel jLabel2;

	private javax.swing.JLabel jLabel3;

	/**
	 * The bold heading of the waveform panel. jLabel7 and jLabel6 caption the pre- and
	 * post-trigger fields.
	 */
	private javax.swing.JLabel jLabel5;

	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	/**
	 * The viewport holding _recipientsField, placed in the email panel in its place.
	 */
	private javax.swing.JScrollPane jScrollPane1;

	// End of variables declaration
	
}
