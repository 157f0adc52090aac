package org.galteza.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 
 * Allows creating a Socket that has a timeout for its connection
 * setup. Note Sockets established in this manner have other
 * timeout problems (ie reads and writes on the Socket's
 * streams), so be sure to either implement correctly-handled
 * unstable network support, or make regular use of the Socket's
 * timeouts.<br><br>
 * 
 * The Socket is created in another Thread, which is checked in a
 * polling loop, throwing an InterruptedIOException if it times
 * out, and an IOException if some other error occurs.<br><br>
 * 
 * The polling loop has a built-in 250ms delay between checks
 * of the connecting Thread.
 * 
 */
public class TimedSocket {

    private static String[] strings = {
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars(""))
    };

    /**
     * Create a new Java Socket, specifying remote host and port. The
     * timeout only applies to setting up the connection.
     */
    public static Socket getSocket(InetAddress host, int port, int timeout) throws InterruptedIOException, IOException {
        Socket socket = null;
        ConnectThread connThread = new ConnectThread(host, port);
        connThread.start();
        int waited = 0;
        while (connThread.isConnected() == false) {
            
            if (connThread.isError()) {
                throw connThread.getException();
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                connThread.abandon();
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            waited += 250;
            if (waited > timeout) {              
                connThread.abandon();
                throw new InterruptedIOException(strings[1] + timeout + strings[0]);
            }             
      
        }       
        socket = connThread.getSocket();
        return socket;    
    }


    public static Socket getSocket(String host, int port, int timeout) throws InterruptedIOException, IOException {
      return getSocket(InetAddress.getByName(host), port, timeout);
    }


    static class ConnectThread extends Thread
    {
        private volatile Socket socket;
        private String host;
        private InetAddress address;
        private int port;
        private volatile IOException error;
        private boolean abandoned;
        
        public ConnectThread(String host, int port) {
            socket = null;
            this.host = host;
            address = null;
            this.port = port;
            error = null;
        }
        
        public ConnectThread(InetAddress host, int port) {
            socket = null;
            this.host = null;
            address = host;
            this.port = port;
            error = null;
        }


        public void run() {
            Socket s = null;
            try {
                if (host != null)
                    s = new Socket(host, port);
                else
                    s = new Socket(address, port);
            }
            catch (IOException ex) {
                error = ex;
                return;
            }
            synchronized (this) {
                if (abandoned) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        // nobody is waiting for this socket
                    }
                    return;
                }
                socket = s;
            }
        }
        
        public boolean isConnected() {
            if ( socket == null ) return false;
            else return true;
        }
        
        public boolean isError() {
            if ( error == null ) return false;
            else return true;
        }
        
        public Socket getSocket() {
            return socket;
        }
        
        public IOException getException() {
            return error;
        }

        private synchronized void abandon() {
            abandoned = true;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // nobody is waiting for this socket
                }
            }
        }
                
    }

    private static char[] toScrambledChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x2D;
            
        return chars;
    }
    
    private static String unscramble(final char[] chars) {
        char[] out = chars;        
        for (int i = 0, l = out.length; i < l; i++) {
            out[i] ^= (i % 5 == 0) ? 0x01 :
                      (i % 5 == 1) ? 0x16 :
                      (i % 5 == 2) ? 0x7D :
                      (i % 5 == 3) ? 0x37 : 0x2D;
        }
        return new String(out).intern();
    }
      
}
