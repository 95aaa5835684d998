package com.dalmedex.mopomon.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.dalmedex.mopomon.component.Dungeon;
import com.dalmedex.mopomon.thread.HttpConnection;
import com.dalmedex.mopomon.utility.DungeonMapOverlay;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the player's position and the nearby dungeons on a map. The position is tracked from both
 * GPS and network providers, and the dungeon list is reloaded whenever the visible area changes.
 */
public class DungeonMapActivity extends MapActivity {
	
	/** Two minutes in milisecond */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	/** MapView object instance */
	private MapView mapView;

	/** MapOverlays object instance */
	private DungeonMapOverlay dungeonOverlay;
	
	/** MapOverlays object instance */
	private DungeonMapOverlay playerOverlay;
	
	/** Location manager for GPS and network updates */
	private LocationManager locationManager;
	
	/** LocationListener instance for GPS*/
	private LocationListener gpsListener;
	
	/** LocationListener instance for NETWORK*/
	private LocationListener networkListener;
	
	/** Player's current location */
	private Location currentLocation;
	
	/** Async task used to get the list of dungeons */
	private LoadDungeonAsyncTask asyncTask;
	
	/** Timer used to update the dungeons periodically */
	private Timer timer;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.maps_layout);
        initializeMap();
        initializeLocationManager();
    }
    
    /**
     * Stops the location updates and the dungeon refresh timer once the map is closed.
     */
    @Override
    protected void onDestroy(){
    	locationManager.removeUpdates(gpsListener);
    	locationManager.removeUpdates(networkListener);
    	if(timer != null){
    		timer.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Callback function for successful checkin.
     */
    public void onCheckinComplete(String dungeonId){
    	if(!dungeonId.startsWith("Error:") && !dungeonId.equals("")){
    		Toast.makeText(getApplicationContext(), "Successfully checked in!", Toast.LENGTH_SHORT).show();
        	((MopomonApplication) getApplication()).setDungeonId(Integer.parseInt(dungeonId));
    	} else{
    		Toast.makeText(getApplicationContext(), dungeonId, Toast.LENGTH_SHORT).show();	
    	}
    }
    
    /**
     * Callback function for dungeon selection.
     */
    public void onDungeonSelected(String id, String dungeonName){
    	Intent dungeonDetailIntent = new Intent(DungeonMapActivity.this, DungeonDetailActivity.class);
    	// These extra keys must match the ones DungeonDetailActivity reads in onCreate.
    	dungeonDetailIntent.putExtra("dungeon_id", id);
    	dungeonDetailIntent.putExtra("dungeon_name", dungeonName);
    	startActivity(dungeonDetailIntent);
    }
	
	/** --------------------------------------------------------------------------------------------------------------------------------
	 * GOOGLE MAPS SPECIFIC FUNCTIONALITIES
	 * -------------------------------------------------------------------------------------------------------------------------------- */
	/*
	 * Initialize the map view in the view hierarchy.
	 * After initializing the map view, create an DungeonOverlay instance to be pinned on the map.
	 */
    private void initializeMap(){
    	/** Instantiate a MapView object */
    	mapView = (MapView) findViewById(R.id.mapView);
        mapView.displayZoomControls(true);
        mapView.getController().setZoom(16);
        
        /** Create a marker icon for the maps overlay instance */
        Drawable drawable_player = getResources().getDrawable(R.drawable.mark);
        Drawable drawable_dungeon = getResources().getDrawable(R.drawable.marker);
        drawable_player.setBounds(0,0, drawable_player.getIntrinsicWidth(), drawable_player.getIntrinsicHeight());
        // The dungeon marker is given the player marker's size, so both markers are drawn with the
        // same bounds.
        drawable_dungeon.setBounds(0,0, drawable_player.getIntrinsicWidth(), drawable_player.getIntrinsicHeight());
        
        /** Create an instance of DungeonOverlay class */
        playerOverlay = new DungeonMapOverlay(drawable_player, this);
        dungeonOverlay = new DungeonMapOverlay(drawable_dungeon, this);
        
        /**
         * Set the component that will be used as a dungeon listener 
         */
        dungeonOverlay.setActivity(this);
        dungeonOverlay.setPlayerId(((MopomonApplication)getApplication()).getPlayerId());
        dungeonOverlay.setLoginToken(((MopomonApplication)getApplication()).getLoginToken());
        
        // Overlays are drawn in list order, so dungeon markers appear above the player marker.
        mapView.getOverlays().add(playerOverlay);
        mapView.getOverlays().add(dungeonOverlay);  
    }
    
    /*
     * Initialize location manager to find the last known location. 
     */
    private void initializeLocationManager(){
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        /** Initialize location by implementing the listeners mechanicm */
        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(currentLocation != null){
            displayPositionOnMap(currentLocation);
        }
        
        gpsListener = new LocationListener(){

			@Override
			public void onLocationChanged(Location location) {
				// Once a GPS fix beats the current one, network updates stop for good. GPS itself
				// stops once a fix is accurate to under 25 metres.
				if(currentLocation == null){
					currentLocation = location;
					displayPositionOnMap(location);
				} else if (isBetterLocation(location, currentLocation)){
					currentLocation = location;
					displayPositionOnMap(location);
					locationManager.removeUpdates(networkListener);
					
	                if(location.hasAccuracy() && (location.getAccuracy() < 25.00f)){
	                	locationManager.removeUpdates(gpsListener);
	                }
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				locationManager.removeUpdates(gpsListener);
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}
        };
        
        networkListener = new LocationListener(){

			@Override
			public void onLocationChanged(Location location) {
				if((currentLocation == null) || isBetterLocation(location, currentLocation)){
					currentLocation = location;
					displayPositionOnMap(location);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				locationManager.removeUpdates(networkListener);
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
        };
        
        // GPS reports only after moving at least 1000 metres; the network provider reports every
        // change.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000f, gpsListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, networkListener);
    }
    
    /*
     * Update the map once the new location is found.
     */
    protected void displayPositionOnMap(Location location){
		/** Force the map to show the user's current location */
		GeoPoint geoPoint = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
		dungeonOverlay.setCurrentLocation(location);
		
		/** 
		 * Once the animation has finished, load the dungeons of the visible area and refresh them periodically.
		 */
		mapView.getController().animateTo(geoPoint, new Runnable(){
			@Override
			public void run() {
				MapViewData m = new MapViewData();
				m.setTopLeft(mapView.getProjection().fromPixels(0, 0));
				// The last pixel index is size minus one, so this is the bottom-right corner
				// inside the view.
				m.setBottomRight(mapView.getProjection().fromPixels(mapView.getWidth()-1, mapView.getHeight()-1));
				// previousBoundary and asyncTask are set before the timer starts, so
				// updateDungeonList, which the timer runs on the UI thread, always finds both
				// non-null. The timer of an earlier position is cancelled, so one timer runs.
				previousBoundary = m;
				asyncTask = new LoadDungeonAsyncTask();
				asyncTask.execute(m);
				if(timer != null){
					timer.cancel();
				}
				timer = new Timer();
	    		timer.scheduleAtFixedRate(new TimerTask(){
	    			@Override
	    			public void run(){
	    				runOnUiThread(new Runnable(){
	    					@Override
	    					public void run(){
	    						updateDungeonList();
	    					}
	    				});
	    			}
	    		}, 2000, 2000);
			}
        });
    }
    
    protected void updateDungeonList(){	
    	boolean sameTopLeftLatitude = false;
    	boolean sameTopLeftLongitude = false;
    	boolean sameBottomRightLatitude = false;
    	boolean sameBottomRightLongitude = false;
    	MapViewData m = new MapViewData();
    	m.setTopLeft(mapView.getProjection().fromPixels(0, 0));
		m.setBottomRight(mapView.getProjection().fromPixels(mapView.getWidth()-1, mapView.getHeight()-1));
		// Corners are compared as exact integer microdegrees, so any pan or zoom counts as a
		// change.
		if(m.topLeft.getLatitudeE6() == previousBoundary.topLeft.getLatitudeE6()){
			sameTopLeftLatitude = true;
		}
		
    	if(m.topLeft.getLongitudeE6() == previousBoundary.topLeft.getLongitudeE6()){
    		sameTopLeftLongitude = true;
		}
    	
    	if(m.bottomRight.getLatitudeE6() == previousBoundary.bottomRight.getLatitudeE6()){
    		sameBottomRightLatitude = true;
		}
    	
    	if(m.bottomRight.getLongitudeE6() == previousBoundary.bottomRight.getLongitudeE6()){
    		sameBottomRightLongitude = true;
		}
    	
		/**
		 * Only execute if any of the boundary coordinates changed
		 */
		if(!(sameTopLeftLatitude && sameTopLeftLongitude && sameBottomRightLatitude && sameBottomRightLongitude)){
			// Only one load runs at a time. A change seen while a task is still active is not
			// lost, because previousBoundary is left as it was and a later tick sees the
			// difference again.
			if((asyncTask.getStatus() != AsyncTask.Status.RUNNING) && (asyncTask.getStatus() != AsyncTask.Status.PENDING)){
				previousBoundary = m;
				asyncTask = new LoadDungeonAsyncTask();
				asyncTask.execute(m);
			}
		}
    }
    
    /*
     * Retrieve the dungeon data based on the current boundary of the mapviews.
     */
	private MapViewData previousBoundary;
	/**
	 * Fetches the dungeons inside the given map area and adds them to the dungeon overlay. The map
	 * is repainted when the task finishes.
	 */
	private class LoadDungeonAsyncTask extends AsyncTask<MapViewData, String, String>{
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected void onPostExecute(String result){
			mapView.invalidate();
		}
		
		@Override
		protected String doInBackground(MapViewData... coordList){
			for(MapViewData m:coordList){
				String contents = HttpConnection.get("http://www.game-server.example/api/dungeon/index/top_latitude/"+
						m.getTopLeft().getLatitudeE6()/1E6+"/top_longitude/"+
						m.getTopLeft().getLongitudeE6()/1E6+"/bottom_latitude/"+
						m.getBottomRight().getLatitudeE6()/1E6+"/bottom_longitude/"+
						m.getBottomRight().getLongitudeE6()/1E6);
				
				try{
					JSONObject jsonDungeon = new JSONObject(contents); 
					// A non-empty error_text means the reply carries no dungeons, and nothing is
					// added.
					if(jsonDungeon.getString("error_text").equals("")){
						JSONArray arrayDungeon = jsonDungeon.getJSONArray("data");
						for(int counter=0; counter < arrayDungeon.length(); counter++){
							Dungeon dungeon = new Dungeon(
									arrayDungeon.getJSONObject(counter).getDouble("latitude"),
									arrayDungeon.getJSONObject(counter).getDouble("longitude"),
									arrayDungeon.getJSONObject(counter).getInt("radius"),
									arrayDungeon.getJSONObject(counter).getString("name"),
									arrayDungeon.getJSONObject(counter).getString("id"));
							dungeonOverlay.addItem(dungeon);							
						}
					}
				} catch (JSONException e) {
				}
			}
			return null;
		}
    }
    
	/**
	 * MapViewData private class. To let us keep track of the boundary of the map views.
	 */
	private class MapViewData{
		private GeoPoint topLeft;
		private GeoPoint bottomRight;
		
		public GeoPoint getTopLeft(){
			return topLeft;
		};
		
		public GeoPoint getBottomRight(){
			return bottomRight;
		};
		
		public void setTopLeft(GeoPoint topLeft){
			this.topLeft = topLeft;
		};
		
		public void setBottomRight(GeoPoint bottomRight){
			this.bottomRight = bottomRight;
		};
	
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    /*
     * Below is for the location update using providers.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A fix more than two minutes newer always wins, and one more than two minutes older
        // always loses. Inside that window, accuracy and provider decide.
        if (currentBestLocation == null) {
            /** 
             * A new location is always better than no location 
             */
            return true;
        }
        
        /**
         * Check whether the new location fix is newer or older
         */
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
     
        /** 
         * If it's been more than two minutes since the current location, use the new location because the user has likely moved.
         */
        if(isSignificantlyNewer){
            return true;
            
        /** 
         * If the new location is more than two minutes older, it must be worse
         */
        } else if (isSignificantlyOlder) {
            return false;
        }
     
        /**
         * Check whether the new location fix is more or less accurate
         */
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        /*
         * Another flags
         */
        boolean isLessAccurate = accuracyDelta > 0;
        // Accuracy is in metres and the difference is truncated to an int, e.g. 30.9 minus 10.2
        // gives 20.
        boolean isMoreAccurate = accuracyDelta < 0;
        // A fix more than 200 metres less accurate is accepted only when nothing else favours it.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        /**
         * Determine location quality using a combination of timeliness and accuracy
         */
        if (isMoreAccurate) {
            // A more accurate fix wins even when it is up to two minutes older.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        } else
        	
        return false;
    }
    
    /** 
     * Checks whether two providers are the same 
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
