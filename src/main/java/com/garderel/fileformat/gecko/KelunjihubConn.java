package com.garderel.fileformat.gecko;

import com.garderel.util.StateObserver;
import com.garderel.util.TextDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Methods to connect and talk with Kelunjihub TCP/IP connection
 * 
 */
public class KelunjihubConn implements TextDisplayer{

	//states

	static public final int UNDEFINED = -1; 
	static final public int OFFLINE = 1;  // sending connect
	static final public int CONNECTED = 2; // connected to server
	static final public int INITED = 3;    // processing conversation with server

	//sending states
	static final public int SENDACK =4, SENDREADACK = 44, SENDIDENT = 5;
	static final public int ASKINGFILE = 40;    // sending command to get file
	static final public int READPACKET = 41;    // reading packets until failure
	static final public int SENDAPACKET = 42;   // sending a packet
	static final public int OFFERINGFILE = 50;  // sending file to server
	static final public int SENDINGFILE = 51;  // sending file to server
	static final public int SENDEMPTYFILE = 52; // sending an empty file

	// completed steps
	static final public int GOTTENSITESFILE = 60;     // got the sites file

	static final public int GOTTENSSFILE = 61;     // got a settings (ss) file

	static final public int GOTTENGECKOFILE = 62;     // got the requested gecko packet file
	static final public int GOTTENWAVEFILE = 63;       // got the requested wave file

	// errors/interruptions
	static final public int IDLE = 100;
	static final public int DISCONNECT = 101;
	static final public int CONNECTFAILED = 102;


	// state numbers, in the same order as their names in STATETXT
	static final public int[] STATES = {
		UNDEFINED,
		OFFLINE,
		CONNECTED,
		INITED,
		SENDACK,
		SENDREADACK,
		SENDIDENT,
		ASKINGFILE,
		READPACKET,
		SENDAPACKET,
		OFFERINGFILE,
		SENDINGFILE,
		SENDEMPTYFILE,
		IDLE,
		DISCONNECT,
		CONNECTFAILED,
		GOTTENSITESFILE,
		GOTTENSSFILE,
		GOTTENGECKOFILE,
		GOTTENWAVEFILE
	};

	static final public String[] STATETXT = {
		"UNDEFINED",
		"OFFLINE",
		"CONNECTED",
		"INITED",
		"SENDACK",
		"SENDREADACK",
		"SENDIDENT",
		"ASKINGFILE",
		"READPACKET",
		"SENDAPACKET",
		"OFFERINGFILE",
		"SENDINGFILE",
		"SENDEMPTYFILE",
		"IDLE",
		"DISCONNECT",
		"CONNECTFAILED",
		"GOTTENSITESFILE",
		"GOTTENSSFILE",
		"GOTTENGECKOFILE",
		"GOTTENWAVEFILE"
	};



	static public final int DEFAULTPORT = 58772;
	protected int _port = DEFAULTPORT; 
	protected String _host = "localhost";    
	protected TextDisplayer _displayer = null;
	protected StateObserver _stateObserver = null;
	protected int _seqNo = 0;
	protected int _id = 0x03000001;  // Kelunjihub id of this client
	protected int _serverId = 0x00;
	protected int _state = OFFLINE;



	//the purpose says what we want to do
	public enum Purpose {
		REQUESTFILE, SENDPACKETS};
		protected Purpose _purpose = Purpose.REQUESTFILE;

		protected String _requestedFile = "";  // name of file to request  
		protected LinkedList<RasboraPacket> _packetsToSend = new LinkedList<RasboraPacket>();
		protected String _site = null, _net = null, _pass = null;

		public enum RequestType {UNDEFINED,SITESFILE, SSFILE,WAVEFILE, GECKOFILE, STREAMING};
		protected RequestType _requestedFileType = RequestType.UNDEFINED;
		protected ByteArrayOutputStream _gottenFile = null;  // the file we have retrieved from the server
		protected int _totalBytes = 0;
		protected int _currentBytes = 0;
		protected String _siteInfo = "";
		protected LinkedList<String> _sites = new LinkedList<String>();
		protected HashMap<String, String> _ssFiles = new HashMap<String, String>();

