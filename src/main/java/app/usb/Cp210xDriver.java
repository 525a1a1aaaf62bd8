package app.usb;

import java.util.Arrays;

/**
 * Silicon Labs CP210x chips (vendor 0x10C4), set up through vendor requests to the interface.
 */
public class Cp210xDriver extends UsbDriver
{
  Cp210xDriver(UsbDeviceWrapper usbDevice)
  {
    super(usbDevice);
  }


  @Override
  protected boolean setUp(int baudRate)
  {
    // The requests address the claimed data interface, so this only works after open() has found
    // it.
    int index = dataInterface.getId();
    // The first four bytes of the line coding are the rate; 115200 gives 00 C2 01 00.
    byte[] rate = Arrays.copyOf(lineCoding(baudRate), 4);    // 32-bit little endian
    return control(0x41, 0x00, 1, index, null)           // IFC_ENABLE
        && control(0x41, 0x03, 0x0800, index, null)      // SET_LINE_CTL: 8N1
        && control(0x41, 0x07, 0x0303, index, null)      // SET_MHS: DTR and RTS
        && control(0x41, 0x1E, 0, index, rate);          // SET_BAUDRATE
  }
}
