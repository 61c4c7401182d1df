package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Owns one socket and a reader thread that queues raw packets. Flap mode uses a 6-byte header with
 * the length word at offset 4.
 */
public final class SocketClient implements Runnable {
  private SocketConnection connection;
  private InputStream      input;
  private OutputStream     output;
  private volatile boolean closed    = false;
  private volatile Thread  readerThread = null;
  private Vector inbox = new Vector();
  // true for the server connection: FLAP framing, packets numbered as they are sent
  private boolean flap = false;
  private int sequence = 0;

  public SocketClient() {
  }

  public SocketClient(boolean flap) {
    this.flap = flap;
  }

  /**
   * Only an IOException closes the partly opened connection. The other failures are mapped to
   * codes and thrown unclosed.
   */
  public final synchronized void connect(String address) {
    try {
      this.connection = 
        ((SocketConnection)Connector.open(
        "socket://" + address, Connector.READ_WRITE));

      this.input = this.connection.openInputStream();
      this.output = this.connection.openOutputStream();
      this.closed = false;

      this.readerThread = new Thread(this);
      this.readerThread.start();
    } catch (ConnectionNotFoundException cnfe) {
      throw sneakyThrow(new AppException(126, 0));
    } catch (IllegalArgumentException iae) {
      throw sneakyThrow(new AppException(127, 0));
    } catch (IOException ioe) {
      close();
      throw sneakyThrow(new AppException(125, 0));
    } catch (SecurityException ses) {
      throw sneakyThrow(new AppException(119, 0, (byte) 0));
    }
  }

  /**
   * Each resource is closed and nulled separately, so one failure does not stop the rest. send()
   * then sees a null output.
   */
  public final synchronized void close() {
    this.closed = true;
    try {
      this.input.close();
    } catch (Exception localException) {
    } finally {
      this.input = null;
    }
    try {
      this.output.close();
    } catch (Exception localException1) {
    } finally {
      this.output = null;
    }
    try {
      this.connection.close();
    } catch (Exception localException2) {
    } finally {
      this.connection = null;
    }
    Thread.yield();
  }

  public final synchronized int pendingCount() {
    return this.inbox == null ? 0 : this.inbox.size();
  }

  public final Message3 poll() {
    byte[] packet;
    // The inbox lock keeps removal here from racing with the reader's addElement.
    synchronized (this.inbox) {
      if (this.inbox.size() == 0) {
        return null;
      }
      packet = (byte[])this.inbox.elementAt(0);
      this.inbox.removeElementAt(0);
    }
    return this.flap ? Message3.parse(packet, 0, packet.length) : PrefixedBytes.parse(packet, 0, packet.length);
  }

  public final void send(Message3 msg) {
    // the reader may close the connection meanwhile
    OutputStream out = this.output;
    if (out == null) {
      throw sneakyThrow(new AppException(128, 0));
    }
    synchronized (out) {
      try {
        byte[] encoded = msg.toBytes();
        // Overwrites the header bytes at offset 2 with a 15-bit counter that wraps from 32767 to
        // 0.
        if (this.flap) ByteUtil.putShort(encoded, 2, this.sequence++ & 0x7FFF);
        out.write(encoded);
        out.flush();
        TrafficCounter.addSent(encoded.length + 51);
        ProfileStore.refreshTraffic();
      } catch (IOException ioe) {
        // A write failure closes the connection instead of throwing, so the caller is not told.
        close();
      }
    }
  }

  public final boolean isClosed() {
    return this.closed;
  }

  public final int getLocalPort() {
    try {
      return this.connection.getLocalPort();
    } catch (IOException ioe) {
    }
    return 0;
  }

  public final byte[] getLocalAddress() {
    try {
      return ByteUtil.ipToBytes(this.connection.getLocalAddress());
    } catch (IOException ioe) {
    }
    // Four zero bytes are returned when the address cannot be read.
    return new byte[4];
  }

  // Reads length-prefixed packets into the inbox until closed
  public final void run() {
    byte[] header = new byte[this.flap ? 6 : 2];
    synchronized (this) {
      // A new inbox is created per run, so packets queued before the reader started are dropped.
      this.inbox = new Vector();
    }
    try
    {
      while (!this.closed) {
        int ntot;
        int ntot2;
        if (Config.getInt(64) == 1) {
          // When config 64 is 1, the reader polls every 250 ms instead of blocking. If close()
          // nulls input meanwhile, the NullPointerException path ends the loop.
          while (this.input.available() == 0) {
            Thread.sleep(250L);
          }
          if (this.input == null) {
            break;
          }
        }
        // Repeats reads until the header is full. End of stream leaves ntot2 at −1 and stops the
        // reader.
        for (ntot = 0; 
          ((ntot2 = this.input.read(header, ntot, 
          header.length - ntot)) != -1) && (
          (ntot += ntot2) < header.length); );
        if (ntot2 == -1)
          break;
        // In flap mode the packet keeps the 6-byte header, so a length word of 10 gives 16 bytes.
        // Otherwise only the payload is kept.
        byte[] packet = new byte[this.flap ? 6 + ByteUtil.getWord(header, 4, true) : ByteUtil.getWord(header, 0, false)];
        System.arraycopy(header, 0, packet, 0, this.flap ? 6 : 0);

        for (ntot = this.flap ? 6 : 0; 
          ((ntot2 = this.input.read(packet, ntot, packet.length - 
          ntot)) != -1) && (
          (ntot += ntot2) < packet.length); );
        if (ntot2 == -1) {
          break;
        }

        TrafficCounter.addReceived(ntot + 53);
        ProfileStore.refreshTraffic();
        synchronized (this.inbox) {
          this.inbox.addElement(packet);
        }
        // Wakes a thread waiting on the Network lock after each queued packet.
        synchronized (Network.getLock()) {
          Network.getLock().notify();
        }
      }

    }
    catch (NullPointerException npe) {
      // close() sets closed before nulling the streams, so a NullPointerException caused by
      // closing is not reported.
      if (!this.closed)
      {
        AppException.handle(new AppException(125, 3));
      }
    } catch (InterruptedException ie) {
    } catch (IOException ioe) {
      if (!this.closed)
        AppException.handle(new AppException(125, 1));
    }
    catch (SecurityException ses) {
      // Reported even after close, unlike the other failures.
      AppException.handle(new AppException(119, 1));
    }
    finally {
      // Runs on every exit path, so the connection is closed whenever the reader stops.
      close();
    }
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
