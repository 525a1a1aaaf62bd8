package app.usb;

/**
 * The outcome of an asynchronous USB step: success, or an error code such as
 * "USB_PERMISSION_DENIED".
 */
public interface UsbCallback
{
  void onSuccess();

  /**
   * The error is a code string; the screen shows it after "ERR: ".
   */
  void onError(String error);
}
