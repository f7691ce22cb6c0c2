/*
 * Talks to one IP and port over plain TCP on background threads. startClient connects, sets the
 * shared writer and reader, then reads chunks of up to 1024 chars every half second and posts each
 * one to mHandler. The loop stops when stopClient clears mRun, the server closes the stream or an
 * exception occurs. The disconnect message is posted after any of these. sendMessage writes
 * through the shared mBufferOut on its own thread, so a send before the writer exists or after
 * stopClient reports TCP_SEND_FAILED.
 */
package net.jaldanix.CloudDevice2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Plain TCP client that reports to mHandler: TCP_CONNECTED when connected, TCP_RECEIVED for each
 * received chunk, TCP_DISCONNECTED when the receive thread ends, and TCP_SEND_FAILED when a send
 * cannot be written. For TCP_CONNECTED and TCP_DISCONNECTED, obj is the IP.
 */
public class Class_TcpClient {
    private final static String TAG = "TcpClient";
	
	private String strIP = "192.168.1.8";
	private int nPort = 1234;

    /**
     * Stop flag for the receive loop. It is checked once per pass, so stopping takes effect only
     * after the current read returns.
     */
    private boolean mRun = false;

    private PrintWriter mBufferOut;
	private BufferedReader mBufferIn;
    private String mServerMessage;
    private Handler mHandler = null;
    
    public Class_TcpClient(String ip, int port, Handler handler) {
        this.strIP = ip;
        this.nPort = port;
        this.mHandler = handler;
    }

   	/**
   	 * Each call starts its own thread, so two quick calls may be written in either order.
   	 */
   	public void sendMessage(final String message) {
    	Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
	        		Log.i(TAG, "sendMessage(), message=[" + message + "]");
	        		
	        		if (mBufferOut == null) {
	        			Log.e(TAG, "  -- mBufferOut = null");
	        		}
	        		else {
	        			Log.i(TAG, "mBufferOut.checkError()=" + mBufferOut.checkError());
	        		}
	        		
	        		// checkError() flushes and reports any earlier write failure, because
	        		// PrintWriter never throws IOException.
	        		// A local copy, as stopClient may clear mBufferOut meanwhile; a closed writer
	        		// reports an error here.
	        		PrintWriter out = mBufferOut;
	        		if (out != null && !out.checkError()) {
	        			// No line ending is added; the text goes out exactly as given.
	        			out.print(message);
	        			out.flush();
	        			Log.i(TAG, "  -- sent.");
	        		}
	        		else {
	        			Log.e(TAG, "  -- send error?");
	        			mHandler.sendEmptyMessage(Common.TCP_SEND_FAILED);
	        		}
				}
				 catch (Exception e) {
					Log.e(TAG, "sendMessage() error = " + e.toString());					
				}
			}
    	});
    	thread.start();
    }
   
    public void stopClient() {
    	Log.i(TAG, "stopClient()");    	
        mRun = false;
     
        if (mBufferOut != null) {
        	mBufferOut.flush();
            // Closing the writer also closes the socket's output stream and with it the socket, so
            // a read blocked on it ends with an exception and the thread posts TCP_DISCONNECTED.
            mBufferOut.close();
        }

		mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }
    
    public void startClient() {
    	Log.i(TAG, "startClient()... start");

        mRun = true;     
        
        Thread thread = new Thread(new Runnable() {
			public void run() {
		        try {
		        	InetAddress serverAddr = InetAddress.getByName(strIP);

		        	Log.i(TAG, "Connecting to " + strIP + ":" + nPort + "...");
		        	
		        	Socket socket = new Socket(serverAddr, nPort);

		        	Message msg = new Message();
		        	// TCP_CONNECTED is posted before mBufferOut is assigned, so a send made right
		        	// on receipt can find it null and report TCP_SEND_FAILED.
		        	msg.what = Common.TCP_CONNECTED;
	        		msg.obj = strIP;
		        	mHandler.sendMessage(msg);                 
		 
		        	         
		            mBufferOut = new PrintWriter(socket.getOutputStream());
		            mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

					try {
						int charsRead = 0;
						// A server message longer than 1024 chars arrives as several TCP_RECEIVED
						// messages. Chunks follow the stream, not message boundaries.
						char[] buffer = new char[1024]; // choose your buffer size if you need other than 1024

						while (mRun) {
							charsRead = mBufferIn.read(buffer);
							// End of stream: the server closed the connection
							if (charsRead < 0) {
								break;
							}
							if (charsRead > 0) {
								Log.i(TAG, "charsRead=" + charsRead);

								// Only the chars read this pass are kept; with charsRead 5, the
								// string is buffer[0..4], and leftovers from earlier reads are
								// dropped.
								mServerMessage = new String(buffer).substring(0, charsRead);

				                if (mServerMessage != null) {
									Message msgMesage = new Message();
									msgMesage.what = Common.TCP_RECEIVED;
									msgMesage.obj = mServerMessage;
									mHandler.sendMessage(msgMesage);
								}

								mServerMessage = null;
							}
							try {
								// Pause between reads; an interrupt just ends the pause early.
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "startClient(), error-1=" + e.getMessage());
					}

		            try {
		                socket.close();
		            } catch( IOException ioEx){
		                Log.e(TAG, "socket.close(), error-2=" + ioEx.getMessage());
		            }
		        } catch(Exception e) {
		            Log.e(TAG, "startClient(), error-2=" + e.getMessage());
		        }
		        
	        	// Also reached when the connect itself fails, so the handler can get
	        	// TCP_DISCONNECTED without ever having received TCP_CONNECTED.
	        	Message msgClose = new Message();
	        	msgClose.what = Common.TCP_DISCONNECTED;
        		msgClose.obj = strIP;
	        	mHandler.sendMessage(msgClose);	        
		        
	    		Log.i(TAG, "startClient()... end");
			}
			
    	});
    	thread.start();    	
    }

}
