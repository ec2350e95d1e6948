package cn.zenmerel.uartlib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.chipImpl.type.KnownDeviceRegistry;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.modem.ByteModemStore;
import cn.zenmerel.uartlib.modem.IntModemStore;
import cn.zenmerel.uartlib.receiver.UsbReceiver;
import cn.zenmerel.uartlib.transfer.UartPort;
import cn.zenmerel.uartlib.util.Logger;
import cn.zenmerel.uartlib.util.UsbDeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WCHUARTManager 主类
 */
public final class WCHUARTManager implements IUsbStateChange {
  /**
   * instance
   */
  private static volatile WCHUARTManager instance;
  /**
   * receiver
   */
  private UsbReceiver receiver;
  /**
   * permission request code
   */
  private AtomicInteger permissionRequestCode = new AtomicInteger(110);
  /**
   * manager
   */
  private UsbManager usbManager;
  /**
   * listener
   */
  private IUsbStateChange stateListener = null;
  /**
   * connections
   */
  private HashMap<UsbDevice, UartPort> connections = new HashMap<>();
  /**
   * data callback map
   */
  private HashMap<UsbDevice, IDataCallback> dataCallbacks = new HashMap<>();
  /**
   * whether app in debug mode
   */
  private static volatile boolean debugMode;
  /**
   * read timeout
   */
  private static volatile int readTimeout;

  /**
   * Private, so the only instance comes from getInstance().
   */
  private WCHUARTManager() {

  }

