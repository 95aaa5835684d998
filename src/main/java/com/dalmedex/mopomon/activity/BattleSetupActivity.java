/*
 * Runs the battle lobby. Scanning renames the local Bluetooth adapter to the zero-padded Mopomon
 * id framed by carets, starts BluetoothService and discovery, and lists every device named that
 * way, using the local MopomonModel or a server lookup for unknown ids. Tapping a row makes this
 * side the initiator: it connects, sends a connect header and waits up to 15 seconds for an
 * accept, while the peer answers through a yes/no dialog. An accepted request posts a PVP battle
 * and opens PVPBattleActivity; the PVM button posts a PVM battle instead. The flags isRequestable,
 * isInitiator and isAccepted decide which messages are acted on.
 */
package com.dalmedex.mopomon.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.model.MopomonModel;
import com.dalmedex.mopomon.thread.BluetoothService;
import com.dalmedex.mopomon.thread.HttpService;
import com.dalmedex.mopomon.utility.BluetoothRowAdapter;
import com.dalmedex.mopomon.utility.BluetoothRowData;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class   BattleSetupActivity
 * @desc
 * Displays a screen to choose between PVP and PVM battles.
 * Bluetooth discovery will happen here that will search for other Mopomon.
 * It sets the device's bluetooth name to the zero-padded Mopomon id.
 */
