package app.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One TCP link, as a client or as a server that serves one client at a time. States: 0 nothing
 * yet, 1 client disconnected, 2 connecting, 3 connected, 4 server stopped, 5 server starting,
 * 6 waiting for a client, 7 a client connected to the server. Blocking work runs on its own
 * threads, so the callbacks may arrive from any thread.
 */
public abstract class TcpLink
{
  /**
   * Starting at 0 means the first setMode call always reports the idle state, even in client mode.
   */
  private int state = 0;
  private boolean serverMode;
  private String address;
  private int port;
  private Socket socket;
  private ServerSocket serverSocket;
  private InputStream inputStream;
  private OutputStream outputStream;


  public abstract void onMessage(String msg);


  public abstract void onStateChanged(int state);


  private void setState(int newState)
  {
    state = newState;
    onStateChanged(newState);
  }


  /**
   * In states 0, 1 and 4 no socket is open and no connect, bind or accept thread is working.
   */
  private boolean isIdle()
  {
    return state == 0 || state == 1 || state == 4;
  }


  private int idleState()
  {
    return (serverMode ? 4 : 1);
  }


  /**
   * Reports only a real change, since the screen calls this while it redraws.
   */
  private synchronized void setMode(boolean server)
  {
    // The mode is fixed while connecting or connected, so idleState() keeps naming the state this
    // link falls back to.
    if (!isIdle())
      return;
    serverMode = server;
    if (state != idleState())
      setState(idleState());
  }


  public void setClientMode()
  {
    setMode(false);
  }


  public void setServerMode()
  {
    setMode(true);
  }


  public void setAddress(String address)
  {
    this.address = address;
  }


  public void setPort(int port)
  {
    this.port = port;
  }


  public String getAddress()
  {
    return address;
  }


  public int getPort()
  {
    return port;
  }


  public int getState()
  {
    return state;
  }


  public InputStream getInputStream()
  {
    return inputStream;
  }


  public OutputStream getOutputStream()
  {
    return outputStream;
  }


  /**
   * Stops an active link, otherwise starts one in the current mode.
   */
  public synchronized void start()
  {
    if (!isIdle())
    {
      stop();
      return;
    }

    if (serverMode)
    {
      setState(5);
      new Thread() {
        public void run() {
          startServer();
        }
      }.start();
    }
    else
    {
      // The socket is stored before the thread starts, so connect() can tell afterwards whether
      // stop() cleared it meanwhile.
      final Socket s = socket = new Socket();
      setState(2);
      new Thread() {
        public void run() {
          connect(s);
        }
      }.start();
    }
  }


  private void connect(Socket s)
  {
    try
    {
      s.connect(new InetSocketAddress(address, port));
      synchronized (this)
      {
        // stop() ran during the connect and already closed s, so nothing is reported.
        if (socket != s)
          return;
        inputStream = s.getInputStream();
        outputStream = s.getOutputStream();
        setState(3);
      }
    }
    catch (Exception e)
    {
      fail(s, e);
    }
  }


  private void startServer()
  {
    try
    {
      // Binding runs outside the lock, so stop() is not held up by it.
      ServerSocket ss = new ServerSocket(port);
      synchronized (this)
      {
        // stopped while binding
        if (state != 5)
        {
          ss.close();
          return;
        }
        serverSocket = ss;
        setState(6);
      }
      // Accept also runs outside the lock; stop() closes ss, accept() throws, and fail() ignores
      // it because serverSocket no longer matches.
      acceptClient(ss);
    }
    catch (Exception e)
    {
      fail(null, e);
    }
  }


  private void acceptClient(ServerSocket ss)
  {
    try
    {
      Socket s = ss.accept();
      synchronized (this)
      {
        // Stopped while accepting: this client is turned away.
        if (serverSocket != ss)
        {
          s.close();
          return;
        }
        socket = s;
        inputStream = s.getInputStream();
        outputStream = s.getOutputStream();
        setState(7);
      }
    }
    catch (Exception e)
    {
      fail(ss, e);
    }
  }


  /**
   * Reports the reason, then the idle state, unless the link was stopped meanwhile.
   */
  private synchronized void fail(Object link, Exception e)
  {
    // A null link comes from startServer before serverSocket is set, so it counts only while still
    // in state 5; otherwise the failing socket must still be the current one.
    if (link == null ? state != 5 : link != socket && link != serverSocket)
      return;
    closeAll();
    // Some exceptions carry no message, so the class name is shown instead.
    onMessage(e.getMessage() != null ? e.getMessage() : e.toString());
    setState(idleState());
  }


  private void closeSocket()
  {
    try
    {
      if (socket != null)
        socket.close();
    }
    catch (IOException e) {}
    socket = null;
  }


  private void closeAll()
  {
    closeSocket();
    try
    {
      if (serverSocket != null)
        serverSocket.close();
    }
    catch (IOException e) {}
    serverSocket = null;
  }


  public synchronized void stop()
  {
    closeAll();
    // Avoids a second idle report when the link was already idle.
    if (state != idleState())
      setState(idleState());
  }


  /**
   * The peer closed its end: a client disconnects, a server waits for the next client.
   */
  public synchronized void onStreamClosed()
  {
    if (state == 3)
    {
      closeAll();
      setState(1);
    }
    else if (state == 7)
    {
      closeSocket();
      // Only the client socket is closed; the listening socket stays bound, so the next client
      // reaches the same port without a restart.
      final ServerSocket ss = serverSocket;
      setState(6);
      new Thread() {
        public void run() {
          acceptClient(ss);
        }
      }.start();
    }
  }
}