  /**
   * register the usb receiver
   *
   * @param context application context
   */
  private void registerUsbReceiver(@NonNull Context context) {
    // The receiver reports attach, detach and the library's permission action back to this
    // manager, which passes them on to stateListener. A later init keeps the one registered.
    if (receiver != null) {
      return;
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    filter.addAction("cn.zenmerel.uartlib.permission");
    receiver = new UsbReceiver();
    context.registerReceiver(receiver, filter);
    receiver.setStateListener(this);
  }

  /**
   * when the device is disconneted, you should release resource
   * and remove it from the connections map
   *
   * @param usbDevice usb device
   */
  private void cleanupDevice(@NonNull UsbDevice usbDevice) {
    // Detach path: the device is already gone, so unlike disconnect() no DTR, RTS or serial
    // settings are written. removeDataCallback() looks the port up in connections, so it has to
    // run before the entry is removed.
    Logger.log("passive disconnect " + usbDevice.getDeviceName());
    // remove data callback
    removeDataCallback(usbDevice);
    // remove cached modem
    ByteModemStore.getInstance().remove(usbDevice);
    IntModemStore.getInstance().remove(usbDevice);
    UartPort port = connections.get(usbDevice);
    if (port != null) {
      port.close();
      connections.remove(usbDevice);
    }
  }

  /**
   * User to add new usb devices
   *
   * @param PID product id
   * @param VID vendor id
   */
  public static void addNewHardware(int PID, int VID) {
    // Static, so it works before init(). The arguments come product id first, and the registry
    // takes the vendor id first.
    KnownDeviceRegistry.registerDevice(VID, PID);
  }

  /**
   * User to disconnect all the connevted usb device
   *
   * @param context application context
   */
  public void close(@NonNull Context context) {
    // getConnectedDevices() returns a copy, so disconnect() can remove entries from connections
    // while this loop runs.
    List<UsbDevice> devices = getConnectedDevices();
    for (UsbDevice dev : devices) {
      disconnect(dev);
    }
    unregisterUsbReceiver(context);
  }

  /**
   * User to disconnect the specified usb device
   *
   * @param usbDevice usb device
   */
  public void disconnect(@NonNull UsbDevice usbDevice) {
    // Callbacks are cleared first, so no data or modem events are delivered while the ports are
    // reset.
    Logger.log("disconnect " + usbDevice.getDeviceName());
    removeDataCallback(usbDevice);
    // If the device isn't connected, count stays 0 and the loop is skipped, but the stores are
    // still cleared.
    int count = 0;
    try {
      count = getSerialCount(usbDevice);
    } catch (Exception e) {
      e.printStackTrace();
    }
    for (int i = 0; i < count; i++) {
      byte currentModem;
      try {
        currentModem = ByteModemStore.getInstance().getModem(usbDevice, i);
      } catch (UartLibException e) {
        Logger.log(e.getMessage());
        currentModem = 0;
      }
      // A port whose cached modem value is 0, or can't be read, is left alone. Only the other
      // ports get DTR and RTS dropped and their settings reset.
      if (currentModem == 0) {
        continue;
      }
      try {
        setDTR(usbDevice, i, false);
        setRTS(usbDevice, i, false);
        // 115200 baud, 8 data bits, 1 stop bit, parity 0 (none), no flow control.
        setSerialParameter(usbDevice, i, 115200, 8, 1, 0, false);
      } catch (Exception e) {
        Logger.log(e.getMessage());
      }
    }
    // The stores are cleared only after the loop, because the loop reads ByteModemStore.
    ByteModemStore.getInstance().remove(usbDevice);
    IntModemStore.getInstance().remove(usbDevice);
    // Closed and removed last, because setDTR, setRTS and setSerialParameter above need the port
    // in connections.
    UartPort port = connections.get(usbDevice);
    if (port != null) {
      port.close();
      connections.remove(usbDevice);
    }
  }

  /**
   * Enable or disable the specified GPIO pin and set its direction
   * @param usbDevice the usb device you want to operate
   * @param GPIONumber the gpio number you want to set
   * @param GPIOEnable enable the gpion pin you set
   * @param GPIODir gpio direction
   * @return success or not
   * @throws Exception when GPIO isn't supported or the device isn't connected
   */
  public boolean enableGPIO(UsbDevice usbDevice, int GPIONumber, boolean GPIOEnable, GPIO_DIR GPIODir) throws Exception {
    // 判断是否了支持GPIO功能
    boolean isSupport = isSupportGPIOFeature(usbDevice);
    // isSupportGPIOFeature() already throws UartLibException for an unconnected device, so that
    // error is raised before "Not support GPIO!".
    if (!isSupport){
      throw new Exception("Not support GPIO!");
    }
    // 判断设备是否连接成功
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    return port.configureGpio(GPIONumber, GPIOEnable, GPIODir);
  }
  /**
   * User to enum the device attached on the usb host, it return ArrayList
   *
   * @return device list
   * @throws Exception when usb manager is none
   */
  public ArrayList<UsbDevice> enumDevice() throws Exception {
    // usbManager is only set by init().
    if (usbManager == null) {
      throw new UartLibException("invoke method init() firstly in Application");
    }
    return UsbDeviceUtils.getChipDevices(usbManager);
  }

  /**
   * Get the chip type of device.
   * 返回指定设备的芯片类型
   *
   * @param usbDevice usb设备
   * @return chip type, or null when it is unknown and the device isn't connected
   */
  public ChipModel getChipType(@NonNull UsbDevice usbDevice) {
    // A cached type is returned even when the device isn't connected. Without one, detection needs
    // the open port's connection.
    ChipModel type = ChipTypeDetector.getCachedType(usbDevice);
    if (type == null) {
      UartPort port = connections.get(usbDevice);
      if (port == null) {
        Logger.log("the usb device isn't connected");
        return null;
      }
      UsbDeviceConnection connection = port.getConnection();
      type = ChipTypeDetector.getChipType(connection, usbDevice);
    }
    return type;
  }

  /**
   * User to get the list of devices which has been connected.
   * it return ArrayList to user
   *
   * @return connected device list
   */
  public ArrayList<UsbDevice> getConnectedDevices() {
    // Returned as a new list, so changing it doesn't touch connections.
    Set<UsbDevice> keys = connections.keySet();
    ArrayList<UsbDevice> list = new ArrayList<>(keys);
    Logger.log("current connected device count:" + list.size());
    return list;
  }

  /**
   * 读取gpio的电位
   * @param usbDevice
   * @throws Exception
   * @return gpio value
   */
  public GPIO_VALUE getGPIOVal(UsbDevice usbDevice, int GPIONumber) throws Exception {
    // 判断是否了支持GPIO功能
    boolean isSupport = isSupportGPIOFeature(usbDevice);
    if (!isSupport){
      throw new Exception("Not support GPIO!");
    }
    // 判断设备是否连接成功
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    return port.readGpio(GPIONumber);
  }

  /**
   * user to get the cnt of COM,
   *
   * @param usbDevice usb device
   * @return the cnt of COMs, 1 for one COM and 2 for two COMs
   * @throws Exception when the usb-device hasn't been connected
   */
  public int getSerialCount(@NonNull UsbDevice usbDevice) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    return port.getChipInfo().getSerialCount();
  }

