/*
 * Keeps one RFCOMM link to a peer and reports its state to the caller's Handler. Three worker
 * threads do the blocking work: AcceptThread waits on the server socket, ConnectThread dials a
 * device, and ConnectedThread reads and writes the open socket. Whichever gets a socket first
 * calls connected, which cancels the others and starts the reader. The thread fields and state
 * change only under the service's monitor. The threads report back through connectionFailed and
 * connectionLost, which act only while that thread is still the current one.
 */
package com.dalmedex.mopomon.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth RFCOMM link between two phones running the app. Both sides use the same service
 * record, so one side listens (start) and the other connects to it (connect). The handler gets
 * MESSAGE_STATE_CHANGE with arg1 the new state, and MESSAGE_READ with arg1 the byte count and obj
 * the bytes read.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	
	// The service record both sides use
	private static final String NAME = "Mopomon";
	private static final UUID MY_UUID = UUID.fromString("4f0a4c51-dc4f-4a96-889f-874a494e98ba");
	
	// Handler message constants, as the callers' handlers read them
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_READ = 2;
	
	// States
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	
	private final BluetoothAdapter adapter;
	private final Handler handler;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	/**
	 * Changed only through setState, so every change also reaches the handler.
	 */
	private int state = STATE_NONE;
	
	public BluetoothService(Context context, Handler handler) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
	}
	
	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}
	
	public synchronized int getState() {
		return state;
	}
	
	/**
	 * Drops any link and listens for a peer.
	 */
	public synchronized void start() {
		// cancelLink drops a dial or a link but keeps a running AcceptThread. Calling start again
		// while listening therefore does not open a second server socket.
		cancelLink();
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		setState(STATE_LISTEN);
	}
	
	/**
	 * Drops any link and connects to the device; listening goes on until a link is made.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// The AcceptThread keeps running, so whichever of this dial and an incoming peer reaches
		// connected first wins, and the other is cancelled there.
		cancelLink();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}
	
	private synchronized void connected(BluetoothSocket socket) {
		// This runs on the worker thread that holds the new socket. cancelLink would close a
		// dialing socket still held in connectThread, which is why ConnectThread clears that field
		// before calling here.
		cancelLink();
		// Closing the server socket makes a pending accept throw, so that thread logs and ends and
		// only one link exists at a time.
		cancelAccept();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		setState(STATE_CONNECTED);
	}
	
	public synchronized void stop() {
		cancelLink();
		cancelAccept();
		setState(STATE_NONE);
	}
	
	/**
	 * Sends the bytes when connected.
	 */
	public void write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			// The state check and the read of connectedThread happen under the lock. The write
			// itself runs outside it, so a blocking write does not hold up state changes.
			if (state != STATE_CONNECTED)
				return;
			thread = connectedThread;
		}
		thread.write(out);
	}
	
	private void cancelLink() {
		// Closing the socket makes the pending connect throw. The thread then calls
		// connectionFailed, which finds the field already null and leaves the state alone.
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}
	
	private void cancelAccept() {
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}
	
	/**
	 * A connect that failed, unless it was cancelled: back to listening, or to none.
	 */
	private synchronized void connectionFailed(ConnectThread thread) {
		// The identity check turns reports from replaced or cancelled threads into no-ops; whoever
		// replaced the field has already set the state.
		if (connectThread == thread) {
			connectThread = null;
			// For example, a failed dial made after start goes back to STATE_LISTEN, because the
			// AcceptThread is still up.
			setState(acceptThread != null ? STATE_LISTEN : STATE_NONE);
		}
	}
	
	/**
	 * The link is gone, unless it was dropped on purpose.
	 */
	private synchronized void connectionLost(ConnectedThread thread) {
		if (connectedThread == thread) {
			connectedThread = null;
			setState(STATE_NONE);
		}
	}
	
	/**
	 * Waits for one peer to connect.
	 */
	private class AcceptThread extends Thread {
		private BluetoothServerSocket serverSocket;
		
		public AcceptThread() {
			try {
				serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "Listen failed", e);
			}
		}
		
		@Override
		public void run() {
			// If the server socket could not be made, the thread ends without accepting anyone.
			if (serverSocket == null)
				return;
			try {
				// accept blocks until a peer connects or cancel closes the socket. Only one peer
				// is ever taken, since connected closes this server socket.
				connected(serverSocket.accept());
			} catch (IOException e) {
				Log.d(TAG, "Accept ended: " + e.getMessage());
			}
		}
		
		public void cancel() {
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Close of server socket failed", e);
			}
		}
	}
	
	/**
	 * Connects to one device.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket socket;
		
		public ConnectThread(BluetoothDevice device) {
			try {
				socket = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "Socket create failed", e);
			}
		}
		
		@Override
		public void run() {
			try {
				// connect blocks. The catch takes any Exception, so a null socket left by a failed
				// create also ends here as a failed connect.
				socket.connect();
			} catch (Exception e) {
				Log.e(TAG, "Connect failed", e);
				cancel();
				connectionFailed(this);
				return;
			}
			// Done with connecting: connected() must not close this socket
			synchronized (BluetoothService.this) {
				connectThread = null;
			}
			connected(socket);
		}
		
		public void cancel() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Close of socket failed", e);
			}
		}
	}
	
	/**
	 * Reads from the link until it is gone, and writes to it.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream inputStream;
		private OutputStream outputStream;
		
		public ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			try {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "Socket streams not there", e);
			}
		}
		
		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			try {
				// read blocks until data arrive. The loop ends on -1 at end of stream or on an
				// IOException, for instance after cancel closes the socket, and either way
				// connectionLost is called.
				while ((bytes = inputStream.read(buffer)) != -1) {
					// A copy, as the buffer is read into again before the handler runs
					handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.d(TAG, "Link ended: " + e.getMessage());
			}
			// After cancel from connected or stop, the field no longer points here, so this call
			// changes nothing.
			connectionLost(this);
		}
		
		public void write(byte[] out) {
			try {
				outputStream.write(out);
			} catch (IOException e) {
				Log.e(TAG, "Write failed", e);
			}
		}
		
		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Close of socket failed", e);
			}
		}
	}
}