		protected int _siteIndex = -1;
		protected long _lastSend = System.currentTimeMillis();


		public void setSNP(String s, String n, String p){
			_site = s; _net = n; _pass = p;
		}
		/**
		 * given the state, return the text of it
		 * @param state
		 * @return the text version of the state number - bad numerics => text = "ERROR UNKNOWN STATE"
		 */
		public  String getStateText(int state){
			for (int i=0; i< STATES.length; i++){
				if (STATES[i] == state) return STATETXT[i];
			}
			return "ERROR UNKNOWN STATE";
		}

		public void setHost(String host){_host = host;}
		public void setPort(int port){_port = port;}
		public void setId(int id){_id = id;}
		public int getTotalBytes(){
			return _totalBytes;
		}
		public int getCurrentBytes(){
			return _currentBytes;
		}



		/**
		 * try to connect to the destination
		 * @return the socket created or NULL if failure
		 */
		protected Socket connect(){
			Socket s = null;
			try {
				s = new Socket(_host, _port);
			} catch (Throwable t){
				displayText("Socket creation error: "+t.getMessage());
			}
			return s;
		}

		public void disconnect(){
			_state = DISCONNECT;
		}

		protected Socket disconnect(Socket s){
			if (s != null){
				try {
					s.close();
				} catch (Throwable t){
					displayAlert("Socket Err",t.getMessage());
				}
			}
			return null;
		}

		/**
		 * do the connection/ identification with the link
		 * @param is  the input stream from the socket
		 * @param os the output stream to the socket
		 * @return true if connection was made
		 */
		protected boolean initConnection(InputStream is, OutputStream os){
			boolean ok = false;
			int errspot = 0;
			try {
				Thread.sleep(200);
				_lastSend = System.currentTimeMillis();
				RasboraPacket p = readPacketBlock(is);
				errspot =1;
				if (p != null && p._messageId == RasboraPacket.IDENTIFY){
					//send ID Packet
					RPIdent_NL nl = new RPIdent_NL(_site, _net, _pass);
					errspot = 2;
					sendPacket(os, nl);
					// read back an ACK
					errspot = 3;
					RasboraPacket p2 = readPacketBlock(is);
					errspot = 4;
					if (p2 != null && p2._messageId == -3){ // an ACK
						errspot = 5;
						p._messageId = RasboraPacket.ACK;
						sendPacket(os, p);
						errspot = 6;
						ok = true;
					} 
				}
			} catch (Throwable t){
				if (errspot==3) 
					displayAlert("Connect Fail", "Network,Password ok?");
					else
					displayAlert("errspot="+errspot,t.getMessage());
				return ok;
			}
			if (!ok){
				displayAlert("Err 2 errspot="+errspot,"");
			}
			return ok;
		}


		/**
		 * read a packet from the link - if no packet found, keep
		 * trying for 10 seconds
		 * @param is
		 * @return the packet found.  If no packet found until timeout, return NULL.
		 * @throws IOException
		 * @throws InterruptedException 
		 */
		protected RasboraPacket readPacketBlock(InputStream is) throws IOException, InterruptedException{
			RasboraPacket pkt = null;
			long timeout = System.currentTimeMillis() + 10000; 

			while (pkt == null && System.currentTimeMillis() < timeout){
				pkt = readPacket(is);  
			}

			return pkt;
		}

		/**
		 * read a packet from the link, display it and update the seqNo
		 * @param is 
		 * @return the packet, or NULL if none available
		 * @throws IOException
		 * @throws InterruptedException 
		 */
		protected RasboraPacket readPacket(InputStream is) throws IOException, InterruptedException{
			RasboraPacket p = RasboraPacket.readPacket(is);
			if (p != null){
				_serverId = p._sourceId;
				_seqNo = p._seqNo;
				displayText(p.toString());
			}

			return p;
		}

		protected void sendAPacket(OutputStream os) throws IOException{
			if (_packetsToSend.size() >0){
				RasboraPacket pkt = _packetsToSend.pop();
				sendPacket(os,pkt);
			}
		}

