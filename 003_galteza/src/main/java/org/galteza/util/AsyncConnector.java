package org.galteza.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A thread which connects to the socket specified, keeping
 * either the connected socket or the exception that occurred.
 */
class AsyncConnector extends Thread {
	/**
	 * Volatile so a thread polling isConnected sees the socket once run has finished connecting.
	 */
	private volatile Socket socket = null;
	private String host = null;
	private InetAddress address = null;
	private int port = 0;
	private volatile IOException exception = null;
	
	/**
     * Construct an AsyncConnector object to connect to the host
     * and port specified 
     */
    public AsyncConnector(String host, int port) {
    	this.host = host;
    	this.port = port;
    }
    
    /**
     * Construct an AsyncConnector object to connect to the 
     * java.net.InetAddress and port specified 
     */
    public AsyncConnector(InetAddress address, int port) {
    	this.address = address;
    	this.port = port;
    }
    
    public void run() {
    	// The field is set only after the connection succeeds, so it goes from null straight to a
    	// connected socket.
    	Socket socket = null;
    	try {
	    	// A host name takes precedence; the address is used only when no host was given.
	    	if (this.host != null) {
	    		socket = new Socket(this.host, this.port);
	    	} else {
	    		socket = new Socket(this.address, this.port);
	    	}
	    } catch (IOException e) {
	    	// Only an IOException is kept; at most one of socket and exception is ever set.
	    	this.exception = e;
	    	return;
	    }
	    this.socket = socket;
    }
    
    public boolean isConnected() {
    	if (socket != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public boolean isError() {
    	if (exception != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public Socket getSocket() {
    	return socket;
    }
    
    public IOException getException() {
    	return exception;
    }
}
