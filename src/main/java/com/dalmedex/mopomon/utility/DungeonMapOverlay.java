/*
 * Shows dungeons as map markers and runs check-in from a tapped marker. addItem keeps each dungeon
 * in a table keyed by server id and gives its marker that id as snippet, so onTap can find the
 * dungeon again. onTap measures the distance from the current location, opens a dialog saying
 * whether the player is in range, and wires its buttons to the activity. A check-in posts its data
 * on a background task and hands the outcome to the activity's onCheckinComplete.
 */
package com.dalmedex.mopomon.utility;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.dalmedex.mopomon.activity.DungeonMapActivity;
import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.component.Dungeon;
import com.dalmedex.mopomon.thread.HttpConnection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class DungeonMapOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Marker list read by size() and createItem(); populate() must run after each change so
	 * ItemizedOverlay picks it up.
	 */
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	/**
	 * Dungeons by server id; it keeps duplicates out of items and resolves a tapped marker's
	 * snippet back to its dungeon.
	 */
	private Hashtable<String, Dungeon> dungeonHash = new Hashtable<String, Dungeon>();
	private int playerId;
	private String loginToken;
	private Location currentLocation;
	private Context context;
	private Dialog dialog;
	private ProgressDialog loadingDialog;
	private DungeonMapActivity dungeonMapActivity;
	
	public DungeonMapOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker) );
		
		this.context = context;
		
		// One non-cancelable spinner built once and reused: shown when a check-in request starts,
		// dismissed in onPostExecute.
		loadingDialog = new ProgressDialog(context);
    	loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(1));
    	loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	loadingDialog.setMessage("Please Wait...");
    	loadingDialog.setCancelable(false);
    	loadingDialog.setIndeterminate(true);
    	loadingDialog.getWindow().setGravity(Gravity.CENTER);

		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return(items.get(i));
	}
	
	@Override
	public int size() {
		return(items.size());
	}
	
	public void setPlayerId(int playerId){
		this.playerId = playerId;
	}
	
	public void setLoginToken(String loginToken){
		this.loginToken = loginToken;
	}
	
	/**
	 * onTap calls distanceTo on this location and the check-in sends its coordinates, so it must
	 * be set before the first tap; setActivity likewise, since the buttons call back into the
	 * activity.
	 */
	public void setCurrentLocation(Location currentLocation){
		this.currentLocation = currentLocation;
	}
	
	public void setActivity(DungeonMapActivity dungeonMapActivity){
		this.dungeonMapActivity = dungeonMapActivity;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * A dungeon whose server id is already in the table is ignored, so adding the same dungeon
	 * twice leaves one marker.
	 */
	public void addItem(Dungeon dungeon) {
		if (dungeonHash.get(dungeon.getServerId()) == null) {
			Log.d("DungeonOverlay", "Invalid dungeon");
			dungeonHash.put(dungeon.getServerId(), dungeon);
			
			OverlayItem item = new OverlayItem(dungeon.getGeoPoint(), dungeon.getName(), dungeon.getServerId() );
			items.add(item);
			populate();
		}
	}
	
	@Override
	protected boolean onTap(int i) {
		  OverlayItem item = items.get(i);
		  final Dungeon dungeon = dungeonHash.get(item.getSnippet() );
		  
		  if ( dungeon == null )
			  Log.d("DungeonOverlay", "Invalid dungeon");
		  else{
			  Location dungeonLocation = new Location("GPS");
			  dungeonLocation.setLatitude(dungeon.getLatitude());
			  dungeonLocation.setLongitude(dungeon.getLongitude());
			  // Straight-line distance in meters, fixed when the dialog opens; the range text and
			  // the check-in test both use this value even if the location changes while the
			  // dialog is up.
			  final float distance = currentLocation.distanceTo(dungeonLocation);
			  
			  dialog = new Dialog(context, R.style.ThemeDialogCustom);
			  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			  dialog.setContentView(R.layout.mapsdialog);
			  dialog.setCancelable(true);
				  
			  TextView title = (TextView)dialog.findViewById(R.id.defaultRange);
			  title.setText(item.getTitle());
				  
			  final EditText userPosition = (EditText)dialog.findViewById(R.id.inputLocation);
			  TextView errorText = (TextView)dialog.findViewById(R.id.error);
				  
			  // Example: a distance of 120 against a radius of 100 shows the out-of-range text and
			  // the check-in will refuse; a distance equal to the radius counts as in range.
			  if (distance > dungeon.getRadius() )
				  errorText.setText("You're not in dungeon's range");
			  else
				  errorText.setText("You're in dungeon's range");
				  
			  Button playerListButton = (Button)dialog.findViewById(R.id.playerList);
			  playerListButton.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					  dialog.dismiss();
					  dungeonMapActivity.onDungeonSelected(dungeon.getServerId(), dungeon.getName());
				  }
			  });
		  
			  Button checkInButton = (Button)dialog.findViewById(R.id.checkIn);
			  checkInButton.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					  // Checks run in order, range first and then a non-empty typed position;
					  // either failure reaches onCheckinComplete as an "Error:" message and no
					  // request is sent.
					  if (distance > dungeon.getRadius() ){
						  dungeonMapActivity.onCheckinComplete("Error: You're not in the dungeon's radius.");
					  }
					  else if (userPosition.getText().toString().equals("")){
						  dungeonMapActivity.onCheckinComplete("Error: Please input your current position.");
					  }
					  else{
						  loadingDialog.show();
					      
				    	  // Timestamp in the device's local time zone and default locale, taken
				    	  // when the button is pressed.
				    	  DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    	  String currentDate = dateFormat.format(Calendar.getInstance().getTime());
				    	  
				    	  // Name/value pairs sent with the request; "radius" carries the measured
				    	  // distance, not the dungeon's radius.
				    	  List<PostData> postData = new ArrayList<PostData>();
				    	  postData.add(new PostData("method", "insert"));
				    	  postData.add(new PostData("player_id", String.valueOf(playerId)));
				    	  postData.add(new PostData("dungeon_id", dungeon.getServerId() ));
				    	  postData.add(new PostData("radius", String.valueOf(distance)));
				    	  postData.add(new PostData("latitude", String.valueOf(currentLocation.getLatitude()) ));
				    	  postData.add(new PostData("longitude", String.valueOf(currentLocation.getLongitude()) ));
				    	  postData.add(new PostData("player_location", userPosition.getText().toString()));
				    	  postData.add(new PostData("date", currentDate));
				    	  postData.add(new PostData("login_token", loginToken));
				      
				    	  Log.d("DungeonMapOverlay", "Player ID: " + playerId);
				    	  Log.d("DungeonMapOverlay", "Dungeon ID: " + dungeon.getServerId());
				    	  Log.d("DungeonMapOverlay", "Radius: " + distance);
				    	  Log.d("DungeonMapOverlay", "Date: " + currentDate);
				    	  Log.d("DungeonMapOverlay", "Latitude: " + currentLocation.getLatitude());
				    	  Log.d("DungeonMapOverlay", "Longitude: " + currentLocation.getLongitude());
				    	  Log.d("DungeonMapOverlay", "Location: " + userPosition.getText().toString());
				    	  
				    	  // The request runs off the UI thread; the loading dialog stays up until
				    	  // onPostExecute.
				    	  new CheckInAsyncTask().execute(postData);
					  }
				  }
			  });
		  
			  Button close = (Button) dialog.findViewById(R.id.close);
			  close.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					  dialog.dismiss();
				  }
			  });
		    	
			  dialog.show();
		  }
		  
		  return true;
	}
		
	/**
	 * Takes one list of pairs and yields the string passed to onCheckinComplete: the dungeon_id
	 * from the response's data object on success, otherwise a message starting with "Error:".
	 */
	private class CheckInAsyncTask extends AsyncTask<List<PostData>, String, String> {
		@Override
		protected void onPreExecute(){
		}
        
		@Override
		protected void onPostExecute(String result) {
			loadingDialog.dismiss(); 
			dungeonMapActivity.onCheckinComplete(result);
		}
        
		@Override
		protected String doInBackground(List<PostData>... params) {
			String result = "";
			
			for ( List<PostData> postData : params ){
				String response = HttpConnection.post("https://www.checkin-server.example/api/checkin", postData);
				// Set before parsing so a response that fails to parse, or lacks an expected key,
				// falls into the empty catch and leaves this message.
				result = "Error: Failed to connect to server.";
				
				try {
					JSONObject checkinJSON = new JSONObject( response );
					
					// An empty error_text means success; any other text is reported as the error.
					if ( checkinJSON.getString("error_text").equals("") )
						result = checkinJSON.getJSONObject("data").getString("dungeon_id");
					else
						result = "Error: " + checkinJSON.getString("error_text");
				}
				catch ( Exception e ) {
				}
			}

			return result;
		}
	}
}
