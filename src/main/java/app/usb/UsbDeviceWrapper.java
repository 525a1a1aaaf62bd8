/*
 * Wraps one attached USB device. connect gets the UsbManager and asks for permission: it succeeds
 * at once if permission is already held, otherwise it waits on a one-shot broadcast receiver. It
 * then opens the device and reports through the caller's UsbCallback. The open connection is
 * shared by the transfer and claim methods, which return -2 or false until it exists. close
 * releases the connection along with any request queued by queueBulkRequest, which turns an
 * asynchronous UsbRequest into a blocking read with an optional timeout run by two helper threads.
 */
package app.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;

public class UsbDeviceWrapper
{
  private Context context;
  /**
   * Assigned only in connect, and requestPermission and openDevice use it, so both work only after
   * connect has run.
   */
  private UsbManager usbManager;
  private UsbDevice usbDevice;
  private UsbDeviceConnection connection;
  /**
   * Latest request from queueBulkRequest, kept so close can cancel a transfer that is still in
   * flight.
   */
  private UsbRequest request;
  
  
  UsbDeviceWrapper(Context context, UsbDevice usbDevice)
  {
    this.context = context;
    this.usbDevice = usbDevice;
  }
  
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private void openDevice(final UsbCallback callback)
  {
    connection = usbManager.openDevice(usbDevice);
    if (connection == null)
    {
      callback.onError("USB_DEVICE_OPEN_FAILED");
      return;
    }
    
    callback.onSuccess();
  }

  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private void requestPermission(final UsbCallback callback)
  {
    if (usbManager.hasPermission(usbDevice))
    {
      callback.onSuccess();
      return;
    }
    
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
          return;
        
        if (action.equals("USB_PERMISSION"))
        {
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            callback.onSuccess();
          else
            callback.onError("USB_PERMISSION_DENIED");
          
          // Unregistering after the first USB_PERMISSION broadcast makes each receiver one-shot;
          // every call that has to wait registers a new one.
          context.unregisterReceiver(this);
        }
      }
    };
    
    // The filter action and the PendingIntent action must be the same string, or the grant
    // broadcast never reaches the receiver.
    IntentFilter filter = new IntentFilter("USB_PERMISSION");
    context.registerReceiver(usbReceiver, filter);
    PendingIntent usbPermIntent = PendingIntent.getBroadcast(context, 0, new Intent("USB_PERMISSION"), 0);
    usbManager.requestPermission(usbDevice, usbPermIntent);
  }

  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int size, int timeout)
  {
    // -2 means connect has not opened the device, or close has run since.
    if (connection == null)
      return -2;
    
    return connection.controlTransfer(requestType, request, value, index, buffer, size, timeout);
  }
  
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int size, int timeout)
  {
    if (connection == null)
      return -2;
    
    return connection.bulkTransfer(endpoint, buffer, size, timeout);
  }
  
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public UsbInterface getInterface(int i)
  {
    return usbDevice.getInterface(i);
  }
  
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public void close()
  {
    if (request != null)
      request.cancel();
    
    if (connection != null)
    {
      connection.close();
      connection = null;
    }
  }
    
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public void connect(final UsbCallback callback)
  {
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    if (usbManager == null)
    {
      callback.onError("NO_USB_MANAGER");
      return;
    }
    
    // The device is opened only after permission succeeds; errors from the permission step pass to
    // the caller unchanged.
    requestPermission(new UsbCallback() {
      @Override
      public void onSuccess() {
        openDevice(callback);
      }
      
      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }


  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public boolean claimInterface(UsbInterface usbInterface)
  {
    if (connection == null)
      return false;
    
    return connection.claimInterface(usbInterface, true);
  }
  
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public int queueBulkRequest(final UsbEndpoint endpoint, byte[] buffer, final int size, final int timeout)
  {
    if (connection == null)
      return -2;
    
    // Storing the request in the field lets close cancel it while this call blocks.
    final UsbRequest usbRequest = request = new UsbRequest();
    // flags[0] marks the read as finished and flags[1] marks it as failed; both helper threads
    // change them only while holding the array's lock.
    final boolean[] flags = {false, false};
    usbRequest.initialize(connection, endpoint);
    
    ByteBuffer bbuffer = ByteBuffer.wrap(buffer);
    // From Android P the ByteBuffer-only queue call is used; older releases need the explicit
    // length.
    boolean success = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? request.queue(bbuffer) : request.queue(bbuffer, size));
    if (!success)
    {
      // A request that fails to queue is released at once and reported as -1.
      request.close();
      return -1;
    }
    
    if (timeout > 0)
    {
      final Thread reader = new Thread() {
        public void run() {
          // requestWait blocks until a request on the connection completes; it returns null on
          // error or when the connection is closed.
          UsbRequest r = (connection.requestWait() == null ? null : request);
          synchronized (flags)
          {
            if (r == null)
              flags[1] = true;   // error or closed
            flags[0] = true;
          }
        }
      };
      
      Thread timer = new Thread() {
        public void run() {
          try { Thread.sleep(timeout); }
          catch (Exception e) {}
              
          reader.interrupt();
          synchronized (flags)
          {
            // On timeout bytes read so far are returned instead of -1, unless the reader
            // finished first.
            if (flags[0])
              return;
            flags[0] = true;
            flags[1] = false;
          }
          // Interrupt does not unblock requestWait; cancelling the request makes it return.
          usbRequest.cancel();
        }
      };

      reader.start();
      timer.start();
      
      // The caller blocks here, polling every millisecond, until the reader finishes or the timer
      // declares a timeout.
      while (!flags[0])
        try { Thread.sleep(1); }
        catch (Exception e) {}
      
      // The cancelled request completes in the reader, so none is left waiting on the connection.
      try { reader.join(); }
      catch (Exception e) {}
      request.close();
      
      // Example: if requestWait returns null before the timeout, flags end as {true, true} and the
      // result is -1; a timeout leaves flags[1] false, so the buffer position is returned.
      return (flags[1] ? -1 : bbuffer.position());
    }
    
    // With no positive timeout, the calling thread itself blocks in requestWait until the transfer
    // completes or fails.
    UsbRequest r = (connection.requestWait() == null ? null : request);
    request.close();
    return (r == null ? -1 : bbuffer.position());
  }


  Context getContext()
  {
    return context;
  }
  
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public int getInterfaceCount()
  {
    return usbDevice.getInterfaceCount();
  }


  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public String getManufacturerName()
  {
    // The device name getters exist only from Lollipop on; older releases get null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return usbDevice.getManufacturerName();
    return null;
  }


  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public int getProductId()
  {
    return usbDevice.getProductId();
  }


  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public String getProductName()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return usbDevice.getProductName();
    return null;
  }

  
  UsbDevice getUsbDevice()
  {
    return usbDevice;
  }


  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public int getVendorId()
  {
    return usbDevice.getVendorId();
  }
}
