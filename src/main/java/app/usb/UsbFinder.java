/*
 * Finds a driver for the first attached USB device that one supports. findDriver wraps each device
 * the UsbManager lists, and createDriver picks a driver for it by vendor and product id.
 * findDriver returns the first driver whose isSupported is true. On any failure it returns null
 * and leaves a reason in the static error string, read through getError.
 */
package app.usb;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

public class UsbFinder
{
  /**
   * Last failure reason, shared by all callers and cleared to null on success, so read it right
   * after findDriver returns null.
   */
  private static String errorMessage;
  
  private static UsbDriver createDriver(UsbDeviceWrapper usbDevice)
  {
    int vid = usbDevice.getVendorId();
    int pid = usbDevice.getProductId();
    UsbDriver d = null;
    // choose a driver by vendor id, and by product id where the vendor needs it
    switch (vid)
    {
      case 1027:
        d = new FtdiDriver(usbDevice);
        break;
        
      case 1240:
      case 3368:
      case 9025:
        d = new CdcAcmDriver(usbDevice);
        break;
        
      case 4292:
        // Example: vendor 4292 with product 60000 gets a Cp210xDriver, while the same vendor with
        // any product not listed gets null.
        switch (pid)
        {
          case 32937:
          case 60000:
          case 60001:
          case 60016:
          case 60032:
            d = new Cp210xDriver(usbDevice);
            break;

          default:
            // unsupported
            break;
        }
        break;
    
      case 6790:
        switch (pid)
        {
          case 29987:
            d = new Ch340Driver(usbDevice);
            break;
            
          default:
            // unsupported
            break;
        }
        break;
        
      case 1659:
        d = new Pl2303Driver(usbDevice);
        break;

      default:
        // Unknown vendors are tried as CDC ACM devices and kept only if that driver reports
        // support.
        d = new CdcAcmDriver(usbDevice);
        if (!d.isSupported())
          d = null;
        break;
    }
    return d;
  }
  
  public static String getError()
  {
    return errorMessage;
  }

  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private static UsbDeviceWrapper[] getUsbDevices(Context context)
  {
    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    if (usbManager == null)
    {
      errorMessage = "NO_USB_MANAGER";
      return null;
    }
    
    HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
    // HashMap value order is unspecified, so with several devices attached, which one is tried
    // first cannot be predicted.
    Object[] devices = usbDeviceList.values().toArray();
    
    UsbDeviceWrapper[] wrappers = new UsbDeviceWrapper[devices.length];
    for (int i = 0; i < devices.length; i++)
      wrappers[i] = new UsbDeviceWrapper(context, (UsbDevice)devices[i]);
    
    return wrappers;
  }
  
  
  public static UsbDriver findDriver(Context context)
  {
    UsbDeviceWrapper[] usbDevices = getUsbDevices(context);
    if (usbDevices == null)
      return null;

    if (usbDevices.length == 0)
    {
      errorMessage = "USB_NO_DEVICE_CONNECTED";
      return null;
    }

    for (UsbDeviceWrapper d : usbDevices)
    {
      UsbDriver driver = createDriver(d);
      if (driver != null && driver.isSupported())
      {
        errorMessage = null;
        return driver;
      }
    }
    
    errorMessage = "USB_CONNECTED_DEVICE_NOT_SUPPORTED";

    return null;
  }
}