		/**
		 * send a packet out with the current ids
		 * @param os
		 * @throws IOException
		 */
		protected void sendPacket(OutputStream os, RasboraPacket p) throws IOException{
			p._sourceId = _id;
			p._destId = _serverId;
			_lastSend = System.currentTimeMillis();
			System.out.println("Send packet: "+p);
			try {
				p.write(os);
			} catch (Throwable t){
				System.out.println("Error sending Packet: "+p+"\n "+t.getMessage());
				throw new IOException(t.getMessage(), t);
			}
		}





		/**
		 * the main loop for the network activity
		 * 
		 */
		public void loop(){
			boolean alive=true;
			Socket s = null;
			OutputStream os = null;
			InputStream is = null;
			setState(OFFLINE); 



			while (alive) {
				switch (_state) {

				case OFFLINE: // try to connect
					s = connect();
					if (s != null){
						try {
							os = s.getOutputStream();
							is = s.getInputStream();
						} catch (Throwable t){
							displayText("Error getting socket streams: "+t.getMessage());
							break;
						}
					}
					_lastSend = System.currentTimeMillis();
					setState((s == null)? CONNECTFAILED:CONNECTED);
					break;

				case CONNECTED: // do the connection steps
					boolean ok = initConnection(is, os);
					setState((ok)? INITED :DISCONNECT);
					_lastSend = System.currentTimeMillis();
					break;

				case INITED:
					try {
						Thread.sleep(400);
					} catch (Exception e) {
					}


					switch (_purpose){
					case SENDPACKETS:
						setState(SENDAPACKET);
						break;
					case REQUESTFILE:
						setState(ASKINGFILE);
						break;
					}
					break;

				case SENDACK:
				case SENDREADACK:
					sendSimplePacket(RasboraPacket.ACK, os);
					break;

				case SENDIDENT:
					sendSimplePacket(RasboraPacket.IDENTIFY, os);
					setState(READPACKET);
					break;



				case ASKINGFILE: // ask for a file
					askForFile(os);
					break;

				case READPACKET:  // read packets from the link
					read(is);
					break;

				case SENDAPACKET: // send a packet on the packet list
					if (_packetsToSend.size() > 0){
						try {
							sendAPacket(os);
							setState(SENDAPACKET);
						} catch (Exception e){
							setState(CONNECTFAILED);
						}
					} else {
						setState(DISCONNECT);
					}
					break;


				case GOTTENSITESFILE: // send an ACK after getting the file
					sendSimplePacket(RasboraPacket.ACK, os);
					_siteIndex = 0; // start at the first site
					break;

				case GOTTENSSFILE: // request the ss file of the next site
					if (_siteIndex >=0){
						requestNextSSFile(os);
					} else {
						setState(SENDIDENT);	
					}
					break;
				case GOTTENWAVEFILE:
					setState(DISCONNECT);
					break;

				case DISCONNECT:
					s = disconnect(s);
					is = null;
					os = null;
					setState(OFFLINE);
					alive = false;
					break;

				case CONNECTFAILED:
					setState(DISCONNECT);
					break;


				case IDLE: // do nothing - just sleep/keep alive
				default:
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// since we don't cancel or sleep in another thread
					// we shouldn't get this
				}
			}
			if (os != null) try {  //close streams and sockets if opened
				os.close();
			} catch (IOException e) {}
			if (is != null) try {  //close streams and sockets if opened
				is.close();
			} catch (IOException e) {}
			if (s != null) try {  //close streams and sockets if opened
				s.close();
			} catch (IOException e) {}
		}


		/**
		 * Create and send a simple packet out the socket, then set the state to read
		 * @param id -- the message id the same as in the packet
		 * @param os -- the socket output stream
		 */
		protected void sendSimplePacket(byte id, OutputStream os) {
			RPSimple p = new RPSimple(id);

			_seqNo++; if (_seqNo > 255) _seqNo = 0;
			p._seqNo = (byte) _seqNo;



			try {
				sendPacket(os, p);
				setState(READPACKET);
			} catch (Throwable t){
				displayAlert("err sending sendSimplePacket", t.toString());
				setState(DISCONNECT);
			}
		}

		/**
		 * set the display object to send msgs though
		 * @param d -- an object complient to implement the TextDisplay interface
		 */
		public void setDisplayer(TextDisplayer d){_displayer = d;}


