package com.garderel.eqwave.kelunjihub;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.eqwave.WaveFrame;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.gecko.KelunjihubConn;
import com.garderel.util.SeisCalendar;
import com.garderel.util.StateObserver;
import com.garderel.util.TextDisplayer;
import com.garderel.wave.SiteDataSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Kelunji Hub client of Waves: it asks the hub for the station statuses, shows them as rows of
 * minute boxes (StationStatusesPanel), and a click on a box fetches that minute of that station
 * and opens it in a new Waves window. Each request runs its own ServerConnection on a thread.
 * Host, network and password are kept in the props through UrlNetPass.
 */
public class KHDialog extends JDialog implements TextDisplayer, StateObserver, ActionListener
{
	static final int ID = 0x03000001;   // Kelunji Hub id of this client
	static final String SITE = "Waves"; // name this client gives in its ident

	private final WaveFrame _frame;
	private final EqWaveProps _props;
	private final JTextField _host = new JTextField(16);
	private final JTextField _port = new JTextField(6);
	private final JTextField _net = new JTextField(8);
	private final JPasswordField _pass = new JPasswordField(8);
	private final JButton _statusButton = new JButton("Get Statuses");
	private final JButton _closeButton = new JButton("Close");
	private final JLabel _msgLabel = new JLabel(" ");
	private final StationStatusesPanel _statuses = new StationStatusesPanel();
	private ServerConnection _statusConn = null;
	private ServerConnection _minuteConn = null;
	private final ThreadLocal<ServerConnection> _threadConn = new ThreadLocal<>();   // the connection that runs on this thread

	public KHDialog(WaveFrame frame, EqWaveProps props)
	{
		super(frame, "Kelunji Hub");
		_frame = frame;
		_props = props;
		UrlNetPass unp = new UrlNetPass("localhost", "", "");
		String stored = props.getWithoutQuotes("kelunjihub.server", "");
		if (!stored.isEmpty()) unp.fromPropString(stored);
		_host.setText(unp._url);
		_net.setText(unp._net);
		_pass.setText(unp._pass);
		_port.setText("" + props.getInt("kelunjihub.port", KelunjihubConn.DEFAULTPORT));

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Host"));
		top.add(_host);
		top.add(new JLabel("Port"));
		top.add(_port);
		top.add(new JLabel("Network"));
		top.add(_net);
		top.add(new JLabel("Password"));
		top.add(_pass);
		top.add(_statusButton);
		JScrollPane scroll = new JScrollPane(_statuses);
		scroll.setPreferredSize(new Dimension(560, 300));
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(_msgLabel, BorderLayout.CENTER);
		bottom.add(_closeButton, BorderLayout.EAST);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		_statusButton.addActionListener(this);
		_closeButton.addActionListener(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(frame);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == _statusButton)
		{
			storeProperties();
			_statusConn = connect("sites");
		}
		else
		{
			if (_statusConn != null) _statusConn.disconnect();
			if (_minuteConn != null) _minuteConn.disconnect();
			dispose();
		}
	}

	private void storeProperties()
	{
		UrlNetPass unp = new UrlNetPass(getUrl(), _net.getText().trim(), new String(_pass.getPassword()));
		_props.putWithQuotes("kelunjihub.server", unp.toPropsString());   // the password may end in blanks
		_props.put("kelunjihub.port", "" + getPort());
		try { _props.store(); }
		catch (IOException ex) { displayText("Could not store the settings: " + ex.getMessage()); }
	}

	private ServerConnection connect(String request)
	{
		ServerConnection conn = new ServerConnection(this);
		conn.setSNP(SITE, _net.getText().trim(), new String(_pass.getPassword()));
		conn.setRequestedFile(request);
		displayText("Asking " + getUrl() + ":" + getPort() + " for " + request);
		new Thread(() -> { _threadConn.set(conn); conn.run(); }, "Kelunji Hub " + request).start();
		return conn;
	}

	/**
	 * Fetches one minute of a station; the file opens in a new window when it arrives.
	 */
	public void requestMinute(String station, SeisCalendar minute)
	{
		_minuteConn = connect("WAVE=" + station + "," + minute.getDateTimeText("-", false, 0));
	}

	public String getUrl() { return _host.getText().trim(); }

	public int getPort()
	{
		try { return Integer.parseInt(_port.getText().trim()); }
		catch (NumberFormatException e) { return KelunjihubConn.DEFAULTPORT; }
	}

	public int getId() { return ID; }

	/**
	 * The time of the first minute box of the statuses.
	 */
	public SeisCalendar getDate() { return _statuses.getTime(); }

	/**
	 * Called on the connection's thread. A finished file is taken before the connection drops it.
	 */
	@Override
	public void setState(int state)
	{
		if (state == KelunjihubConn.GOTTENSITESFILE && _statusConn != null)
		{
			final String status = _statusConn.getSiteInfo();
			_statusConn.disconnect();
			SwingUtilities.invokeLater(() -> {
				_statuses.setStatus(status);
				_statuses.setKHDialog(this);
				_statuses.revalidate();
				_msgLabel.setText("Click a minute to fetch it");
			});
		}
		else if (state == KelunjihubConn.GOTTENWAVEFILE && _threadConn.get() != null)
		{
			openWaves(_threadConn.get().getGottenFileBytes());
		}
		else if (state == KelunjihubConn.CONNECTFAILED)
		{
			displayText("Could not connect to " + getUrl() + ":" + getPort());
		}
	}

	private void openWaves(byte[] bytes)
	{
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			WaveFormat wf = FileFormatDecider.getWaveFormat(is);
			if (wf == null)
			{
				displayAlert("No waves", bytes.length + " bytes came back, in no wave format");
				return;
			}
			final SiteDataSet sds = wf.getSiteDataSet(is);
			displayText("Got " + bytes.length + " bytes of " + sds.getName());
			SwingUtilities.invokeLater(() -> _frame.use(sds));
		}
		catch (IOException e)
		{
			displayAlert("Could not read the waves", e.getMessage());
		}
	}

	@Override
	public void displayText(String txt)
	{
		SwingUtilities.invokeLater(() -> _msgLabel.setText(txt));
	}

	@Override
	public void displayAlert(String txt, String title)
	{
		displayText(txt + " " + title);
	}
}