  /**
   * User invoke this method to permit using the usb
   *
   * @param context application context
   */
  public void init(Application context) {
    // Must run before enumDevice(), openDevice() and requestPermission(), which throw
    // UartLibException while usbManager is null.
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    registerUsbReceiver(context);
  }

  /**
   * To judge whether the usb device is connected
   *
   * @param usbDevice usb device
   * @return whether the usb device is connected
   */
  public boolean isConnected(@NonNull UsbDevice usbDevice) {
    UartPort port = connections.get(usbDevice);
    // An entry whose port is no longer opened counts as not connected, and openDevice() then
    // replaces it with a new port.
    return port != null && port.isOpened();
  }

  /**
   * 查询指定usb设备是否支持GPIO
   * @param usbDevice 需要查询的usb设备
   * @return 是否支持
   * @throws Exception
   */
  public boolean isSupportGPIOFeature(UsbDevice usbDevice) throws Exception {
    // Throws instead of returning false when the device isn't connected.
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    return port.isGpioSupported();
  }
  /**
   * @param usbDevice usb device
   * @return 是否成功
   * @throws UartLibException when usb manager is null
   * @throws NoPermissionException when hasn't permission
   * @throws ChipException when open port error
   */
  public boolean openDevice(@NonNull UsbDevice usbDevice) throws UartLibException, NoPermissionException, ChipException {
    // Checks run in order: init, then permission, then open. Each failure has its own exception
    // type.
    if (usbManager == null) {
      throw new UartLibException("invoke method init() firstly in Application");
    }
    if (!UsbDeviceUtils.hasUsbPermission(usbManager, usbDevice)) {
      throw new NoPermissionException("No permission: " + usbDevice.toString());
    }
    // For a device that is already open, this returns true without reopening it.
    if (!isConnected(usbDevice)) {
      UartPort port = new UartPort(usbManager, usbDevice);
      port.open();
      // Stored only after open() succeeds; if open() throws, connections is unchanged.
      connections.put(usbDevice, port);
    }
    return true;
  }

  public List<GPIO_Status> queryAllGPIOStatus(UsbDevice usbDevice) throws Exception {
    // 判断是否了支持GPIO功能
    boolean isSupport = isSupportGPIOFeature(usbDevice);
    if (!isSupport){
      throw new Exception("Not support GPIO!");
    }
    // 判断设备是否连接成功
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    return port.getAllGpioStatus();
  }

  public int queryGPIOCount(UsbDevice usbDevice) throws Exception {
    // 判断是否了支持GPIO功能
    boolean isSupport = isSupportGPIOFeature(usbDevice);
    if (!isSupport){
      throw new Exception("Not support GPIO!");
    }
    // 判断设备是否连接成功
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    return port.getGpioCount();
  }
  public GPIO_Status queryGPIOStatus(UsbDevice usbDevice, int index) throws Exception {
    // 判断是否了支持GPIO功能
    boolean isSupport = isSupportGPIOFeature(usbDevice);
    if (!isSupport){
      throw new Exception("Not support GPIO!");
    }
    // 判断设备是否连接成功
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    return port.getGpioStatus(index);
  }
  /**
   * To get the error count of specified serial port
   *
   * @param usbDevice  usb device
   * @param COMIndex   the serial you want to test
   * @param errorCause the error type you want to test
   * @return the count of [errorCause]
   * @throws UartLibException         when the device isn't connected
   * @throws ChipException            when the [COMIndex] not in the range or some errors occur
   */
  public int querySerialErrorCount(@NonNull UsbDevice usbDevice, int COMIndex, @NonNull SerialErrorType errorCause) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    int cnt = port.getChipInfo().getSerialCount();
    // Valid indexes run from 0 to count-1. For example, a count of 2 allows 0 and 1.
    if (COMIndex < 0 || COMIndex >= cnt) {
      throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", cnt));
    }
    return port.getSerialError(COMIndex, errorCause);
  }

  /**
   * To read the data like [ byte[]] from serial port
   *
   * @param usbDevice usb device
   * @param COMIndex  the serial you want to set
   * @return buffer
   * @throws ChipException when the device isn't connected
   * @deprecated
   */
  @Deprecated
  public byte[] readData(@NonNull UsbDevice usbDevice, int COMIndex) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new ChipException("this device isn't connected");
    }
    return port.readAvailable(COMIndex);
  }

  /**
   * To register data receiver callback
   *
   * @param usbDevice the usb-device you want to set
   * @param callback  the callback you want to register
   * @throws ChipException when the specified usb device hasn't been connected
   */
  public void registerDataCallback(@NonNull UsbDevice usbDevice, IDataCallback callback) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new ChipException("the device isn't connected");
    }
    // Replaces any earlier callback on this port; removeDataCallback() clears it by passing null.
    port.setDataCallback(callback);
    Logger.log("register data callback");
  }

  /**
   * Unlike registerDataCallback(), an unconnected device raises UartLibException here, not
   * ChipException.
   */
  public void registerModemStatusCallback(@NonNull UsbDevice usbDevice, IModemStatus callback) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    port.setModemStatusListener(callback);
    Logger.log("register modem callback");
  }


  /**
   * Set value of specified GPIO number
   *
   * @param usbDevice   usb device
   * @param GPIONumber  the gpio number you want to set
   * @param gpioValue   the value to set
   * @return success or not
   * @throws Exception        when GPIO isn't supported
   * @throws UartLibException when the device isn't connected
   */