		/** display a msg to the user about error or status
		 * 
		 */
		@Override
		public  void displayText(String text){
			System.out.println(text);
			if (_displayer != null) _displayer.displayText(text);
		}

		@Override
		public void displayAlert(String text1, String text2) {
			System.out.println("*** "+text1+" "+text2);
			if (_displayer != null) _displayer.displayAlert(text1, text2);
		}

		/**
		 * set the state observer that will be notified when the state changes
		 * This can be called from another thread
		 * @param observer - the Object that implements the StateObserver interface
		 */
		public void setStateObserver(StateObserver observer){
			_stateObserver = observer;
		}

		/**
		 * reset the state
		 * @param newState - the eumrated state value
		 */
		public void setState(int newState){
			if (_state != DISCONNECT || newState == OFFLINE) { // allow only "offline"out of disconnect
				_state = newState;
			}
			//notify the state observer
			if (_stateObserver != null)_stateObserver.setState(_state);	
		}


		/**
		 * This will build and send a request-file packet 
		 * on the outputstream
		 * @param os -- the output stream connected to the server
		 */
		protected void askForFile(OutputStream os){
			RPRequestFile r = new RPRequestFile();
			r.setFilename(_requestedFile);  // the name of the file we want
			try {
				sendPacket(os,  r);
				setState(READPACKET);
			} catch (Throwable t){
				System.out.println("Err ask "+t.getMessage());
				setState(DISCONNECT);
			}

		}

		protected void read(InputStream is){
			try {
				RasboraPacket p = readPacket(is);
				if (p != null){
					int n;
					// we found a packet, what kind?
					switch (p._messageId){
					case RasboraPacket.IDENTIFY: // send ident
						setState(SENDIDENT);
						return;
					case RasboraPacket.ACK:  //ACK - the server says it it ready for the next step
						switch (_purpose){
						case SENDPACKETS: 
							setState(SENDAPACKET);
							break;
						case REQUESTFILE:
							// we should not get an ack here
							setState(DISCONNECT);
							displayAlert("Why an ACK","ACK?");
							break;

						}
					break;
					case RasboraPacket.FILE_PART: //a file packet, add it to the gotten file
						RPFilePart r = (RPFilePart)p;
						if (_gottenFile == null) {
							_gottenFile = new ByteArrayOutputStream(9200);
							_currentBytes = 0;
						}
						n = r.appendToStream(_gottenFile);
						if (_displayer != null) _displayer.displayText("Adding "+n+"bytes");
						if (r._totalBytes > 0 && r._isInfo) _totalBytes = r._totalBytes;
						_currentBytes += n;
						if (n == 0){ // should be end of file packet
							_gottenFile.flush();
							if (_displayer != null) _displayer.displayText("Retrieved "+_requestedFile );
							switch (_requestedFileType){
							case SITESFILE: // site info file
								doSitesFile(); 
								break;
							case SSFILE:  // settings file of a site
								doSsFile();
								break;
							case GECKOFILE:  // get a packetized file
								doGeckoFile();
								break;
							case WAVEFILE:
								doWaveFile();
								break;
							default:
								displayAlert("What kind of file?"+_requestedFileType, _requestedFile);

							}
							// we got the complete file, release it unless the caller still needs it
							if(_gottenFile != null && _requestedFileType != RequestType.GECKOFILE){
								_gottenFile.close();
								_gottenFile = null;
							}

						} else { // wait for the next block
							setState(SENDREADACK);
						}
						return;
					default:
						break;
					}
					setState(SENDACK); // tell the server we are ready to continue

				} else {
					setState(READPACKET);
				}
			} catch(IOException|InterruptedException e){
				e.printStackTrace(System.out);
				displayAlert("Err read socket",e.getMessage());
				setState(DISCONNECT);
			}
		}

