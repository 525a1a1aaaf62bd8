/*
 * Connects to one USB serial device picked by UsbFinder and exposes it as a pair of streams that
 * forward to whichever driver is current. start() reports connecting, then the driver's
 * asynchronous open answers through a callback that counts only while that driver is still the
 * current one. stop() closes and forgets the driver. Because the streams read the driver field
 * anew on each call, after a stop they report end of stream or throw. State changes and messages
 * go to the subclass, possibly from another thread.
 */
package app.usb;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The USB serial link. States: 0 nothing yet, 1 disconnected, 2 connecting, 3 connected.
 */
public abstract class UsbSerialLink
{
  private Context context;
  private int baudRate;
  private int state = 0;
  private UsbDriver driver;

  private InputStream inputStream = new InputStream() {
    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return (read(b, 0, 1) < 0 ? -1 : b[0] & 0xff);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
      // The driver is copied into a local once, so a stop on another thread between the null check
      // and the call cannot dereference null. -1 also covers a closed or failed device.
      UsbDriver d = driver;
      return (d == null ? -1 : d.read(buffer, offset, length));
    }
  };

  private OutputStream outputStream = new OutputStream() {
    @Override
    public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
      UsbDriver d = driver;
      if (d == null || !d.write(buffer, offset, length))
        throw new IOException("USB write failed");
    }
  };


  public abstract void onMessage(String msg);


  public abstract void onStateChanged(int state);


  private void setState(int newState)
  {
    state = newState;
    onStateChanged(newState);
  }


  public void setContext(Context context)
  {
    this.context = context;
  }


  public void setBaudRate(int baudRate)
  {
    this.baudRate = baudRate;
  }


  public int getState()
  {
    return state;
  }


  public String getDetails()
  {
    return baudRate + " baud";
  }


  public String getManufacturer()
  {
    UsbDriver d = driver;
    return (d == null ? null : d.getManufacturerName());
  }


  public String getProduct()
  {
    UsbDriver d = driver;
    return (d == null ? null : d.getProductName());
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
   * Disconnects while connecting or connected, otherwise opens the first supported device. Without
   * permission the outcome arrives later, from the permission broadcast.
   */
  public synchronized void start()
  {
    if (state == 2 || state == 3)
    {
      stop();
      return;
    }

    // State 2 is reported before the search, so the screen shows connecting even when the search
    // fails and falls back to 1 straight away.
    setState(2);
    final UsbDriver d = UsbFinder.findDriver(context);
    if (d == null)
    {
      onMessage(UsbFinder.getError());
      setState(1);
      return;
    }

    // Set before open, because when permission is already held, open can call back before it
    // returns, and both callbacks compare against driver.
    driver = d;
    d.open(baudRate, new UsbCallback() {
      @Override
      public void onSuccess() {
        synchronized (UsbSerialLink.this)
        {
          // A stop or a newer start replaced driver meanwhile, so a late success from the old
          // device is dropped.
          if (driver == d)
            setState(3);
        }
      }

      @Override
      public void onError(String error) {
        synchronized (UsbSerialLink.this)
        {
          // An error from a device that was already stopped or replaced must not reset the state
          // of the current one.
          if (driver != d)
            return;
          driver = null;
          onMessage(error);
          setState(1);
        }
      }
    });
  }


  public synchronized void stop()
  {
    if (driver != null)
    {
      driver.close();
      driver = null;
    }
    // Reports only a real change. From state 0 a stop still reports 1.
    if (state != 1)
      setState(1);
  }


  /**
   * The read side ended: the device failed or was closed.
   */
  public synchronized void onStreamClosed()
  {
    // Only a connected link stops. A read end while connecting, or after a stop, is ignored.
    if (state == 3)
      stop();
  }
}
