package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

/**
 * CDC-ACM devices: class requests to the communication interface, data on the CDC data
 * interface.
 */
public class CdcAcmDriver extends UsbDriver
{
  CdcAcmDriver(UsbDeviceWrapper usbDevice)
  {
    super(usbDevice);
  }


  @Override
  protected UsbInterface findDataInterface()
  {
    return findInterface(UsbConstants.USB_CLASS_CDC_DATA);
  }


  private int getControlInterfaceId()
  {
    for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
      if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
        return usbDevice.getInterface(i).getId();
    // Without a communication interface the requests go to interface 0.
    return 0;
  }


  @Override
  protected boolean setUp(int baudRate)
  {
    int index = getControlInterfaceId();
    // 0x21 is a class request to an interface, host to device; value 0x03 sets DTR (bit 0) and RTS
    // (bit 1).
    return control(0x21, 0x20, 0, index, lineCoding(baudRate))   // SET_LINE_CODING
        && control(0x21, 0x22, 0x03, index, null);               // DTR and RTS
  }
}