		/**
		 * process a gotten sites file and set up for retrieving the settings (ss)
		 * files for each site.  The names of the sites are the first
		 * field of each line of the file
		 */
		private void doSitesFile() {
			_siteInfo = _gottenFile.toString();
			if (_displayer != null) _displayer.displayText(_siteInfo);
			_sites.clear();
			String[] lines = _siteInfo.split("\\r?\\n");

			// get the sites as in list. Skip the first value -it is a header row
			for (int i=1; i<lines.length; i++){
				String[] pieces = lines[i].split(",");
				if (pieces.length > 0)
					_sites.add(pieces[0]);
			}
			setState(GOTTENSITESFILE);
		}

		
		public LinkedList<String> getSites(){
			return _sites;
		}
		/**
		 * get the gotten site info text
		 * @return the text of the sites list
		 */
		public String  getSiteInfo(){
			return _siteInfo;
		}
		
		private void doSsFile() {
			// save the settings file for displaying
			String txt = _gottenFile.toString();
			if (txt.length() > 0){
				if (_displayer != null) _displayer.displayText(txt.substring(0, Math.min(80, txt.length())));
				if (_siteIndex >= 0 && _siteIndex < _sites.size()){
					String site = _sites.get(_siteIndex);
					if (site != null) {
						if (_ssFiles.containsKey(site)) _ssFiles.remove(site);
						_ssFiles.put(site, txt);  // save the settings file for this site
					}
				}
			}
			_siteIndex++;
			if (_siteIndex >= _sites.size()){
				_siteIndex = -1; // this can be for another request
				setState(DISCONNECT); 
			} else {
				setState(GOTTENSSFILE);
			}
		}

		private void doWaveFile() {
			setState(GOTTENWAVEFILE);
		}


		/**
		 * set up the request for the ss file of the current site
		 * @param os
		 */
		private void requestNextSSFile(OutputStream os) {
			if (_siteIndex >= 0 && _siteIndex < _sites.size()){

				String site = _sites.get(_siteIndex);
				_requestedFile = site+".settings.ss";
				_purpose = Purpose.REQUESTFILE;
				_requestedFileType = RequestType.SSFILE;
				setState(ASKINGFILE);
			}
		}



		/**
		 * set the packets to send to the data collector
		 * @param packets
		 */
		public void setPacketsToSend(LinkedList<RasboraPacket> packets){
			_packetsToSend.clear();
			_packetsToSend.addAll(packets);
			_purpose = Purpose.SENDPACKETS;
			_requestedFile = "";
		}

		/**
		 * Set the file to get from the server.
		 * The string starts with the type of file: "SRC=" for a gecko file,
		 * "sites" for the sites file, "WAVE=" or "GECKO=" for a wave file
		 * @param s - the file request
		 */
		public void setRequestedFile(String s){
			_packetsToSend.clear();
			_gottenFile = null;
			_requestedFile = s;
			_purpose = Purpose.REQUESTFILE;
			if (s.startsWith("SRC=")) 
				_requestedFileType = RequestType.GECKOFILE;
				else if (s.startsWith("sites"))
				_requestedFileType = RequestType.SITESFILE;

			if (s.startsWith("WAVE=") || s.startsWith("GECKO=")) _requestedFileType = RequestType.WAVEFILE;

		}

		/**
		 * Get the ss file retrieved for a site
		 * @param site - the site name
		 * @return the text of the site's .ss file, or an empty string if none was retrieved
		 */
		public String getSiteSS(String site){
			String ss = "";
			if (_ssFiles.containsKey(site)) ss = _ssFiles.get(site);
			return ss;
		}

		/**
		 * finish after a gecko file has been retrieved
		 */
		private void doGeckoFile() {
			setState(DISCONNECT);
			disconnect();


		}

		public byte[] getGottenFileBytes(){
			return _gottenFile.toByteArray();
		}

		/**
		 * for testing a single station file retrieval
		 * @param args
		 */
		public static void main(String[] args){

			String station = "T10";
			String filename = "/log.txt";



			System.out.println("Site="+station+"  Filename="+filename);	

			
			KelunjihubConn kh = new KelunjihubConn();
			// set up the host - port
			String host = "203.0.113.10";
			kh.setHost(host);
			kh.setPort(DEFAULTPORT);
			kh.setId(0x00300123);


			//---------------------------------------------------------

			// build the requested file descriptor
			String request = "SRC="+station+","+filename;


			// let kelunjihub know what you want

			kh.setRequestedFile(request);

			kh.loop();

		}
}
