/*
 * Drives an FTP session over one control socket. Each command goes out through sendServer,
 * readServerResponse collects its possibly multi-line reply into fServerResponse, and readReply
 * turns the code's hundreds digit into success or error. Transfers first get a data socket from
 * openDataConnection, which tries PASV and otherwise falls back to an active PORT listener,
 * remembering that choice in fDoActivePort. A 1xx preliminary reply sets replyPending, so the next
 * issueCommand first consumes the completion reply still owed on the control channel. Reply text
 * piles up until getResponseString reads and clears it, so a caller that parses a reply must read
 * it before sending another command.
 */
package com.garderel.net.ftp;

import com.garderel.util.LogFile;
import com.garderel.util.WaitCatcher;
import com.garderel.util.Waiter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implements WaitCatcher so putBinary can hand this client to a Waiter; any waitCatcher callback
 * closes both sockets through kill().
 */
public class
FtpClient implements WaitCatcher {
    /**
     * Set only while putBinary(String, InputStream, int) is copying, and reset to null in that
     * method's finally block.
     */
    OutputStream fOut = null;                   // Used by putBinary
    public static final boolean DEBUG = false;

    public static final int FTP_PORT = 21;

    /**
     * readReply maps 1xx, 2xx and 3xx to FTP_SUCCESS and 4xx, 5xx or anything else to FTP_ERROR;
     * issueCommand resends while it sees FTP_TRY_AGAIN.
     */
    static final int FTP_SUCCESS = 1, FTP_TRY_AGAIN = 2, FTP_ERROR = 3;

    public String welcomeMsg;
    public PrintWriter serverOutput;
    public InputStream serverInput;
    /**
     * Reply lines added by readServerResponse, each ending in a line feed; they accumulate across
     * commands until getResponseString drains them.
     */
    protected ArrayList<String> fServerResponse = new ArrayList<>(1);
    protected Socket fServerSocket = null;
    String user = null, password = null;
    String command;
    /**
     * Code of the latest reply: -1 if its prefix was not numeric and 0 on deadline or closed
     * input. mkdir inspects it after a failure.
     */
    int lastReplyCode;
    /**
     * Milliseconds, used as the control socket read timeout, the reply deadline, the active-mode
     * accept timeout, and doubled for passive data sockets.
     */
    private int fTimeout = 60000;
    /**
     * Once set, openDataConnection skips PASV and goes straight to PORT.
     */
    boolean fDoActivePort = false;
    private Socket dataSocket = null;

    /**
     * True after a 1xx reply, meaning a completion reply is still due before the next command's
     * reply.
     */
    private boolean replyPending = false;
    /**
     * Records the last TYPE the server accepted, so putBinary(String, InputStream, int) can skip a
     * redundant TYPE I.
     */
    private boolean binaryMode = false;

        public
FtpClient(String host ) throws IOException  {
        // Connects and reads the welcome reply under the 60000 ms default, since setTimeout needs
        // an open socket.
        openServer(host, FTP_PORT);
    }

        public
FtpClient(String host, int port) throws IOException  {
        openServer(host, port);
    }

        /**
         * Valid only after a connection exists, because it also updates the live control socket;
         * the value then applies to later reply deadlines and data sockets.
         */
        public void
setTimeout(int msecs) throws SocketException {
        fTimeout = msecs;
	fServerSocket.setSoTimeout(fTimeout);
    }

    /**
     * Joins all buffered reply lines and starts a fresh buffer, so each line is returned once.
     */
    public String
    getResponseString() {
	String s = new String();
	for (String resp : fServerResponse) {
	    s += resp;
	}
	fServerResponse = new ArrayList<String>(1);
	return(s);
    }
    
    public String
    getResponseStringNoReset() {
	String s = new String();
	for (String resp : fServerResponse) {
	    s += resp;
        }
	return(s);
	
    }

    /**
     * Sends TYPE A, then RETR on a data connection. If a FileNotFoundException arises it is
     * printed and null is returned instead of a reader.
     */
    public BufferedReader
    getAscii( String filename ) throws  IOException {
	ascii();
	Socket s;
	BufferedReader br = null;
        try {
            s = openDataConnection("RETR " + filename);
            br = new BufferedReader(new InputStreamReader(s.getInputStream()));
        } catch (FileNotFoundException fileException) {
            fileException.printStackTrace(System.out);
        }
        return(br);
    }

    public BufferedInputStream
    getBinary( FtpFile f) throws IOException, FileNotFoundException {
        cd(f.fPath );
        return getBinary(f.fName );
    }
    public BufferedInputStream
    getBinary( String filename ) throws  IOException, FileNotFoundException {
	Socket s;
        binary();
        s = openDataConnection("RETR " + filename);
        if (s == null) {
            throw new FileNotFoundException("Can't retrieve File");
        } else {
            return(new BufferedInputStream(s.getInputStream()));
        }
    }

    public void
    getBinary( FtpFile file, OutputStream os)  throws  IOException, FileNotFoundException {
        cd(file.fPath);
        getBinary(file.fName, os);
    }
    public void
    getBinary( String filename, OutputStream os)  throws  IOException, FileNotFoundException {
	BufferedInputStream bis = getBinary(filename);

	get(bis, filename, os);
    }
    
    /**
     * Copies until end of stream. A read or write error is logged and rethrown. The input is closed
     * either way, and os is left open for the caller.
     */
    public void
    get(InputStream is, String filename, OutputStream os ) throws  IOException {

	byte b[] = new byte[1000];
	int num ;
        try {

            // read returns -1 at end of stream, so num > 0 both gates the write and ends the loop.
            do {
                num = is.read(b);
                if (num > 0) {
                    os.write(b, 0, num);
                }
            } while (num > 0);
        } catch (IOException ioe){
            LogFile.add("FTP get: " + ioe.getMessage());
            throw ioe;
        } finally {
	    is.close();
        }
    }


	/**
	 * Sends PWD and takes the text between the first two double quotes in all buffered lines; for
	 * 257 "/pub/data" it returns /pub/data, and with fewer than two quotes it returns /.
	 */
	public String
	getCurrentDir() throws IOException {
            pwd();
            String reply = getResponseString();
            int first = reply.indexOf('\"'), last = reply.indexOf('\"', first + 1);
            if (first >= 0 && last >= 0) {
                reply = reply.substring(first + 1, last);
            } else {
                reply = "/"; // Root
            }
            return(reply);
	}

        public boolean
        serverIsOpen() { return fServerSocket != null; }


        /**
         * Reads lines until a reply is complete: either one line such as 200 OK, or a block opened
         * by a ddd- line and closed by a later line with the same code and no hyphen in column
         * four. The deadline is checked only between lines, so a blocking read is bounded by the
         * socket timeout. Returns 0 on deadline or null input, otherwise the last parsed code; an
         * IOException is printed and that code returned.
         */
        public int
        readServerResponse() throws IOException {
	int c;
	StringBuilder replyBuf = new StringBuilder(32);
	int continuingCode = -1;
	int code = -1;
	String response;
        long timeout = System.currentTimeMillis() + fTimeout; // Timeout
        try  {
            while (true) {
                if (timeout < System.currentTimeMillis()) {
                    LogFile.add("FTP readServerResponse: Timeout waiting for response");
                    return(0);
                }
                while ((serverInput != null) && ((c = serverInput.read()) != -1)){
                    // A CR followed by LF is dropped so lines end in a bare LF; after a lone CR,
                    // the CR is kept and the following byte is appended in place of it.
                    if (c =='\r') {
                        if ((serverInput != null) && ((c = serverInput.read()) != '\n')) {
                            replyBuf.append('\r');
                        }
                    }
                    replyBuf.append((char) c);
                    if (c == '\n') {
                        break;
                    }
                }
                if (serverInput == null) return(0);
                response = replyBuf.toString();
                replyBuf.setLength(0);
                if (response == null || response.length() == 0) continue;

                try {
                    // Takes up to three leading characters, trimmed; a non-numeric prefix yields
                    // -1 instead of an exception.
                    String responseNumStr = response.substring(0, Math.min(response.length(), 3)).trim();// Code is first 3 char
                    try {
                        code = Integer.parseInt(responseNumStr);
                    }
                    catch (NumberFormatException e){
                        System.out.println("Number format exception response code: [" + responseNumStr + "]");
                        System.out.println(e.getMessage());
                        code = -1;
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    System.out.println("OutOfBounds exception:" + e.getMessage() + "   [" + response +"]");
                    continue;
                }
                fServerResponse.add(response);
                // For example 220-Welcome sets continuingCode to 220; lines with other codes are
                // only collected, and 220 Ready then ends the reply.
                if (continuingCode != -1) {
                    // do we have the last line?
                    if (code == continuingCode) {
                        if (response.length() < 4 || response.charAt(3) != '-') {
                            break;
                        }
                    }
                } else if (response.length() >= 4 && response.charAt(3) == '-') {
                    continuingCode = code;
                } else {
                    break;
                }
            }
        } catch (IOException e){
            e.printStackTrace(System.out);
        }
	lastReplyCode = code;
        return (lastReplyCode);
    }

        /**
         * Appends CRLF and flushes at once; does nothing when no connection is open.
         */
        public void
        sendServer(String cmd) {
	if (serverOutput != null) {
	    String cmmd  = cmd + "\r\n";
	    serverOutput.print(cmmd);
	    serverOutput.flush();
	}
    }

 	/**
 	 * Sends QUIT, then closes writer, input and socket and nulls all three, so serverIsOpen
 	 * reports false and openServer can reconnect.
 	 */
 	public void
        closeServer() throws IOException {
	if (serverIsOpen()) {
	    issueCommand("QUIT");
	    if (!serverIsOpen())
		return;
	    
	    if (serverOutput != null) {
		serverOutput.flush();
		serverOutput.close();
	    }

	    if (serverInput != null) {
		serverInput.close();
	    }
	    if (fServerSocket != null) fServerSocket.close();
	    fServerSocket = null;
	    serverInput = null;
	    serverOutput = null;
	}
    }

 	/**
 	 * Always uses port 21 and closes any existing connection first. A welcome reply mapping to
 	 * FTP_ERROR raises FtpConnectException.
 	 */
 	public void
        openServer(String host) throws IOException, UnknownHostException {
	if (fServerSocket != null)
	    closeServer();

	fServerSocket = new Socket(host, FTP_PORT);
	fServerSocket.setSoTimeout(fTimeout);
	if (fServerSocket != null) {
	    serverOutput = new PrintWriter(new BufferedOutputStream(fServerSocket.getOutputStream()), true);
	    serverInput =new BufferedInputStream(fServerSocket.getInputStream());
	} else{
	    serverOutput = null;
	    serverInput = null;
        }

	if (readReply() == FTP_ERROR)
	    throw new FtpConnectException("Welcome message");
    }

 	/**
 	 * Same as openServer(String) with an explicit port; being final, the constructors' call cannot
 	 * be overridden.
 	 */
 	public final void
        openServer(String host, int port)
            throws IOException, UnknownHostException {
	if (fServerSocket != null)
	    closeServer();

	fServerSocket = new Socket(host, port);
	fServerSocket.setSoTimeout(fTimeout);
	if (fServerSocket != null) {
	    serverOutput = new PrintWriter(new BufferedOutputStream(fServerSocket.getOutputStream()), true);
	    serverInput =new BufferedInputStream(fServerSocket.getInputStream());
	} else{
	    serverOutput = null;
	    serverInput = null;
	}

	if (readReply() == FTP_ERROR)
	    throw new FtpConnectException("Welcome message");
    }

    /**
     * Stores the user before sending USER, so readReply returns an error for a 530 instead of
     * throwing. PASS is skipped for a null password, and a 550 answering PASS makes readReply
     * throw FtpLoginException itself.
     */
    public void
    login(String user, String password) throws IOException {
	if (!serverIsOpen())
	    throw new FtpLoginException("Error: not connected to host.\n");

	this.user = user;
	this.password = password;
	if (issueCommand("USER " + user) == FTP_ERROR) {
	    throw new FtpLoginException("Error: User [" + user + "] not found.\n");
	}
	// Sometimes no password is needed ...
	if (password != null)
	    if (issueCommand("PASS " + password) == FTP_ERROR) {
		throw new FtpLoginException("Error: Wrong Password.\n");
	    }
    }

    /**
     * Sends only USER, for servers that accept a login without PASS.
     */
    public void
    login(String user) throws IOException {
	if (!serverIsOpen())
	    throw new FtpLoginException("not connected to host");
	this.user = user;
	if (issueCommand("USER " + user) == FTP_ERROR) {
	    throw new FtpLoginException("Error: Invalid Username.\n");
	}
    }

    /**
     * Issues STOR without changing the transfer type; closing the 4096-char writer closes the data
     * socket, which ends the upload.
     */
    public BufferedWriter
    putAscii(String filename) throws IOException {
	Socket s = openDataConnection("STOR " + filename);
	return(new BufferedWriter(new OutputStreamWriter( s.getOutputStream()),4096));
    }

    /**
     * Sends STOR without TYPE I; closing the returned stream closes the data socket and ends the
     * upload.
     */
    public BufferedOutputStream
    putBinary(String filename) throws IOException {
	Socket s = openDataConnection("STOR " + filename);
	OutputStream os = s.getOutputStream();
	os.flush();
	BufferedOutputStream bos = new BufferedOutputStream(os);
	bos.flush();
	return(bos);
    }
    // putBinary writes the inputStream to the server. timeOut (ms) is used as
    // the socket timeout and as the time after which the transfer is killed.
    public void
    putBinary(String filename, InputStream is, int timeOut) throws java.io.IOException {
	if (!binaryMode) binary();
	// Changes fTimeout for the rest of the session, not only this upload.
	setTimeout(timeOut);
	fOut = putBinary(filename);
	File localFind = new File(filename);
        // The waiter receives this client as its WaitCatcher; a callback closes both sockets,
        // which makes a blocked write fail.
        Waiter waiter = new Waiter(timeOut, this);
        int n, total = 0, bufSize = 1024;
        byte buf[] = new byte[bufSize];
        try {
            do {
                n = is.read(buf);
                if ( n > 0 ) {
                    fOut.write(buf,0,n);
                    total += n;
                }
            }  while (n > 0);
            fOut.flush();
        } finally {
            // The nested finally interrupts the waiter and clears fOut even when close throws.
            try {
                fOut.close();
            } finally {
                waiter.interrupt();
                fOut = null;
            }
        }
    }
 	public BufferedWriter
        appendAscii(String filename) throws IOException {
	Socket s = openDataConnection("APPE " + filename);
	return(new BufferedWriter(new OutputStreamWriter( s.getOutputStream()),4096));
    }
    
 	public BufferedOutputStream
        appendBinary(String filename) throws IOException {
	Socket s = openDataConnection("APPE " + filename);

	return(new BufferedOutputStream( s.getOutputStream()));
    }

    //list without information about files
    public BufferedReader
    nlist() throws IOException {
	Socket s;
	s = openDataConnection("NLST");
	return(new BufferedReader(new InputStreamReader(s.getInputStream())));
    }

    /**
     * Raw LIST output; the list helpers below hand it to FtpListDecoder to decode.
     */
    public BufferedReader
    list() throws IOException {
	Socket s;
	s = openDataConnection("LIST");
	return(new BufferedReader(new InputStreamReader(s.getInputStream())));
    }

   public String[]
   listFilenames() throws  IOException {
       String names[] = null;
       try (BufferedReader br = list()) {
           names = FtpListDecoder.getFilenames(br);
       }  catch (IOException e) {
          throw e;
       } catch (Exception e) {
           names = new String[0];
           LogFile.add("Error in FtpClient.listFilenames() " + e.getMessage());
       }
       return (names);
   }
   public String[]
   listFilenames(FileFilter filter) throws  IOException {
       String names[] = listFilenames();
       String filteredNames[] = null;
       if (names != null) {
           int counter = 0;
           for (String name : names)
            if (filter.accept(new File(name))){
              names[counter] = name;
              counter++;
            }
           if (counter > 0) {
            filteredNames = new String[counter];
            System.arraycopy(names, 0, filteredNames, 0, counter);
           } else {
               filteredNames = new String[0];
           }
       } else {
           filteredNames = new String[0];
       }
       return (filteredNames);
   }
    public String[]
    listDirectories( ) throws  IOException {
	BufferedReader br = list(); // get the list of all info
	String names[] = FtpListDecoder.getDirectories(br);
        br.close();
        return(names);
    }

    public FtpFile[]
    listFiles( ) throws  IOException {

	// PWD goes out before LIST, so no LIST reply is pending while the listing is still unread.
	String dirname = getCurrentDir();
	// The current directory is passed to FtpListDecoder along with the listing.
	BufferedReader br = list();
	FtpFile files[] = FtpListDecoder.getFiles(br, dirname);
        br.close();
        return(files);
    }
    //return only the directories
    public FtpFile[]
    listDirs( ) throws  IOException {

	// Like listFiles(), with the same PWD-before-LIST order.
	String dirname = getCurrentDir();
	BufferedReader br = list();
	FtpFile files[] = FtpListDecoder.getDirs(br, dirname);
        br.close();
        return(files);
    }

   // get list of files and directories
   public FtpFile[]
   listAll( ) throws  IOException {

       // Like listFiles(), with the same PWD-before-LIST order.
       String dirname = getCurrentDir();
       BufferedReader br = list();
       FtpFile files[] = FtpListDecoder.getAllFiles(br, dirname);
       br.close();
       return(files);
   }
   @SuppressWarnings("UnusedAssignment")
   public FtpFile[]
   listRecursive(String dir) throws  IOException {
       if (dir != null) cd(dir);
       FtpFile[] files = listAll();
       if (files != null) {
        for (FtpFile file : files) {
            if (!file.fIsFile) {
                FtpFile subfiles [] = listRecursive(file.getFullPath());
                if (subfiles != null) {
                    FtpFile bigFiles[] =
                            new FtpFile[subfiles.length + files.length];
                    System.arraycopy(files, 0, bigFiles, 0, files.length);
                    System.arraycopy(subfiles, 0, bigFiles, files.length, subfiles.length);
                    files = bigFiles;
                }
            }
        }
       }
       return(files);
   }


    /**
     * Same compaction as listFilenames(FileFilter), but returns null instead of an empty array
     * when nothing matches or the listing is null.
     */
    public FtpFile[]
    listFiles( FileFilter filter) throws  IOException {
	// First get all of the files
	FtpFile files[] = listFiles();
	// Now trim down files by filter
        FtpFile filteredFiles[] = null;
        if (files != null) {
            int counter = 0;
            for (FtpFile file : files)
                if (filter.accept(new File(file.fName))){
                    files[counter] = file;
                    counter++;
                }
            if (counter > 0) {
                filteredFiles = new FtpFile[counter];
                System.arraycopy(files, 0, filteredFiles, 0, counter);
            }
        }
        return(filteredFiles);
    }

    public void
    cd(String remoteDirectory) throws  IOException {
	// Like each issueCommandCheck caller, throws FtpProtocolException unless the server accepts.
	issueCommandCheck("CWD " + remoteDirectory);
    }
    public void
    rename(String oldFile, String newFile) throws  IOException {
	issueCommandCheck("RNFR " + oldFile);
	issueCommandCheck("RNTO " + newFile);
    }
    public void
    site(String params) throws IOException {
	issueCommandCheck("SITE " + params);
    }
    public void
    binary() throws IOException {
	// binaryMode changes only after the server accepts the TYPE.
	issueCommandCheck("TYPE I");
	binaryMode = true;
    }
    public void
    ascii() throws IOException {
	issueCommandCheck("TYPE A");
	binaryMode = false;
    }
    public void
    abort() throws IOException {
	issueCommandCheck("ABOR");
    }

    public void
    cdup() throws IOException {
	issueCommandCheck("CDUP");
    }

    /**
     * A failure whose last code is 257 or 550 is swallowed; any other failure is rethrown.
     */
    public void
    mkdir(String pathname) throws IOException {

	try {
	    issueCommandCheck("MKD " + pathname);
	} catch (IOException e){
	    if ((lastReplyCode != 257) && (lastReplyCode != 550))
		throw e;
	}
    }

    public void
    rmdir( String pathname ) throws IOException {
	issueCommandCheck("RMD " + pathname);
    }

    public void
    delete( String pathname ) throws IOException {
	issueCommandCheck("DELE " + pathname);
    }

    /**
     * Its reply stays buffered so getCurrentDir can parse it.
     */
    public void
    pwd() throws IOException {
	issueCommandCheck("PWD");
    }
    public void
    syst() throws IOException {
	issueCommandCheck("SYST");
    }

    /**
     * Before sending, drains a completion reply owed from an earlier 1xx response so it is not
     * taken for this command's reply. Then sends cmd and reads the reply, resending while it is
     * FTP_TRY_AGAIN. Stores cmd in command, which readReply checks for a 550.
     */
    protected int
    issueCommand(String cmd) throws IOException {
	command = cmd;
	int reply = FTP_SUCCESS;
	
	if (replyPending) {
	    if (readReply() == FTP_ERROR)
		LogFile.add("FTP issueCommand: Error reading pending reply");
	}
	replyPending = false;
	
	do {
	    sendServer(cmd);
	    reply = readReply();
	} while (reply == FTP_TRY_AGAIN);
	return(reply);
    }
    
    /**
     * Turns any outcome except FTP_SUCCESS into FtpProtocolException carrying the command text.
     */
    protected void
    issueCommandCheck(String cmd) throws IOException {
	if (issueCommand(cmd) != FTP_SUCCESS) {
	    throw new FtpProtocolException(cmd);
	}
    }

    /**
     * Sorts by hundreds digit: 1xx succeeds and marks a reply pending, 2xx and 3xx succeed,
     * everything else fails. A 530 throws FtpLoginException when no user is set, and a 550 throws
     * it only when answering PASS. A deadline gives code 0, which falls to the default failure.
     */
    protected int
    readReply() throws IOException {
	lastReplyCode = readServerResponse();
	switch (lastReplyCode / 100) {
	    case 5:
		if (lastReplyCode == 530){ // Not logged in
		    if (user == null) // if not trying to log in
			throw new FtpLoginException("Not logged in");
		    else
			return(FTP_ERROR);
		} else if (lastReplyCode == 550) { // failed command
		    if (!command.startsWith("PASS")) {
			System.out.println("File NOT FOUND:" + command);
			
			return(FTP_ERROR);
		    } else
			throw new FtpLoginException("Error: Wrong Password!");
		}
		return(FTP_ERROR);

	    case 1:
		replyPending = true;
		return(FTP_SUCCESS);
	    case 3:
	    case 2:
		return(FTP_SUCCESS);
	    default:
		return(FTP_ERROR);
	}
    }
    
    /* Tries passive mode first; on any failure falls back to an active PORT connection. */
    protected Socket
    openDataConnection(String cmd) throws  IOException {
	int port = 0;
        try {
	    // Throwing here goes straight to the active-mode fallback in the catch block.
	    if (fDoActivePort) {
		IOException e = new FtpProtocolException("active");
		throw e;
            }
	    
	    if (issueCommand("PASV") == FTP_ERROR) {
		IOException e = new FtpProtocolException("PASV");
		throw e;
            }
	    // A reply such as 227 Entering Passive Mode (192,168,1,5,195,80) is parsed from the
	    // unreset buffer; the text between the last parentheses is split on commas.
	    String reply = getResponseStringNoReset();
	    //now stuff that reply back into an inetAddress:port pair
	    
	    if (reply.length() > 2)
		reply = reply.substring(reply.lastIndexOf("(")+1, reply.lastIndexOf(")"));
	    
	    StringTokenizer st = new StringTokenizer(reply, ",");
	    String nums[] = new String[6];
	    int i=0;
	    
	    while (st.hasMoreElements()) {
		try{
		    nums[i] = st.nextToken();
		    i++;
		} catch (Exception ex) {
		    ex.printStackTrace(System.out);
                }
	    }
	    String ipaddress = nums[0] + "." + nums[1] + "." + nums[2] + "." + nums[3];
	    // port is sent as two bytes: high, low
            try {
                // The port arrives as high and low bytes: for the example, 195 << 8 plus 80 gives
                // 50000.
                int firstbits = (Integer.parseInt(nums[4]))<<8;
                int lastbits = Integer.parseInt(nums[5]);
                port =  firstbits + lastbits;
            } catch (Exception e) {}

	    // A missing or non-numeric port field leaves port at 0, which abandons passive mode.
	    if (ipaddress == null || port == 0) {
		IOException e = new FtpProtocolException("PASV");
		throw e;
	    }
	    dataSocket = new Socket(ipaddress, port);
	    dataSocket.setSoTimeout(fTimeout*2); // twice the control timeout
	    
	    // The transfer command goes out only after the data socket connects; a refusal closes that
	    // socket and, like any exception above, falls into active mode.
	    if (issueCommand(cmd) == FTP_ERROR) {
		IOException e = new FtpProtocolException(cmd);
		dataSocket.close();
		throw e;
            }
	} catch (Exception fpe) {
	    
	    // Active fallback: advertises this host's address and an ephemeral listener with backlog 1
	    // in PORT, so port 50000 is sent as ...,195,80, then sends cmd and waits for the server to
	    // connect.
	    InetAddress myAddress = InetAddress.getLocalHost();
	    byte addr[] = myAddress.getAddress();
	    String portCmd = "PORT ";
	    ServerSocket portSocket = new ServerSocket(0,1);
	    try {
	    portSocket.setSoTimeout(fTimeout);
	    for (int i=0; i< addr.length; i++)
		portCmd += (addr[i] & 0xFF) + ",";
	    portCmd += ((portSocket.getLocalPort()>>>8)&0xff)+ "," + (portSocket.getLocalPort()&0xff);
	    if (issueCommand(portCmd) == FTP_ERROR) {
		IOException e =  new FtpProtocolException("PORT");
		portSocket.close();
		throw e;
            }
	    if (issueCommand(cmd) == FTP_ERROR) {
		IOException e = new FtpProtocolException(cmd);
		portSocket.close();
		throw e;
            }
	    
	    // accept waits at most fTimeout; the finally then closes the listener, since only the one
	    // accepted socket is used.
	    dataSocket = portSocket.accept();
	    } finally {
		portSocket.close();
	    }
	    fDoActivePort = true;
	}
	return(dataSocket);
    }
    

    /**
     * Demonstration: connects, logs in, prints NLST output and a recursive listing of /test, then
     * quits, printing buffered replies between steps.
     */
    public static void
    main(String args[]) throws IOException{
      
        System.out.println("Demo of FtpClient class.\n");
	FtpClient f = new FtpClient("ftp.example");
	System.out.print(f.getResponseString());
	f.login("demo_user", "YOUR_PASSWORD");
	System.out.print(f.getResponseString());
        System.out.println(f.command);
	System.out.print(f.getResponseString());
        System.out.println("\nDemo of nlist() function");
	f.ascii();
	System.out.println(f.command);
	System.out.print(f.getResponseString());
	BufferedReader t = f.nlist();
	System.out.println(f.command);
	System.out.print(f.getResponseString());

        while (true) {
            String stringBuffer = t.readLine();
            if (stringBuffer == null) break;
            System.out.println(stringBuffer);
        }
        t.close();
	System.out.print(f.getResponseString());
        FtpFile files[] = f.listRecursive("/test");
        if (files != null)
            for (int i = 0; i < files.length; i++)
                System.out.println("**" + files[i]);
	f.closeServer();
	System.out.println(f.command);
	System.out.print(f.getResponseString());
    }

    /**
     * Closes the data and control sockets without QUIT, which unblocks threads waiting on them.
     * The fields are not nulled, so serverIsOpen still reports true afterward.
     */
    public void
    kill() {
        try {
            if (dataSocket != null) {
                dataSocket.close();
            }
            LogFile.add("Socket Killed");
        }  catch (IOException ioe1) {
            LogFile.add("Cant close dataSocket:" + ioe1);
        }
        try {
            if (fServerSocket != null) {
                fServerSocket.close(); // Kill the server connection
            }
        } catch (IOException ioe2) {
            LogFile.add("Cant close ServerSocket:"+ioe2);
        }
    }
    @Override
    public void
    waitCatcher(int millisecs) {
        // Ignores the elapsed time and aborts both connections.
        kill();
        return;
    }

}
