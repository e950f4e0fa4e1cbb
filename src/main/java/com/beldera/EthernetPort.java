package com.beldera;

import android.util.Log;

import comon.error.Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Vector;

public final class EthernetPort extends CommPort {
	
	Socket socket = null;
	volatile Exception connectError = null;
	private Thread connectThread;
	
	InetAddress address;
    InputStream inputStream;
    OutputStream outputStream;
    
    volatile boolean connected = false;
    volatile Boolean closed = false;
    volatile Boolean pending = false;
    
	byte[] pendingData;
	byte[] m_receiveData;
	volatile int activeWrites = 0;
    Vector buffer = new Vector(4096, 1024);
    
    EthernetPort(final DeviceParameters p) {
		super(p);
	}
	
	@Override
	final Common.ERROR_CODE openPort() {
    	Log.d("EthernetPort","------- openPort method -------");
		Common.ERROR_CODE status = Common.ERROR_CODE.SUCCESS;
		
		// Open connection in a background thread
		connectError = null;
		// openPort blocks, polling every 50 ms, until connected becomes true or connectError is
		// set, with no time limit of its own.
		connectThread = new Thread(new ConnectTask(this));
		connectThread.start();
		
		// Wait for connection or failure to connect
		do {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
        } while (!connected && connectError == null);
		// Maps the connect failure to a status: unknown host gives INVALID_IP_ADDRESS, socket
		// timeout gives TIMEOUT, anything else FAILED.
		if (connectError != null) {
			if (connectError instanceof UnknownHostException) {
				status = Common.ERROR_CODE.INVALID_IP_ADDRESS;
				
			} else if (connectError instanceof SocketTimeoutException) {
				status = Common.ERROR_CODE.TIMEOUT;
				
			} else {
				status = Common.ERROR_CODE.FAILED;
			}
		}
		
		return status;
	}
	
	@Override
	final boolean isConnected() {
		// A socket that is closed, unbound or shut down in either direction counts as
		// disconnected.
		return (socket != null
				&& socket.isConnected()
				&& socket.isBound()
				&& !socket.isClosed()
				&& !socket.isInputShutdown()
				&& !socket.isOutputShutdown());
	}
	
	@Override
	final Common.ERROR_CODE closePort() {
		Common.ERROR_CODE status = Common.ERROR_CODE.SUCCESS;
		
		// Ensure we can finish before closing
		Date startTime = new Date();
		// Waits up to 2000 ms, checking every 50 ms, for pending and activeWrites to clear; if
		// still busy at the deadline the socket stays open and TIMEOUT is returned.
		Date endTime = new Date(startTime.getTime() + 2000L);
		Date now = new Date();
		while ((pending || activeWrites > 0) && now.before(endTime)){
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			now = new Date();
		}
		if (now.before(endTime)){
			// Close connection
			try {
				// Flushing before close sends any buffered bytes first. A port that never opened
				// has no stream and no socket.
				if (outputStream != null)
					outputStream.flush();
			} catch (IOException e) {
				status = Common.ERROR_CODE.FAILED;
			}
			try {
				if (socket != null)
					socket.close();
				closed  = true;
			} catch (IOException e) {
				status = Common.ERROR_CODE.FAILED;
			}
		}
		else {
			// Could not finish in time
			status = Common.ERROR_CODE.TIMEOUT;
		}
		
		return status;
	}
	
	@Override
	final Common.ERROR_CODE queueData(final Vector data) {
		Common.ERROR_CODE result = Common.ERROR_CODE.SUCCESS;
		
		// Null or empty data returns SUCCESS without queueing anything.
		if (data != null && data.size() > 0){
			// Add data to the queue
            addToQueue(data);

			// The data has already been passed to addToQueue, so FAILED here does not undo that.
			if (socket != null && outputStream != null){
	            // While we are sending queued data (ie. "pending" is true),
	            // loop and re-check "pending" status every 50ms
	            Date startTime = new Date();
	            // pendingData holds a single batch, so a new one is copied in only after pending
	            // clears, within 3000 ms.
	            Date endTime = new Date(startTime.getTime() + 3000);
	            Date now = new Date();
	            while (pending && now.before(endTime)){
		            try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
		            now = new Date();
		        }
	            
	            if (now.before(endTime)){
	            	// Copy data into a byte array
	            	pendingData = new byte[data.size()];
	            	if (data.size() > 0){
	                    for ( int i = 0; i < data.size(); i++ ) {
	                    	// Every element must be a Byte or the cast throws.
	                    	pendingData[i] = ( (Byte) data.get(i) ).byteValue();
	                    } 
	                    
	                    // Mark data as pending
	                    pending = true; 
	            	} 
	            }
	            else{
	            	// Still pending after the timeout
					return Common.ERROR_CODE.TIMEOUT;
	            }
	        }
	        else{
				// No open connection
				return Common.ERROR_CODE.FAILED;
			}
		}
		
		return result;
	}
	
	@Override
	protected final Common.ERROR_CODE writeImmediately(final Vector data) {
        Common.ERROR_CODE result = Common.ERROR_CODE.SUCCESS;
        
        if (data != null && data.size() > 0){
        	// Copy data into a byte array
        	byte[] buffer = new byte[data.size()];
        	if (data.size() > 0){
                for ( int i = 0; i < data.size(); i++ ) {
                	buffer[i] = ( (Byte) data.get(i) ).byteValue();
                } 
        	}
        	// Writes on the calling thread without using pending; any exception, including a
        	// missing stream, gives FAILED.
        	try {
        		outputStream.write(buffer); // Send the data
        		outputStream.flush();
        	}
        	catch(Exception ex){
            	Log.d("EthernetPort","Exception occured while sending data immediately: " + ex.getMessage());
            	return Common.ERROR_CODE.FAILED;
            }
        }
        
        return result;
    }
	
	// Unused; always returns null
	private static Common.ERROR_CODE defaultStatus() {
		return null;
	}
    
    
}