public boolean setGPIOVal(UsbDevice usbDevice, int GPIONumber, GPIO_VALUE gpioValue) throws Exception {
  // 判断是否了支持GPIO功能
  boolean isSupport = isSupportGPIOFeature(usbDevice);
  if (!isSupport){
    throw new Exception("Not support GPIO!");
  }
  // 判断设备是否连接成功
  UartPort port = connections.get(usbDevice);
  if (port == null) {
    throw new UartLibException("the usbDevice isn't connected");
  }
  return port.setGpioValue(GPIONumber, gpioValue);
}

  /**
   * To cancel receiving data from serial port
   *
   * @param usbDevice the usb-device you want to set
   */
  public void removeDataCallback(@NonNull UsbDevice usbDevice) {
    // Does nothing for a device that isn't in connections. It also clears the modem status
    // listener.
    UartPort port = connections.get(usbDevice);
    if (port != null) {
      port.setDataCallback(null);
      port.setModemStatusListener(null);
      Logger.log("remove data callback");
    }
  }

  /**
   * To request usb permission
   *
   * @param context   application context
   * @param usbDevice the usb-device you want to request
   */
  public void requestPermission(@NonNull Context context, @NonNull UsbDevice usbDevice) throws Exception {
    if (usbManager == null) {
      throw new UartLibException("invoke method init() firstly in Application");
    }
    if (!UsbDeviceUtils.hasUsbPermission(usbManager, usbDevice)) {
      // Each request takes a new code from the counter, which starts at 110. No request is made
      // when permission is already held.
      UsbDeviceUtils.requestUsbPermission(usbManager, context, usbDevice, permissionRequestCode.getAndIncrement());
    }
  }

  /**
   * To set the serial BREAK signal of the specified serial port
   *
   * @param usbDevice  usb device
   * @param COMIndex   the serial you want to set
   * @param setBreakOn whether set the BREAK signal on the specified serial,
   *                   true for true && false for false
   * @return success or not
   * @throws ChipException            when the [COMIndex] not in the range
   * @throws UartLibException         when the device isn't connected
   */
  public boolean setBreak(@NonNull UsbDevice usbDevice, int COMIndex, boolean setBreakOn) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    int cnt = port.getChipInfo().getSerialCount();
    if (COMIndex < 0 || COMIndex >= cnt) {
      throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", cnt));
    }
    return port.setBreak(COMIndex, setBreakOn);
  }

  /**
   * To set the serial Data Terminal Ready (DTR)  signal of the specified serial port
   *
   * @param usbDevice usb device
   * @param COMIndex  the serial of the usb device you want to set
   * @param setDTROn  whether set the DTR signal on the specified serial,
   *                  true for true && false for false
   * @return success or not
   * @throws ChipException            when the [COMIndex] not in the range
   * @throws UartLibException         when the device isn't connected
   */
  public boolean setDTR(@NonNull UsbDevice usbDevice, int COMIndex, boolean setDTROn) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    int cnt = port.getChipInfo().getSerialCount();
    if (COMIndex < 0 || COMIndex >= cnt) {
      throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", cnt));
    }
    return port.setDtr(COMIndex, setDTROn);
  }

  /**
   * To change the serial Request To Send (RTS)  signal of the specified serial port
   *
   * @param usbDevice usb device
   * @param COMIndex  the serial you want to set
   * @param setRTSOn  whether set the RTS signal on the specified serial,
   *                  true for true && false for false
   * @return success or not
   * @throws ChipException            when the [COMIndex] not in the range
   * @throws UartLibException         when the device isn't connected
   */
  public boolean setRTS(@NonNull UsbDevice usbDevice, int COMIndex, boolean setRTSOn) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    int cnt = port.getChipInfo().getSerialCount();
    if (COMIndex < 0 || COMIndex >= cnt) {
      throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", cnt));
    }
    return port.setRts(COMIndex, setRTSOn);
  }

  /**
   * Set serial port parameters like baud rate and data bits
   *
   * @param usbDevice    usb device
   * @param COMPortIndex the serial you want to set
   * @param baudRate     baud rate, like 115200
   * @param dataBit      data bit, 8 or 5
   * @param stopBit      stop bit, 1 or 2
   * @param parity       0 for none, 1 for odd, 2 for even
   * @param flowControl  true for enable flow control, false for disable
   * @return success or not
   * @throws ChipException            when the [COMPortIndex] not in the range
   * @throws UartLibException         when the device isn't connected
   */
  public boolean setSerialParameter(@NonNull UsbDevice usbDevice, int COMPortIndex, int baudRate,
                                    int dataBit, int stopBit, int parity, boolean flowControl) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    int cnt = port.getChipInfo().getSerialCount();
    if (COMPortIndex < 0 || COMPortIndex >= cnt) {
      throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", cnt));
    }
    return port.configure(COMPortIndex, baudRate, dataBit, stopBit, parity, flowControl);
  }

  public void setUsbStateListener(IUsbStateChange listener) {
    this.stateListener = listener;
  }

  @Override
  public void usbDeviceAttach(UsbDevice device) {
    Logger.log(String.format(Locale.getDefault(), "device %s attach", device.getDeviceName()));
    if (stateListener != null) {
      stateListener.usbDeviceAttach(device);
    }
  }

  @Override
  public void usbDeviceDetach(UsbDevice device) {
    Logger.log(String.format(Locale.getDefault(), "device %s detach", device.getDeviceName()));
    // when device detach, we should disconnect with it
    cleanupDevice(device);
    if (stateListener != null) {
      stateListener.usbDeviceDetach(device);
    }
  }

  @Override
  public void usbDevicePermission(UsbDevice device, boolean isGranted) {
    // The result is only passed on; the device is not opened automatically when permission is
    // granted.
    if (stateListener != null) {
      stateListener.usbDevicePermission(device, isGranted);
    }
  }

  private void unregisterUsbReceiver(@NonNull Context context) {
    context.unregisterReceiver(receiver);
    receiver = null;
  }

  public static WCHUARTManager getInstance() {
    if (instance == null) {
      synchronized (WCHUARTManager.class) {
        if (instance == null) {
          instance = new WCHUARTManager();
        }
      }
    }
    return instance;
  }

  /**
   * To write data to serial port
   *
   * @param usbDevice  usb device
   * @param COMIndex   the serial you want to set
   * @param buffer     buffer to be write
   * @param dataOffset offset
   * @param dataLength length
   * @return data length actual written
   * @throws ChipException    when no such COM
   * @throws UartLibException when the device isn't connected and other reasons
   */
  public int writeData(@NonNull UsbDevice usbDevice, int COMIndex, byte[] buffer, int dataOffset, int dataLength) throws Exception {
    UartPort port = connections.get(usbDevice);
    if (port == null) {
      throw new UartLibException("the usbDevice isn't connected");
    }
    int cnt = port.getChipInfo().getSerialCount();
    if (COMIndex < 0 || COMIndex >= cnt) {
      throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", cnt));
    }
    return port.write(COMIndex, buffer, dataOffset, dataLength);
  }

  /**
   * Static and volatile, so the value is shared by all callers and visible across threads. It is 0
   * until setReadTimeout() is called.
   */
  public static int getReadTimeout() {
    return readTimeout;
  }

  public static boolean isDebugMode() {
    return debugMode;
  }

  /**
   * Static and volatile like readTimeout; false until set.
   */
  public static void setDebug(boolean debug) {
    WCHUARTManager.debugMode = debug;
  }

  public static void setReadTimeout(int readTimeout) {
    WCHUARTManager.readTimeout = readTimeout;
  }
}
