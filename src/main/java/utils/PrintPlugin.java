/*
 * Exposes a POS printer service to Weex JavaScript as the printPlugin module, covering Bluetooth
 * and network connections, link checks, disconnects, receipt printing and a list of paired
 * Bluetooth devices. init binds PosprinterService, and the connection callback stores its binder
 * in the static myBinder that the other calls (except findBluetoothDevice) go through. So init
 * must run and the binding must complete before anything else is called. The static IS_CONNECT
 * flag is set from connect and disconnect results and gates print and disconnect. Results reach
 * JavaScript as short strings or JSON through callbacks kept alive for reuse.
 */
package utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.vallaria.wx.App;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WeexModule(lazyLoad = true, name = "printPlugin")
public class PrintPlugin extends WXModule {

    private static String TAG = PrintPlugin.class.getSimpleName();
    /**
     * Shared by all module instances; stays null until onServiceConnected runs.
     */
    public static IMyBinder myBinder;
    /**
     * True after a successful Bluetooth or network connect. Cleared by a failed connect and by
     * disconnect results; checkLinkedState does not change it.
     */
    public static boolean IS_CONNECT = false;
    private BluetoothAdapter bluetoothAdapter;


    /**
     * Static so the binder outlives any one module instance; disconnection only logs and leaves
     * myBinder pointing at the old binder.
     */
    static ServiceConnection mSerconnection = new ServiceConnection() {
        //Activity与Service断开连接时回调该方法
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("myBinder","disconnect");
        }
        //Activity与Service连接成功时回调该方法
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myBinder = (IMyBinder) service;
            Log.e("myBinder","connect");
        }};

    @JSMethod
    public void init(){
        Intent intent=new Intent(App.getWXApplication(), PosprinterService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected, not on return from this call.
        App.getWXApplication().bindService(intent, mSerconnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * 连接蓝牙打印机
     * @param address
     * @param callback
     */
    @JSMethod
    public void connect(String address,final JSCallback callback){
        // The outcome is reported asynchronously: the callback gets "SUCCESS" or "FAIL", and
        // IS_CONNECT is updated first in the success branch.
        myBinder.ConnectBtPort(address, new TaskCallback() {
            @Override
            public void OnSucceed() {
                IS_CONNECT = true;
                Log.d(TAG,"ISCONNECT: true");
                callback.invokeAndKeepAlive("SUCCESS");
            }
            @Override
            public void OnFailed() {
                IS_CONNECT = false;
                callback.invokeAndKeepAlive("FAIL");
                Log.d(TAG,"ISCONNECT: false");
            }
        });
    }




    @JSMethod
    public void checkLinkedState(final JSCallback callback){
        // Reports the binder's link check as "SUCCESS" or "FAIL" without touching IS_CONNECT, so a
        // lost link still leaves print enabled until a disconnect result clears the flag.
        myBinder.CheckLinkedState(new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invokeAndKeepAlive("SUCCESS");
            }
            @Override
            public void OnFailed() {
                callback.invokeAndKeepAlive("FAIL");
            }
        });
    }


    @JSMethod
    public void acceptDataFromPinter( final int timeOut, final JSCallback callback){
        // timeOut is passed straight to the binder; only success or failure reaches JavaScript,
        // not any data received.
        myBinder.Acceptdatafromprinter(new TaskCallback() {
            @Override

            public void OnSucceed() {
                callback.invokeAndKeepAlive("SUCCESS");
            }
            @Override
            public void OnFailed() {
                callback.invokeAndKeepAlive("FAIL");
            }
        }, timeOut);
    }


    @JSMethod
    public void disconnetNetPort(final JSCallback callback){
        // Runs whatever IS_CONNECT says, and clears the flag only on success, unlike disconnect.
        myBinder.DisconnetNetPort(new TaskCallback() {
            @Override
            public void OnSucceed() {
                IS_CONNECT = false;
                callback.invokeAndKeepAlive("SUCCESS");
            }
            @Override
            public void OnFailed() {
                callback.invokeAndKeepAlive("FAIL");
            }
        });
    }


    /**
     * 连接WIFI打印机
     * @param address
     * @param port
     * @param callback
     */
    @JSMethod
    public void connectNet(String address, int port, final JSCallback callback ){
        // Same as connect but for an address and port, with the same flag updates and result
        // strings.
        myBinder.ConnectNetPort(address, port, new TaskCallback() {
            @Override
            public void OnSucceed() {
                IS_CONNECT = true;
                Log.d(TAG,"ISCONNECT: true");
                callback.invokeAndKeepAlive("SUCCESS");
            }

            @Override
            public void OnFailed() {
                IS_CONNECT = false;
                callback.invokeAndKeepAlive("FAIL");
                Log.d(TAG,"ISCONNECT: false");
            }
        });
    }


    /**
     * 断开打印机连接
     * @param callback
     */
    @JSMethod
    public void disconnect(final JSCallback callback){
        // When no connection is recorded it reports "failed" at once without calling the binder;
        // this method answers in lowercase "succeed"/"failed", not "SUCCESS"/"FAIL".
        if (!IS_CONNECT){
            callback.invokeAndKeepAlive("failed");
        }else {
            // Either outcome clears IS_CONNECT, so after a failed disconnect print stays blocked
            // until a new connect succeeds.
            myBinder.DisconnectCurrentPort(new TaskCallback() {
                @Override
                public void OnSucceed() {
                    IS_CONNECT = false;
                    callback.invokeAndKeepAlive("succeed");
                }
                @Override
                public void OnFailed() {
                    IS_CONNECT = false;
                    callback.invokeAndKeepAlive("failed");
                }
            });
        }


    }


    /**
     * 发送数据进行打印
     * @param msg
     * @param callback
     */
    @JSMethod
    public void print(final String msg,final  JSCallback callback) {
        // Reports "FAIL" without touching the binder when no connection has been recorded.
        if (!IS_CONNECT) {
            callback.invokeAndKeepAlive("FAIL");
        } else {
            myBinder.WriteSendData(new TaskCallback() {
                @Override
                public void OnSucceed() {
                    callback.invokeAndKeepAlive("SUCCESS");
                }
                @Override
                public void OnFailed() {
                    callback.invokeAndKeepAlive("FAIL");
                }
            }, new ProcessData() {
                @Override
                public List<byte[]> processDataBeforeSend() {
                    List<byte[]> list = new ArrayList<byte[]>();
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        JSONArray jsonArray = jsonObject.getJSONArray("print");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject info = jsonArray.getJSONObject(i);
                            list.add(DataForSendToPrinterPos80.initializePrinter());
                            list.add(DataForSendToPrinterPos80.setAbsolutePrintPosition(0, 0));
                            if (!info.isNull("fontSize")) {
                                list.add(DataForSendToPrinterPos80.selectCharacterSize(info.getInt("fontSize")));
                            }
                            list.add(StringUtils.strTobytes(info.getString("text")));
                            list.add(DataForSendToPrinterPos80.printAndFeedLine());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Trailer added to every job: five blank lines, a final feed, then the cut
                    // command with mode 0.
                    list.add(StringUtils.strTobytes("\n\n\n\n\n"));
                    list.add(DataForSendToPrinterPos80.printAndFeedLine());
                    list.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(0));
                    return list;
                }

            });
        }
    }



    @JSMethod
    public void findBluetoothDevice(JSCallback callback){
        // Every branch answers through the callback. It gives status false with a message when
        // there is no Bluetooth adapter or it is off, otherwise status true with
        // BluetoothDeviceList. Only already-paired devices are listed; no discovery is started.
        try {
            JSONObject jsonObject = new JSONObject();
            // 1、获取蓝牙Adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                jsonObject.put("status",false);
                jsonObject.put("message","不支持蓝牙");
                callback.invokeAndKeepAlive(jsonObject.toString());
            } else if (!bluetoothAdapter.isEnabled()){//若蓝牙未开启，提示并返回
                jsonObject.put("status",false);
                jsonObject.put("message","蓝牙未开启");
                Log.d(TAG,jsonObject.toString());
                callback.invokeAndKeepAlive(jsonObject.toString());
            } else {
                // 查看已配对设备
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                JSONArray jsonArray = new JSONArray();
                if (devices.size() > 0) {
                    for (Iterator<BluetoothDevice> it = devices.iterator(); it.hasNext();) {
                        BluetoothDevice device = it.next();
                        // Each entry is the device name, a newline, then its hardware address; an
                        // empty bonded set still returns status true with an empty array.
                        jsonArray.put(device.getName() + '\n' + device.getAddress());
                    }
                }
                jsonObject.put("status",true);
                jsonObject.put("BluetoothDeviceList",jsonArray);
                callback.invokeAndKeepAlive(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A hand-written JSON string, so this fallback needs no JSONObject calls.
            callback.invokeAndKeepAlive("{\"status\":false,\"message\":\"出错了\"}");
        }
    }




}
