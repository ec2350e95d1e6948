package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replaces the receipt printer vendor SDK's service (not served by any registry), written from
 * utils.PrintPlugin's calls, not from the vendor's code. Its binder holds one printer connection:
 * a TCP socket to a network printer or an RFCOMM serial-port-profile socket to a Bluetooth one.
 * Every call runs in turn on one worker thread, and its TaskCallback is answered on that thread
 * with the real outcome (PrintPlugin's callbacks hand their answer to the WebView by posting).
 */
public class PosprinterService extends Service {

    private static final String TAG = PosprinterService.class.getSimpleName();
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final PrinterBinder binder = new PrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private interface Task {
        boolean run() throws Exception;
    }

    private static class PrinterBinder extends Binder implements IMyBinder {
        private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        });
        private Closeable link;
        private InputStream in;
        private OutputStream out;

        private void submit(final TaskCallback callback, final Task task) {
            worker.execute(() -> {
                boolean succeeded;
                try {
                    succeeded = task.run();
                } catch (Exception e) {
                    Log.e(TAG, "printer connection", e);
                    close();
                    succeeded = false;
                }
                if (succeeded) {
                    callback.OnSucceed();
                } else {
                    callback.OnFailed();
                }
            });
        }

        /** Closes the connection; false when there was none. */
        private boolean close() {
            Closeable old = link;
            link = null;
            in = null;
            out = null;
            if (old == null) {
                return false;
            }
            try {
                old.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
            return true;
        }

        @Override
        public void ConnectBtPort(final String address, TaskCallback callback) {
            submit(callback, () -> {
                close();
                BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                link = socket;
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
                return true;
            });
        }

        @Override
        public void ConnectNetPort(final String address, final int port, TaskCallback callback) {
            submit(callback, () -> {
                close();
                Socket socket = new Socket(address, port);
                link = socket;
                in = socket.getInputStream();
                out = socket.getOutputStream();
                return true;
            });
        }

        @Override
        public void CheckLinkedState(TaskCallback callback) {
            submit(callback, () -> link != null);
        }

        @Override
        public void Acceptdatafromprinter(TaskCallback callback, final int timeout) {
            submit(callback, () -> {
                if (in == null) {
                    return false;
                }
                for (int waited = 0; in.available() == 0; waited += 10) {
                    if (waited >= timeout) {
                        return false;
                    }
                    Thread.sleep(10);
                }
                byte[] reply = new byte[in.available()];
                in.read(reply);
                Log.d(TAG, "printer sent " + reply.length + " bytes");
                return true;
            });
        }

        @Override
        public void DisconnetNetPort(TaskCallback callback) {
            submit(callback, this::close);
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            submit(callback, this::close);
        }

        @Override
        public void WriteSendData(TaskCallback callback, final ProcessData processData) {
            submit(callback, () -> {
                if (out == null) {
                    return false;
                }
                for (byte[] data : processData.processDataBeforeSend()) {
                    out.write(data);
                }
                out.flush();
                return true;
            });
        }
    }
}
