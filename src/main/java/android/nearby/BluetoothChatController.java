/*
 * Keeps a single Bluetooth RFCOMM chat link and reports its progress to the caller's Handler.
 * start listens through AcceptThread, connect dials through ConnectThread, and either path ends in
 * connected, which cancels the other threads and starts ConnectedThread on the socket. The thread
 * fields and state are shared by the caller and the worker threads, and they are only changed
 * under the controller's lock. A worker checks whether it is still the current thread before
 * acting, so one that was replaced or cancelled closes its socket and stays quiet. A failed
 * connect or a lost link goes through linkEnded back to listening.
 */
package android.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one RFCOMM chat link: a thread listens for peers, one connects to a peer, and one reads
 * and writes the connected socket. Each change is reported to the handler: 1 state (arg1), 2
 * bytes read (arg1 count, obj buffer), 3 bytes written (obj), 4 peer ("device_address"), 5 toast
 * ("toast").
 */
public class BluetoothChatController
{
    // States: 0 none, 1 listening, 2 connecting, 3 connected.
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final UUID serviceUuid;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Written only through setState, so every change reaches the handler as a message.
     */
    private int state = STATE_NONE;

    public BluetoothChatController(Context context, Handler handler)
    {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.handler = handler;
        // UUID.fromString throws IllegalArgumentException if the string is not a UUID, so
        // construction fails then. Listening and dialing share this value, so both ends of a chat
        // must use the same one.
        this.serviceUuid = UUID.fromString(Native.getCachedServiceUuid(true));
    }

    private synchronized void setState(int state)
    {
        this.state = state;
        // arg1 carries the new state; arg2 is unused and set to -1.
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState()
    {
        return state;
    }

    /**
     * Always called with the controller lock held; it leaves the accept thread alone, so a
     * listening controller keeps listening.
     */
    private void cancelLink()
    {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Drops any link and listens for peers.
     */
    public synchronized void start()
    {
        cancelLink();
        // Only one accept thread exists; a second start keeps the running one rather than opening
        // another server socket.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure)
    {
        // Any current dial or link is closed first, so at most one ConnectThread runs. A running
        // AcceptThread stays, so an incoming peer can still win while the state is
        // STATE_CONNECTING.
        cancelLink();
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
    {
        // Both connect paths end here under the lock, so stale threads are cancelled before the
        // new ConnectedThread is stored. Example: a dial is running when a peer is accepted;
        // connected cancels the ConnectThread and nulls the field. If the dial later succeeds, it
        // finds connectThread != this and closes its socket; if it fails, linkEnded ignores it.
        cancelLink();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        // The peer address is sent before STATE_CONNECTED, so the handler knows who the link is
        // with by the time it sees the state.
        Message message = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_address", device.getAddress());
        message.setData(bundle);
        handler.sendMessage(message);

        setState(STATE_CONNECTED);
    }

    public synchronized void stop()
    {
        // Unlike start, this also cancels the accept thread, and nulling the fields makes
        // linkEnded ignore the threads as they end.
        cancelLink();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        setState(STATE_NONE);
    }

    public void write(byte[] out)
    {
        ConnectedThread thread;
        // The state check and the thread read happen under the lock, but the write itself runs
        // outside it, so a slow socket does not block state changes. If the link closes in
        // between, the write fails and only a toast is sent.
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                // When not connected, the bytes are dropped without any message.
                return;
            }
            thread = connectedThread;
        }
        thread.write(out);
    }

    private void toast(String text)
    {
        Message message = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * A failed connect or a lost link goes back to listening, unless the controller was stopped.
     */
    private synchronized void linkEnded(Thread thread, String text)
    {
        // A thread that was cancelled or replaced no longer matches either field, so stopping or
        // reconnecting triggers no toast and no restart.
        if (thread == connectThread || thread == connectedThread) {
            toast(text);
            // start re-enters the lock already held, since Java monitors are reentrant, then
            // cancels the ended link and listens again.
            start();
        }
    }

    /**
     * Close errors are dropped; every caller is already ending a socket.
     */
    private static void close(java.io.Closeable closeable)
    {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    private final class AcceptThread extends Thread
    {
        private BluetoothServerSocket serverSocket;
        private volatile boolean cancelled;

        @Override
        public void run()
        {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("Nearby", serviceUuid);
            } catch (IOException e) {
                toast("Unable to listen: " + e.getMessage());
                return;
            }
            // cancel may run before serverSocket is assigned, when it has nothing to close. This
            // check closes the new server socket, and the loop below is then skipped.
            if (cancelled) {
                close(serverSocket);
            }
            while (!cancelled) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // accept throws once cancel closes the server socket, and that ends the
                    // thread.
                    break;
                }
                synchronized (BluetoothChatController.this) {
                    // An accepted socket becomes the link only while listening or dialing; after
                    // cancel, or once connected, it is closed.
                    if (!cancelled && (state == STATE_LISTEN || state == STATE_CONNECTING)) {
                        // connected cancels this thread and sets cancelled, so the loop ends after
                        // this pass.
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        close(socket);
                    }
                }
            }
        }

        void cancel()
        {
            cancelled = true;
            close(serverSocket);
        }
    }

    private final class ConnectThread extends Thread
    {
        private final BluetoothDevice device;
        private final boolean secure;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure)
        {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run()
        {
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(serviceUuid)
                        : device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                // A running discovery slows the connection, so it is stopped before connect
                // blocks.
                adapter.cancelDiscovery();
                socket.connect();
            } catch (IOException e) {
                // socket is still null if creating it failed; close skips null.
                close(socket);
                linkEnded(this, "Unable to connect device");
                return;
            }
            synchronized (BluetoothChatController.this) {
                // If this thread was replaced or cancelled while dialing, the new socket is closed
                // rather than used.
                if (connectThread != this) {
                    close(socket);
                    return;
                }
                // Cleared before connected, so the cancelLink inside it does not close the socket
                // that just connected.
                connectThread = null;
                connected(socket, device);
            }
        }

        void cancel()
        {
            close(socket);
        }
    }

    private final class ConnectedThread extends Thread
    {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket)
        {
            this.socket = socket;
        }

        @Override
        public void run()
        {
            // One buffer is reused across reads, so each message carries a copy sized to the bytes
            // read. A read of -1 means the peer closed, and it is handled like an error.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    int bytes = in.read(buffer);
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    // Example: a 5-byte read sends message 2 with arg1 5 and a 5-byte array.
                    handler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                linkEnded(this, "Device connection was lost");
            }
        }

        void write(byte[] bytes)
        {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
                // The caller's own array is the message object, so changing it after write changes
                // what the handler sees.
                handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
            } catch (IOException e) {
                // A failed write only sends a toast; the link stays until the read loop fails.
                toast("Unable to send: " + e.getMessage());
            }
        }

        void cancel()
        {
            // Closing the socket makes the blocked read throw, which ends run through linkEnded.
            close(socket);
        }
    }
}
