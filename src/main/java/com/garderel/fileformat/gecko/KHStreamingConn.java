/*
 * Drives a streaming connection as a state machine whose current state lives in the inherited
 * _state and is changed through setState. loop connects, fetches the socket streams and runs the
 * initial handshake. It pauses before streaming, then reads packets, appending file parts to a
 * buffer, answering IDENTIFY and acknowledging other messages. Each pass sleeps 100 ms and reports
 * any state change through displayText. Reaching DISCONNECT closes the connection and ends loop,
 * which runs on the calling thread.
 */
package com.garderel.fileformat.gecko;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class KHStreamingConn extends KelunjihubConn
{
    // state that starts live streaming
        public static final int INITSTREAMING = 40;
    
    @Override
    public void loop()
    {
        boolean alive = true;
        Socket s = null;
        OutputStream os = null;
        InputStream is = null;
        // State seen at the end of the previous pass; a transition is printed whenever it differs
        // from the current one.
        int prevstate = UNDEFINED;
        setState(OFFLINE);
        while (alive)
        {
            switch (_state)
            {
                case OFFLINE:
                    s = connect();
                    if (s != null)
                    {
                        try
                        {
                            os = s.getOutputStream();
                            is = s.getInputStream();
                        }
                        catch (Throwable t)
                        {
                            displayText("Error getting socket streams: "+t.getMessage());
                            s = disconnect(s);
                            is = null;
                            os = null;
                            // This break leaves the switch before the state is set, so the state
                            // stays OFFLINE and the next pass tries to connect again.
                            break;
                        }
                    }
                    // A failed connect goes to CONNECTFAILED, then DISCONNECT, so loop ends two
                    // passes later.
                    setState(s == null ? CONNECTFAILED : CONNECTED);
                    break;
                case CONNECTED:
                {
                    // A failed handshake disconnects instead of streaming.
                    boolean ok = initConnection(is,os);
                    setState(ok ? INITED : DISCONNECT);    
                    break;
                }
                case INITED:
    
                        try
                        {
                               // Pause of 400 ms, plus the usual 100 ms, between handshake and
                               // streaming.
                               Thread.sleep(400);
                        }
                        catch (Exception e)
                        {
                           // noop
                        }
                         setState(INITSTREAMING);                    
                        break;
                case SENDACK:
                case SENDREADACK:
                    // Nothing here changes the state after the ACK is sent.
                    sendSimplePacket(RasboraPacket.ACK,os);
                    break;
            case SENDIDENT:
                sendSimplePacket(RasboraPacket.IDENTIFY,os);
                // After answering IDENTIFY, go back to reading.
                setState(READPACKET); 
                break;
                    
              case INITSTREAMING:
                    initStreaming(os);
                    break; 

            case READPACKET:
                // read picks the next state from what arrives.
                read(is);
                break;
                case DISCONNECT:
                    s = disconnect(s);
                    is = null;
                    os = null;
                    setState(OFFLINE);
                    // Only this case clears alive, so DISCONNECT is the sole way out of loop.
                    alive = false;
                    break;
                case CONNECTFAILED:
                    setState(DISCONNECT);
                    break;
                default:
                    break;
            }
            try
            {
                // Fixed pacing for every pass; an interrupt is ignored and the loop carries on.
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                
            }

            if (_state != prevstate)
            {
                displayText(getStateText(prevstate)+"-->"+getStateText(_state));
            }
            prevstate = _state;
        }
        // Closes only the references still set after the loop; DISCONNECT clears is and os before
        // leaving.
        if (os != null)
        {
            try
            {
                os.close();
            }
            catch (IOException e) {}
        }
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e) {}
        }
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException e) {}
        }
    }

    @Override
    protected void read(InputStream is)
    {
        try
        {
            // A null packet counts as a server timeout and disconnects.
            RasboraPacket p = readPacket(is);
            if (p != null)
            {
                switch(p._messageId)
                {
                    case RasboraPacket.FILE_PART:
                    {
                        RPFilePart r = (RPFilePart)p;
                        // The buffer is created on the first file part, initial capacity 9200, and
                        // the byte count restarts with it.
                        if (_gottenFile == null)
                        {
                            _gottenFile = new ByteArrayOutputStream(9200);
                            _currentBytes = 0;
                        }
                        int n = r.appendToStream(_gottenFile);
                        _displayer.displayText("Adding "+n+"bytes");
                        // The expected total comes only from info parts that report a positive
                        // size.
                        if ((r._totalBytes > 0) && r._isInfo)
                        {
                                _totalBytes = r._totalBytes;
                        }
                        // The state is left unchanged, so the next pass reads the next part.
                        _currentBytes += n;

                        break;
                    }
                    case RasboraPacket.IDENTIFY:
                        setState(SENDIDENT);
                        break;                       
                    default:
                        // Any other message id is answered with an ACK.
                        setState(SENDACK);
                        break;
                }
            }
            else
            {
                displayAlert("Timeout reading server","");
                setState(DISCONNECT);
            }   
        }
        catch(IOException|InterruptedException e)
        {
            e.printStackTrace(System.out);
            displayAlert("Socket Err",e.getMessage());
            // Socket errors and interrupts both end the session.
            setState(DISCONNECT);
        }                    
    }
    
    /**
     * Requests "SRC=T10,/log.txt" from the set host and port, then runs loop on the main thread
     * until it disconnects.
     */
    public static void main(String[] args)
    {
       String station = "T10";
       String filename = "/log.txt";
        
        System.out.println("Site="+station+"  Filename="+filename);
        
        KHStreamingConn kh = new KHStreamingConn();
        
       String host = "203.0.113.10" ;
       kh.setHost(host);  
       kh.setPort(58772);
      
      kh.setId(3146019);
       String request = "SRC=" + station + "," + filename;
       kh.setRequestedFile(request);
       kh.loop();
    }

     private void initStreaming(OutputStream os)
     {
         throw new UnsupportedOperationException("Not supported yet.");
     }
}
