/*
 * Plain mutable record tying a session id and listener to a socket and its streams, plus buffer,
 * counters and status fields that other code updates.
 */
package app.audio.vad;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketSession
{
     public ConnectionBuffer buffer;
     public int mode;
     public int state;
     public String label;
     public int writeCount;
     public int readCount;
     public int flags;
     public int sessionId;
     public ConnectionListener listener;
     public Socket socket;
     public InputStream inputStream;
     public OutputStream outputStream;
     
     public SocketSession(final int sessionId, final ConnectionListener listener, final Socket socket, final InputStream inputStream, final OutputStream outputStream) {
        // Mode and state start at -1, the label is empty and the counters are zero; the buffer
        // stays null until something assigns it.
        this.buffer = null;
        this.mode = -1;
        this.state = -1;
        this.label = "";
        this.writeCount = 0;
        this.readCount = 0;
        this.flags = 0;
        this.sessionId = sessionId;
        this.listener = listener;
        this.socket = socket;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }
}