public class BattleSetupActivity extends ListActivity
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
	// Static variables and constants
	private static final String TAG = BattleSetupActivity.class.getSimpleName();
	/**
	 * Set to true, so the error log in postMonsterInformationTask is written whenever its catch
	 * block runs.
	 */
	private static final boolean D = true;
		
	// Bundle key for getting bluetooth information of the other player
	public static final String EXTRA_DEVICE_ADDRESS = "bluetooth_address";
	/**
	 * Extra keys put on every intent that opens PVPBattleActivity: the peer's address, whether
	 * this side sent the request, and the peer's Mopomon id as an int.
	 */
	public static final String EXTRA_INITIATOR_FLAG = "initiator_flag";
	public static final String EXTRA_ENEMY_ID 		= "monster_data";
	
	// Handler Message constants
	public static final int MESSAGE_STATE_CHANGE 	= 1;
	/**
	 * Values of Message.what handled by bluetoothServiceHandler; only state changes and reads lead
	 * to any action, while write and toast messages are ignored.
	 */
	public static final int MESSAGE_READ			= 2;
	public static final int MESSAGE_WRITE			= 3;
	public static final int MESSAGE_TOAST			= 4;
	public static final String DEVICE_NAME			= "device_name";
	
	// Mopomon Bluetooth Protocol Constants
	public static final String HEADER_CONNECT = "^mopomon_connect^";
	/**
	 * Message prefixes matched with startsWith in onMessageReceived. A connect message is the
	 * header, a ten-digit id and a 17-character address; an accept is the header and a ten-digit
	 * id; a reject is the bare header.
	 */
	public static final String HEADER_ACCEPT = "^mopomon_accept^";
	public static final String HEADER_REJECT = "^mopomon_reject^";
	public static final String HEADER_SYNC = "^mopomon_sync^";
	
	// Constants for activity result
	private static final int REQUEST_ENABLE_BLUETOOTH = 2;
	
	// Dialog Identifiers
	private final static int DIALOG_BATTLE 	= 1;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Class variables
    private MopomonModel mopomonModel;

    private LayoutInflater layoutInflater;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Created on the first scan and kept afterwards; a stop followed by start is used after a
	 * reject, a declined request or a timeout.
	 */
	private BluetoothService bluetoothService	= null;
	/**
	 * Rows for discovered players; emptied at the start of every scan.
	 */
	private BluetoothRowAdapter adapter;
	/**
	 * The single spinner shown while scanning, requesting or posting a battle; whichever path ends
	 * that wait dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * Maps the padded id to the device address for each server lookup still pending; while it is
	 * non-empty, the end of discovery leaves the spinner up and the scan button disabled.
	 */
	private HashMap<String, String> mopomonBluetoothMap;
	private Button discoverButton;
	private Button pvmButton;
    
	// Boolean identifiers for connecting to other device
	private boolean isRequestable 	= true;
	/**
	 * isRequestable is true while idle and false once a request is sent or received; isInitiator
	 * marks the side that tapped a row; isAccepted, once set by an accept on either side, keeps
	 * the 15-second timeout from resetting and stops lookup results from being stored; isSyncSent
	 * gates handling of the sync header.
	 */
	private boolean isInitiator 	= false;
	private boolean isAccepted 		= false;
	private boolean isSyncSent  	= false; 
	
	// Contains the bluetooth address of the enemy mopomon
	private String enemyAddress;
	/**
	 * enemyId comes from the connect or accept message and is posted as away_mopomon_id; enemyName
	 * is set only when the requester's id is found in the local model.
	 */
	private int enemyId;
	private String enemyName;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Class constructors
	public BattleSetupActivity() {}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity life cycle methods
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_battlesetupactivity);
		
		// Set the window to be fullscreen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // Get a reference to the layout inflater;
	    layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    
	    // Create and setup the array adapter that will display the list of
	    // bluetooth devices that have been discovered via bluetooth discovery.
	    adapter = new BluetoothRowAdapter(this, R.layout.layout_bluetoothlist, R.id.title, new Vector<BluetoothRowData>(), layoutInflater);
	    // Rows are added later by onDeviceDiscovered and postMonsterInformationTask.
	    setListAdapter(adapter);
		getListView().setTextFilterEnabled(true);
	    
	    // Set up the loading dialog
    	dialog = new ProgressDialog(this);
    	// Not cancelable, so the spinner stays until code dismisses it.
    	dialog.setCancelable(false);
    	dialog.setMessage("Loading...");
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dialog.setIndeterminate(true);
	    
	    // Setup a button for discovering mopomon over
	    // bluetooth.
		discoverButton = (Button)findViewById(R.id.discover_button);
	    discoverButton.setOnClickListener(new View.OnClickListener()
	    {
		   	public void onClick(View v)
		   	{
		   		// bluetoothAdapter is assigned further down in onCreate; the listener reads it
		   		// only on a click, after onCreate has returned.
		   		if(!bluetoothAdapter.isEnabled())
		   		{
		   			Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		   			// The result arrives in onActivityResult, which only renames the adapter;
		   			// discovery starts when scan is tapped again.
		   			startActivityForResult(bluetoothIntent, REQUEST_ENABLE_BLUETOOTH);
		   		}
		   		else
		   		{
		   			// Example: id 42 formats to eight spaces and "42", giving "0000000042", so the
		   			// adapter name becomes "^0000000042^"; peers read characters 1 to 10 of this
		   			// name as the id.
		   			String identifier = String.format("%10s", ((MopomonApplication)getApplication()).getMopomonId()).replace(' ', '0');
		   			bluetoothAdapter.setName("^" + identifier + "^");
		   			if(bluetoothService == null)
	   					bluetoothService = new BluetoothService(BattleSetupActivity.this, bluetoothServiceHandler);
		   			
		   			// State 0: service not running yet
		   			if(bluetoothService.getState() == BluetoothService.STATE_NONE)
		   				bluetoothService.start();
		   				
		   			// Discover devices
		   			ensureDiscoverable();
			    	// Clears old rows and disables the scan button until discovery finishes and
			    	// every pending lookup has returned.
			    	discoverDevices();
			    	dialog.show();
		   		}
        	}
        });
	    
	    // Setup a button to move into PVM mode
	    pvmButton = (Button)findViewById(R.id.pvm_button);
	    pvmButton.setOnClickListener(new View.OnClickListener()
	    {
		   	public void onClick(View v)
		   	{
    			// Disables the PVM button and shows the spinner until the server replies in
    			// postShowPVMActivity.
    			preShowPVMActivity();
        	}
        });
	    
	    // Get a reference to the bluetooth adapter and back-up original device name
	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    ((MopomonApplication)getApplication()).setBluetoothName(bluetoothAdapter.getName());
	    
	    // Register a broadcast receiver for monitoring different bluetooth events.
		IntentFilter foundFilter 	= new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver handles both the found and finished actions and tells them apart by action;
		// the single unregister in onDestroy removes both registrations.
		registerReceiver(broadcastReceiver, foundFilter);

	    IntentFilter doneFilter 	= new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    registerReceiver(broadcastReceiver, doneFilter);
	    
	    mopomonBluetoothMap = new HashMap<String, String>();
	    
	    // Initialize the database manager
	    mopomonModel = new MopomonModel(this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the enable-Bluetooth request is handled; once the user agrees, the adapter gets the
		// same caret-framed id name a scan would set.
		switch(requestCode)
		{
			case REQUEST_ENABLE_BLUETOOTH:
				if(resultCode == RESULT_OK)
				{
					String identifier = String.format("%10s", ((MopomonApplication)getApplication()).getMopomonId()).replace(' ', '0');
					bluetoothAdapter.setName("^" + identifier + "^");
				}
			break;
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private callback and helper methods
	private void ensureDiscoverable() 
	{
        // Asks the user for 180 seconds of discoverability only when the adapter is not already
        // connectable and discoverable, so peers scanning at the same time can find this device.
        if(bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) 
        {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180);
            startActivity(discoverableIntent);
        }
    }
	
	private void discoverDevices() 
	{
        // A running discovery is cancelled first so the new one starts with an empty list.
        if(bluetoothAdapter.isDiscovering()) 
            bluetoothAdapter.cancelDiscovery();

    	adapter.clear();
    	
    	discoverButton.setEnabled(false);
        // Results arrive through broadcastReceiver as ACTION_FOUND events, then one
        // ACTION_DISCOVERY_FINISHED.
        bluetoothAdapter.startDiscovery();
    }
	
	/**
	 * deviceId is the ten-digit string cut from the Bluetooth name; Integer.parseInt turns
	 * "0000000042" into 42, and a non-numeric id throws NumberFormatException back to the
	 * receiver's catch, which logs it.
	 */
	private void onDeviceDiscovered(String deviceId, String deviceAddress)
	{
		// The model's getters take no id, so they read whatever the preceding query loaded; the
		// lock keeps a query in onMessageReceived from running in between.
		synchronized (mopomonModel)
		{
			if(mopomonModel.query(Integer.parseInt(deviceId)))
			{
				try
				{
					// Local rows load their icon from gfx/monster/ plus the stored icon path; if
					// the asset cannot be read, the error is printed and no row is added.
					BluetoothRowData data = new BluetoothRowData(deviceAddress, 
											  	   				 mopomonModel.getName(), 
											  	   				 mopomonModel.getMonsterName() + ". Level " + mopomonModel.getLevel(), 
															     getBitmapFromAsset("gfx/monster/" + mopomonModel.getIconPath()));
					adapter.add(data);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Send a request to the server api to get details about this random mopomon
				mopomonBluetoothMap.put(deviceId, deviceAddress);
				
				// The id stays in padded form as the map key and in the request path;
				// postMonsterInformationTask pads the returned id the same way to find the address
				// again.
				HttpGet httpGet = new HttpGet("http://www.monster-battle.example/api/mopomon/" + deviceId);
				
				MonsterInformationTask task = new MonsterInformationTask();
				// The response is handled on the UI thread by postMonsterInformationTask.
				task.execute(httpGet);
			}
		}
	}
	
	/**
	 * Stops the lobby's BluetoothService and opens PVPBattleActivity with the peer's address, the
	 * initiator flag and the peer's id. The initiator launches after a one-second java.util.Timer
	 * delay on the timer's thread; the acceptor launches at once. Any exception is caught and
	 * ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		try
		{
			if(isInitiator)
			{
				bluetoothService.stop();
				
				Timer timer = new Timer();
		    	timer.schedule(new TimerTask() 
		    	{		
					@Override
					public void run() 
					{
						Intent switchIntent = new Intent(getBaseContext(), PVPBattleActivity.class);
						switchIntent.putExtra(EXTRA_DEVICE_ADDRESS, enemyAddress);
						switchIntent.putExtra(EXTRA_INITIATOR_FLAG, isInitiator);
						switchIntent.putExtra(EXTRA_ENEMY_ID, enemyId);
						startActivity(switchIntent);					
					}
				}, 1000);
			}
			else
			{
				bluetoothService.stop();
				
				Intent switchIntent = new Intent(getBaseContext(), PVPBattleActivity.class);
				switchIntent.putExtra(EXTRA_DEVICE_ADDRESS, enemyAddress);
				switchIntent.putExtra(EXTRA_INITIATOR_FLAG, isInitiator);
				switchIntent.putExtra(EXTRA_ENEMY_ID, enemyId);
				startActivity(switchIntent);			    
			}
		}
		catch (Exception e)
		{
			;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    // This local variable shadows the spinner field, which is why the No handler names
	    // BattleSetupActivity.this.dialog.
	    Dialog dialog = null;
		AlertDialog.Builder builder = null;
	    switch(id) 
	    {   
            case DIALOG_BATTLE:
            	builder = new AlertDialog.Builder(this);
        		// enemyName is read when the dialog is built; onMessageReceived removes the dialog
        		// before showing it, so each request rebuilds it with the current name.
        		builder.setMessage("You have a battle request from " + enemyName + ". Accept?")
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			       {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   // The reply carries this device's own ten-digit id cut from its
			        	   // caret-framed adapter name, e.g. "^mopomon_accept^0000000042".
			        	   bluetoothService.write((HEADER_ACCEPT + bluetoothAdapter.getName().substring(1, 11)).getBytes());
			        	   isAccepted  = true;
			        	   isRequestable = true;
			        	   isInitiator = false;
			        	   // Since isInitiator is now false, postShowPVPActivity opens the battle
			        	   // on this side once the server confirms it.
			        	   preShowPVPActivity();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() 
			       {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   // Declining returns this side to idle: isRequestable is true again, the
			        	   // service is stopped and started, and the spinner is dismissed.
			        	   bluetoothService.write(HEADER_REJECT.getBytes());
			        	   isRequestable = true;
			        	   bluetoothService.stop();
			        	   bluetoothService.start();
			        	   BattleSetupActivity.this.dialog.dismiss();
			           }
			       });
			    dialog = builder.create();
			    break;
	    }
	    // Returns null for any id other than DIALOG_BATTLE.
	    return dialog;
	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private callback and helper methods
	// The BroadcastReceiver that listens for discovered devices and
    // resets the scan button when discovery is finished
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // When discovery finds a device
            if(BluetoothDevice.ACTION_FOUND.equals(action)) 
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try
                {
                	// Only caret-framed names count; characters 1 to 10 are the id, so
                	// "^0000000042^" yields "0000000042". A device with no name or a shorter name
                	// throws here and is logged below.
                	if(device.getName().startsWith("^") && device.getName().endsWith("^"))
	            		onDeviceDiscovered(device.getName().substring(1, 11), device.getAddress());
                }
                catch (Exception e) 
                {
                	Log.e(TAG, "Error in parsing bluetooth name", e);
				}
            }
            // When discovery is finished with no pending lookups, reset the scan button
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
            {
             	// With lookups still pending, postMonsterInformationTask resets the spinner and
             	// button when the map empties.
             	if(mopomonBluetoothMap.size() == 0)
             	{
             		dialog.dismiss();
	            	discoverButton.setText("Scan Nearby Players");
	            	discoverButton.setEnabled(true);
             	}
            }
        }
    };

	/**
	 * Created with the activity on the UI thread, so the messages BluetoothService sends are
	 * handled on that thread and may touch views and the flags.
	 */
	private final Handler bluetoothServiceHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case MESSAGE_STATE_CHANGE:
					switch(msg.arg1) 
					{
						// State 3: connected
						case BluetoothService.STATE_CONNECTED:
							onConnected();
							break;
					}
					break;
				case MESSAGE_READ:
					byte[] readBuf = (byte[])msg.obj;
					// Only the first arg1 bytes of the buffer hold the message; they are decoded
					// with the platform default charset.
					String data = new String(readBuf, 0, msg.arg1);
					onMessageReceived(data);					
					break;
				case MESSAGE_WRITE:
					break;
				case MESSAGE_TOAST:
					break;
			}
		}
	};
		
	private void onConnected()
	{
		// Only the side that tapped a row, which cleared isRequestable in onListItemClick, sends
		// the request once the link is up; the message is the connect header, the ten-digit id
		// from the adapter name and this device's 17-character address.
		if(!isRequestable && isInitiator)
			bluetoothService.write((HEADER_CONNECT + bluetoothAdapter.getName().substring(1, 11) + bluetoothAdapter.getAddress()).getBytes());
	}
	
	/**
	 * Synchronized on the activity, so only one incoming message changes the flags at a time.
	 */
	private synchronized void onMessageReceived(String msg)
	{
		if(msg.startsWith(HEADER_ACCEPT))
		{
			// Only a side waiting on its own request acts on an accept; an idle side ignores it.
			if(!isRequestable)
			{
				// Example: "^mopomon_accept^0000000042" leaves "0000000042", parsed as 42; a
				// non-numeric or empty tail is logged and the message ignored.
				String acceptedId = msg.substring(HEADER_ACCEPT.length());
				int parsedId;
				try
				{
					parsedId = Integer.parseInt(acceptedId);
				}
				catch (NumberFormatException e)
				{
					Log.e(TAG, "Error in parsing accept message", e);
					return;
				}
				
				// Create the url to look up mopomon for the acceptor
		    	isAccepted	= true;
				// isAccepted, set just above, keeps the 15-second timer from resetting this
				// request.
				enemyId 	= parsedId;
	    		String url 	= "http://www.monster-battle.example/api/mopomon/" + acceptedId;
		    	// Names this activity class and is handed to HttpService together with the lookup
		    	// of the accepting Mopomon.
		    	Intent decoyIntent = new Intent(this, BattleSetupActivity.class);
		    	
		    	// Create the task and execute it
		    	HttpService httpService = new HttpService(this, decoyIntent,
				  				   								  1,
				  				   								  url,
				  				   								  0,
				  				   								  null,
				  				   								  true);
		    	httpService.start();
		    	// The initiator posts its own PVP battle; postShowPVPActivity does not open the
		    	// battle for it because isInitiator is true.
		    	preShowPVPActivity();
			}
		}
		else if(msg.startsWith(HEADER_CONNECT))
		{
			if(isRequestable)
			{
				// The address is the last 17 characters, the length of a colon-separated Bluetooth
				// address. With the 17-character header, a 44-character message gives idEnd 27 and
				// the id is characters 17 to 26; a message too short to hold header and address is
				// dropped.
				int idEnd = msg.length() - 17;
				if(idEnd < HEADER_CONNECT.length())
				{
					Log.e(TAG, "Error in parsing connect message");
					return;
				}
				int requestId;
				try
				{
					requestId = Integer.parseInt(msg.substring(HEADER_CONNECT.length(), idEnd));
				}
				catch (NumberFormatException e)
				{
					Log.e(TAG, "Error in parsing connect message", e);
					return;
				}
				
				// From here further connect messages are ignored until a dialog answer or a reject
				// sets isRequestable again.
				isRequestable 	= false;
				isInitiator		= false;
				enemyAddress 	= msg.substring(idEnd);
				enemyId 		= requestId;
				synchronized (mopomonModel)
				{
					if(mopomonModel.query(requestId))
						enemyName = mopomonModel.getName();
				}
				// removeDialog drops the cached dialog, so showDialog calls onCreateDialog again
				// with the new enemyName.
				removeDialog(DIALOG_BATTLE);
				showDialog(DIALOG_BATTLE);
			}
		}
		else if(msg.startsWith(HEADER_REJECT))
		{
			// A reject returns the initiator to idle; the pending 15-second timer still fires
			// later and, with isAccepted false, repeats the same reset.
			isRequestable 	= true;
			isInitiator 	= false;
			enemyAddress	= "";
			bluetoothService.stop();
			bluetoothService.start();
			dialog.dismiss();
		}
		else if(msg.startsWith(HEADER_SYNC))
		{
			// A sync header is handled only when isSyncSent is true; its branches open the battle
			// the same way onNewIntent does.
			if(isSyncSent)
			{
				if(isInitiator)
				{
					bluetoothService.stop();
					Timer timer = new Timer();
			    	timer.schedule(new TimerTask() 
			    	{		
						@Override
						public void run() 
						{
							Intent switchIntent = new Intent(getBaseContext(), PVPBattleActivity.class);
							switchIntent.putExtra(EXTRA_DEVICE_ADDRESS, enemyAddress);
							switchIntent.putExtra(EXTRA_INITIATOR_FLAG, isInitiator);
							switchIntent.putExtra(EXTRA_ENEMY_ID, enemyId);
							startActivity(switchIntent);					
						}
					}, 1000);
				}
				else
				{
					bluetoothService.stop();
					Intent switchIntent = new Intent(getBaseContext(), PVPBattleActivity.class);
					switchIntent.putExtra(EXTRA_DEVICE_ADDRESS, enemyAddress);
					switchIntent.putExtra(EXTRA_INITIATOR_FLAG, isInitiator);
					switchIntent.putExtra(EXTRA_ENEMY_ID, enemyId);
					startActivity(switchIntent);
				}				
			}
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private helper methods	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The spinner is shown on every tap, even when isRequestable is false and nothing else
		// happens.
		dialog.show();
		if(isRequestable)
		{
			isRequestable 	= false;
			isInitiator 	= true;
			// Discovery is cancelled before connecting to the chosen device.
			bluetoothAdapter.cancelDiscovery();
	        // Get the device MAC address of the selected row
			try
			{
				enemyAddress = adapter.getItem(position).getAddress();
				bluetoothService.connect(bluetoothAdapter.getRemoteDevice(enemyAddress));
				Timer timer = new Timer();
		    	// After 15 seconds on a timer thread, if no accept has set isAccepted, the service
		    	// is restarted and both flags reset so another row can be tapped.
		    	timer.schedule(new TimerTask() 
		    	{		
					@Override
					public void run() 
					{
						if(!isAccepted)
						{
							bluetoothService.stop();
							bluetoothService.start();
							isRequestable 	= true;
							isInitiator		= false;
						}
					}
				}, 15000);
			}
			catch (Exception e) 
			{
				// Any failure in getting the address or connecting is shown as a toast with the
				// exception's message.
				Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Decodes an asset file into a Bitmap; a missing file throws IOException to the caller.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException
	{
	    AssetManager assetManager = getAssets();
	    InputStream istr = assetManager.open(strName);
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);
	    istr.close();
	    return bitmap;
	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity life cycle methods
	@Override
	protected void onDestroy() 
	{		
		// Restores the adapter name saved in onCreate, so the device stops showing the
		// caret-framed id after the lobby closes.
		if(bluetoothService != null)
			bluetoothService.stop();
		
		if(bluetoothAdapter != null) 
			bluetoothAdapter.cancelDiscovery();

		bluetoothAdapter.setName(((MopomonApplication)getApplication()).getBluetoothName());
		
	    // Unregister broadcast listeners
	    this.unregisterReceiver(broadcastReceiver);
	    
	    super.onDestroy();
	}
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	}
	
	private void preShowPVMActivity() 
	{
		pvmButton.setEnabled(false);
		dialog.show();
		
		// Each id is padded to ten digits, e.g. 7 becomes "0000000007", and method insert asks the
		// server to create the battle.
		HttpPost httpPost = new HttpPost("http://www.monster-battle.example/api/battle/pvm");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		int playerId = ((MopomonApplication)getApplicationContext()).getPlayerId();
		int mopomonId = ((MopomonApplication)getApplicationContext()).getMopomonId();
		int dungeonId = ((MopomonApplication)getApplicationContext()).getDungeonId();
		
		nameValuePairs.add(new BasicNameValuePair("mopomon_id", String.format("%10s", mopomonId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("player_id",  String.format("%10s", playerId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("dungeon_id", String.format("%10s", dungeonId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("method", "insert"));
		
		try 
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			PVMActivityTask task = new PVMActivityTask();
			task.execute(httpPost);
		} 
		catch (UnsupportedEncodingException e) 
		{
			Log.e("BattleSetupActivity", "Error in setting up PVM activity: " + e.getMessage());
		}
	}
	
	/**
	 * Re-enables the PVM button and dismisses the spinner whatever the outcome, so a failed
	 * request can be retried.
	 */
	private void postShowPVMActivity(JSONObject json)
	{
		pvmButton.setEnabled(true);
		dialog.dismiss();
		
		if (json == null) 
		{
			Toast.makeText(getApplicationContext(), "No response from server. Please check internet connection.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			try 
			{
				// An empty error_text means success; a missing key throws and is logged below.
				String errorText = json.getString("error_text");
				if(!errorText.equals(""))
				{
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The battle id is data.id and the monster id is data.monster.id, both passed
					// on as strings.
					JSONObject monster = json.getJSONObject("data").getJSONObject("monster");
					String battleId 	= json.getJSONObject("data").getString("id");
					String monsterId 	= monster.getString("id");
					
					Intent intent = new Intent(getApplicationContext(), PVMBattleActivity.class);
					intent.putExtra("battle_id", battleId);
					intent.putExtra("monster_id", monsterId);
					startActivity(intent);
					// finish destroys the lobby, so onDestroy stops the service and restores the
					// Bluetooth name before the PVM battle runs.
					finish();
				}
			}
			catch (Exception e) 
			{
				Log.e("BattleSetupActivity", "Error in parsing JSON response: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Called by both sides: the acceptor from the Yes button and the initiator on receiving an
	 * accept. home_mopomon_id is this device's Mopomon and away_mopomon_id is enemyId.
	 */
	private void preShowPVPActivity() 
	{   
		HttpPost httpPost = new HttpPost("http://www.monster-battle.example/api/battle/pvp");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		int playerId = ((MopomonApplication)getApplicationContext()).getPlayerId();
		int mopomonId = ((MopomonApplication)getApplicationContext()).getMopomonId();
		int dungeonId = ((MopomonApplication)getApplicationContext()).getDungeonId();
		
		nameValuePairs.add(new BasicNameValuePair("mopomon_id", 	   String.format("%10s", mopomonId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("player_id", 		   String.format("%10s", playerId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("dungeon_id", 	   String.format("%10s", dungeonId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("home_mopomon_id",   String.format("%10s", mopomonId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("away_mopomon_id",   String.format("%10s", enemyId).replace(' ', '0')));
		nameValuePairs.add(new BasicNameValuePair("method", 		   "insert"));
		
		try 
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			PVPActivityTask task = new PVPActivityTask();
			task.execute(httpPost);
		} 
		catch (Exception e) 
		{
			Log.e("BattleSetupActivity", "Error in setting up PVP activity: " + e.getMessage());
		}
	}
	
	/**
	 * Dismisses the spinner and, on success, opens the battle only for the accepting side; a null
	 * response or non-empty error_text becomes a toast.
	 */
	private void postShowPVPActivity(JSONObject json)
	{
		dialog.dismiss();
		if (json == null) 
		{
			Toast.makeText(getApplicationContext(), "No response from server. Please check internet connection.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			try 
			{
				String errorText = json.getString("error_text");
				if(!errorText.equals(""))
				{
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The challenger opens the battle from onNewIntent
					if(!isInitiator)
					{
						bluetoothService.stop();
						Intent switchIntent = new Intent(getBaseContext(), PVPBattleActivity.class);
						switchIntent.putExtra(EXTRA_DEVICE_ADDRESS, enemyAddress);
						switchIntent.putExtra(EXTRA_INITIATOR_FLAG, isInitiator);
						switchIntent.putExtra(EXTRA_ENEMY_ID, enemyId);
						startActivity(switchIntent);
					}
				}
			} 
			catch (JSONException e)
			{
				// A missing error_text key ends here with only a stack trace; the spinner has
				// already been dismissed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles one server lookup: stores the Mopomon and its skills in the local database, adds its
	 * row, and removes its id from the pending map.
	 */
	private void postMonsterInformationTask(JSONObject json)
	{
		try 
		{
			if(json.getString("error_text").equals(""))
			{
				JSONObject data = json.getJSONObject("data");
	    		
	    		// Get the list of arguments
	    		int id 						= data.getInt("id");
	    		String monsterName			= data.getString("monster_name");
	    		String name					= data.getString("name");
	    		int monsterId				= data.getInt("monster_id");
	    		int playerId				= data.getInt("player_id");
	    		String iconPath				= data.getString("icon");
	    		// Map keys are the zero-padded ids taken from the bluetooth names
	    		String mapKey				= String.format("%10s", id).replace(' ', '0');
	    		// Null when the returned id does not match a pending key.
	    		String deviceAddress		= mopomonBluetoothMap.get(mapKey);
	    		int level					= data.getInt("level");
	    		int evolutionLevel			= data.getInt("evolution_level");
	    		int experience				= data.getInt("experience");
	    		int evolutionExperience		= data.getInt("evolution_experience");
	    		int strength				= data.getInt("str");
	    		int intelligence			= data.getInt("int");
	    		int vitality				= data.getInt("vit");
	    		int dexterity				= data.getInt("dex");
	    		int speed					= data.getInt("spd");
	    		int stamina					= data.getInt("sta");
	    		int availablePoint			= data.getInt("ap");
	    		int skillPoint				= data.getInt("sp");
	    		
	    		// Results arriving after a battle was accepted are not stored, add no row and
	    		// leave the map unchanged.
	    		if(!isAccepted)
	    		{	
	    			// Insert into the local database for this session
	    			DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
	    			databaseHelper.openDataBase();
		    		// Stored with the server's stats; the remaining columns are passed as zero.
		    		databaseHelper.insertMopomon(id, monsterId, playerId, name, 0, level, evolutionLevel, 
		    					   			experience, evolutionExperience, strength, intelligence, vitality, 
		    					   			dexterity, speed, stamina, 0, 0, 0, 0, 0, 0, 0, 0, 
		    					   			0, availablePoint, skillPoint);
		    		JSONArray skills = data.getJSONArray("skill");
		    		// Each skill is stored with its skill id, level and Mopomon skill id.
		    		for(int i = 0; i < skills.length(); i++)
		    		{
		    			JSONObject skill = skills.getJSONObject(i);
		    			databaseHelper.insertMopomonSkill(id, skill.getInt("skill_id"), 
		    					skill.getInt("mopomon_skill_level"), skill.getInt("mopomon_skill_id"));
		    		}
		    		
		    		// The icon path from the server is used as the asset path directly, without
		    		// the gfx/monster/ prefix local rows use.
		    		BluetoothRowData rowData = new BluetoothRowData(deviceAddress, 
									  	   				 name, 
									  	   				 monsterName + ". Level " + level, 
													     getBitmapFromAsset(iconPath));
		    		adapter.add(rowData);
					mopomonBluetoothMap.remove(mapKey);
					
					// When the last pending lookup returns, the scan UI is reset, just as when
					// discovery finishes with nothing pending.
					if(mopomonBluetoothMap.size() == 0)
					{
						dialog.dismiss();
						discoverButton.setText("Scan Nearby Players");
						discoverButton.setEnabled(true);
					}
					
					databaseHelper.close();
	    		}
			}
		}
		catch (Exception e) 
		{
			// Any failure, including a null response from a failed request, resets the scan UI
			// even if other lookups are still pending.
			dialog.dismiss();
			discoverButton.setText("Scan Nearby Players");
			discoverButton.setEnabled(true);
			if(D)
				Log.e(TAG, "Error in parsing Mopomon info. Error: " + e.getMessage());
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
	// Private classes for executing queries to the server	
	private class MonsterInformationTask extends AsyncTask<HttpGet, Void, JSONObject>
    {   
    	
    	public MonsterInformationTask()
    	{
    		;
    	}
    	
        /**
         * Runs each request in turn on a background thread; jsonObject keeps the last body that
         * parsed, so a failed request leaves the earlier value, and with a single request a
         * failure returns null. Lines are joined without separators.
         */
        protected JSONObject doInBackground(HttpGet... get) 
        {
        	JSONObject jsonObject = null;
        	int length = get.length;
        	for(int i = 0; i < length; i++)
        	{
        		DefaultHttpClient client = new DefaultHttpClient();
        		try 
    			{
    				HttpResponse response = client.execute(get[i]);
    				InputStream content = response.getEntity().getContent(); 
    				BufferedReader buffer = new BufferedReader(new InputStreamReader(content)); 
    				String str = "";
    				String line;
    				while((line = buffer.readLine()) != null)
    					str += line;
    				buffer.close();
    				jsonObject = new JSONObject(str);
    			} 
    			catch (Exception e) 
    			{
    				e.printStackTrace();
    			}
    			finally
    			{
    				// Runs after every request, whether reading succeeded or failed.
    				client.getConnectionManager().shutdown();
    			}
        	}
        	
            return jsonObject;
        }
        
        protected void onPostExecute(JSONObject json) 
        {
        	postMonsterInformationTask(json);
        }
    }
	
    private class PVMActivityTask extends AsyncTask<HttpPost, Void, JSONObject>
    {   
        /**
         * Same loop as the lookup task: the last parsed body is returned, or null if none parsed.
         */
        protected JSONObject doInBackground(HttpPost... posts) 
        {
        	JSONObject jsonObject = null;
        	int length = posts.length;
        	for(int i = 0; i < length; i++)
        	{
        		DefaultHttpClient client = new DefaultHttpClient();
        		try 
    			{
    				HttpResponse response = client.execute(posts[i]);
    				InputStream content = response.getEntity().getContent(); 
    				BufferedReader buffer = new BufferedReader(new InputStreamReader(content)); 
    				String str = "";
    				String line;
    				while((line = buffer.readLine()) != null)
    				{
    					str += line;
    				}
    				jsonObject = new JSONObject(str);
    			} 
    			catch (Exception e) 
    			{
    				e.printStackTrace();
    			} 
        	}
        	
            return jsonObject;
        }
        
        protected void onPostExecute(JSONObject json) 
        {
        	postShowPVMActivity(json);
        }
    }
    
    private class PVPActivityTask extends AsyncTask<HttpPost, Void, JSONObject>
    {   
        /**
         * Same loop as the PVM task; the result goes to postShowPVPActivity on the UI thread.
         */
        protected JSONObject doInBackground(HttpPost... posts) 
        {
        	JSONObject jsonObject = null;
        	int length = posts.length;
        	for(int i = 0; i < length; i++)
        	{
        		DefaultHttpClient client = new DefaultHttpClient();
        		try 
    			{
    				HttpResponse response = client.execute(posts[i]);
    				InputStream content = response.getEntity().getContent(); 
    				BufferedReader buffer = new BufferedReader(new InputStreamReader(content)); 
    				String str = "";
    				String line;
    				while((line = buffer.readLine()) != null)
    				{
    					str += line;
    				}
    				jsonObject = new JSONObject(str);
    			} 
    			catch (Exception e) 
    			{
    				e.printStackTrace();
    			} 
        	}
        	
            return jsonObject;
        }
        
        protected void onPostExecute(JSONObject json) 
        {
        	postShowPVPActivity(json);
        }
    }
}
