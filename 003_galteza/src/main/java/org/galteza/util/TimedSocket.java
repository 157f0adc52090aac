package org.galteza.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A utility class for creating sockets that will time out on older versions of
 * Java that do not support it natively.
 * <p>
 * To use this, simply call
 * TimedSocket.getSocket(hostname, port, ms) instead of using new Socket(<i>args</i>);
 * an InterruptedIOException will be thrown if ms milliseconds elapse and there's 
 * no connection.  
 */
public class TimedSocket
{
	private static final int POLL_INTERVAL_MS = 250;
	
	/**
	 * Create and return a socket to the specified host and port. If
	 * timeoutms passes and a connection has not been made, an 
	 * InterruptedIOException is thrown.
	 */
	public static Socket getSocket(InetAddress host, int port, int timeoutms) 
		throws InterruptedIOException, IOException
	{
		AsyncConnector c = new AsyncConnector(host, port);
		c.start();
		int time = 0;
		while(!c.isConnected())
		{
			// A failed attempt is reported on the next check, without waiting for the timeout.
			if(c.isError())
				throw c.getException();
			else
			{
				try
				{
					Thread.sleep(POLL_INTERVAL_MS);
				}
				catch(InterruptedException ie)
				{
					// An interrupt ends the wait; the thread keeps its interrupted status.
					closeWhenConnected(c);
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while connecting");
				}
			}
			time += POLL_INTERVAL_MS;
			// Time is counted in sleep intervals, checked after each sleep: with 1000 ms this
			// throws after the fifth sleep, at a count of 1250.
			if(time > timeoutms)
			{
				closeWhenConnected(c);
				throw new InterruptedIOException("Could not connect for "+ timeoutms +" milliseconds");
			}
		}
		return c.getSocket();
	}
	
	/**
	 * Create and return a socket to the specified host and port. If
	 * timeoutms passes and a connection has not been made, an 
	 * InterruptedIOException is thrown.
	 */
	public static Socket getSocket(String host, int port, int timeoutms) 
		throws InterruptedIOException, IOException
	{
		// Name lookup happens before the timer starts, so it is not covered by timeoutms.
		return getSocket(InetAddress.getByName(host), port, timeoutms);
	}
	
	/**
	 * Wait in the background for an abandoned connector to finish, and close
	 * its socket if it connects.
	 */
	private static void closeWhenConnected(final AsyncConnector c)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				while(!c.isConnected() && !c.isError())
				{
					try
					{
						Thread.sleep(POLL_INTERVAL_MS);
					}
					catch(InterruptedException ie)
					{
						return;
					}
				}
				if(c.isConnected())
				{
					try
					{
						c.getSocket().close();
					}
					catch(IOException e){}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
