/*
 * Shows one dungeon's name above three radio tabs: a detail panel, and lists of the players and
 * monsters in that dungeon. onCreate must run first, since it reads the dungeon id and name from
 * the launching intent and builds the views, inflater and dialog that the tab handler and tasks
 * use. Choosing a list tab shows the shared progress dialog and starts an AsyncTask. The task asks
 * the game server for that dungeon's entries, looks up each entry's icon name in the local
 * database and decodes the icon from assets. Its onPostExecute dismisses the dialog and, when rows
 * came back, stores an adapter and sets a flag so later tab switches reuse the list instead of
 * fetching it again.
 */
package com.dalmedex.mopomon.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.thread.HttpConnection;
import com.dalmedex.mopomon.utility.PlayerMonsterRowAdapter;
import com.dalmedex.mopomon.utility.PlayerMonsterRowData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows the dungeon detail information.
 */
public class DungeonDetailActivity extends ListActivity implements RadioGroup.OnCheckedChangeListener {
	
	/** Layout inflater instance */
	private LayoutInflater layoutInflater;
	
	/** Dungeon Id of the intent */
	private String dungeonId;
	
	/** Indicates whether playerlist has been loaded*/
	private boolean isPlayerLoaded;
	
	/** Indicates whether monsterlist has been loaded*/
	private boolean isMonsterLoaded;
	
	/** Dungeon Name of the intent */
	private String dungeonName;
	
	/** Popup progress dialog */
	ProgressDialog loadingDialog;
	
	/** Holds the name of the dungeon. */
	private TextView dungeonNameView;
	
	/** The font for the texts */
	private Typeface fontType;
	
	/**
	 * Tab group whose checked-change events go to onCheckedChanged.
	 */
	private RadioGroup radioGroup;
	
	/**
	 * Panel shown only while the detail tab is checked.
	 */
	private LinearLayout dungeonDetailLayout;
	
	/**
	 * Layout shown for both list tabs; only the adapter set on the activity's list tells the
	 * player and monster tabs apart.
	 */
	private LinearLayout playerMonsterDetailLayout;
	
	/**
	 * The handler checks each of these three buttons in turn rather than reading the checked id it
	 * is given.
	 */
	private RadioButton dungeonDetailRadio;
	
	private RadioButton playerListRadio;
	
	private RadioButton monsterListRadio;
	
	/**
	 * Set only in the monster task's onPostExecute when rows came back, so it is non-null whenever
	 * isMonsterLoaded is true.
	 */
	private PlayerMonsterRowAdapter monsterRowAdapter;
	
	/**
	 * Same rule as the monster adapter, tied to isPlayerLoaded.
	 */
	private PlayerMonsterRowAdapter playerRowAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mainpagelayout);
		
		/** Retrieve the dungeon id and name of the dungeon */
		dungeonId= getIntent().getExtras().getString("dungeon_id");
		// Both values come from the intent's extras, so the activity expects to be started with an
		// extras bundle carrying these keys.
		dungeonName= getIntent().getExtras().getString("dungeon_name");
		
		Button back = (Button) findViewById(R.id.back2);
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The typeface is applied only to the dungeon name view below.
		fontType = Typeface.createFromAsset(getAssets(), "font/ebrima.ttf");
		dungeonNameView = (TextView) findViewById(R.id.dungeon_name);
		dungeonNameView.setTypeface(fontType);
		dungeonNameView.setText(dungeonName);
		
		dungeonDetailLayout = (LinearLayout) findViewById(R.id.dungeonDetail);	
		playerMonsterDetailLayout = (LinearLayout) findViewById(R.id.line1);
		
		radioGroup = (RadioGroup) findViewById(R.id.menu_group);
		radioGroup.setOnCheckedChangeListener(this);
		
		dungeonDetailRadio = (RadioButton) findViewById(R.id.category1);
		playerListRadio = (RadioButton) findViewById(R.id.category2);
		monsterListRadio = (RadioButton) findViewById(R.id.category3);
		
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        //For loading dialog
        loadingDialog = new ProgressDialog(this);     
        // The dialog is built once here and reused for every load, so the tab handler and both
        // tasks share this one instance.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(1));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
        loadingDialog.setMessage("Please Wait...");
        // The dialog cannot be cancelled, so it stays up until a task's onPostExecute dismisses
        // it.
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
    }
    
    
    /*
     * Loads the monster list of the dungeon in the background.
     */
    private class LoadDungeonMonsterListTask extends AsyncTask<String, Void, Vector<PlayerMonsterRowData>>{
    	@Override
		protected void onPreExecute(){
    	}
    	
    	@Override
    	protected Vector<PlayerMonsterRowData> doInBackground(String... args){
    		String result;
    		Vector<PlayerMonsterRowData> monsterVectorData = new Vector<PlayerMonsterRowData>();
    		for(String id:args){
    			// One request is sent for each id passed in; the tab handler passes only this
    			// activity's dungeonId.
    			result = HttpConnection.get("http://www.game-server.example/api/dungeon/monster/id/"+id+"/mode/list");
    			try{
	    			JSONObject jsonDungeon = new JSONObject(result);
	    			// A reply counts only when error_text is empty; any other reply adds no rows
	    			// for that id. A JSONException from a malformed reply skips to the next id.
	    			if(jsonDungeon.getString("error_text").equals("")){
	    				JSONArray arrayMonster = jsonDungeon.getJSONArray("data");
	    				/*
	    				 * Look up the monster data in the database
	    				 */
	    				DatabaseHelper dataBase = new DatabaseHelper(getApplicationContext());
	    				// One database connection serves every monster of this id and is closed
	    				// after the loop, even when a reply entry fails to parse.
	    				dataBase.openDataBase();
	    				try{
	    				for(int countMonster=0; countMonster<arrayMonster.length(); countMonster++){
	    					JSONObject monsterJSON = arrayMonster.getJSONObject(countMonster);
	    					// The icon is looked up by the monster's id, and entries with no
	    					// database row are skipped by the else branch.
	    					Cursor cursor = dataBase.getDungeonMonster(monsterJSON.getInt("id"));		
	    					/** 
	    					 * If the data is valid, then create the monster instance 
	    					 */
	    					if((cursor != null) && (cursor.getCount() != 0)){
	    						// Moves the cursor from before the first row to the first row;
	    						// only that first row is read.
	    						cursor.moveToNext();
		    					try{
		    						// The subtitle is built from the reply's level, so level "5"
		    						// shows as "Level 5". The icon comes from the cursor's icon
		    						// column, looked up under gfx/monster in the assets.
		    						monsterVectorData.add(new PlayerMonsterRowData(
		    								monsterJSON.getInt("id"), 
		    								monsterJSON.getString("name"),
		    								"Level "+monsterJSON.getString("level"),
		    							 	monsterJSON.getString("description"), 
		    								getBitmapFromAsset("gfx/monster/"+cursor.getString(cursor.getColumnIndex("icon")))));	
		    					} catch(Exception e){
		    						Log.e("DungeonDetailActivity", "Error in parsing monster data. "+e.getMessage());
		    						cursor.close();
		    						// The break ends this id's loop. Rows already added are kept,
		    						// later entries are dropped, and the finally block still
		    						// closes the database.
		    						break;
		    					}
	    						cursor.close();
	
	    					/**
	    					 * If there is no monster data
	    					 */
	    					} else {
	    						if(cursor != null){
	    							cursor.close();
	    						}
	    					}
	    				}
	    				} finally {
	    					dataBase.close();
	    				}
	    			}
    			} catch(JSONException e){
    			}
    		}
    		// Returns an empty vector, never null, when no rows were built.
    		return monsterVectorData;
    	}
    	
    	@Override	
		protected void onPostExecute(Vector<PlayerMonsterRowData> result){
    		// The dialog is dismissed before the size check, so it also closes when no rows came
    		// back. In that case the flag stays false and the next tab switch fetches again.
    		loadingDialog.dismiss();
    		// An empty result leaves the list empty, as the tab cleared it before the load.
    		if((result != null) && (result.size() != 0)){
    			isMonsterLoaded = true;
    			monsterRowAdapter = new PlayerMonsterRowAdapter(getApplicationContext(), 
    					R.layout.skill, 
    					R.id.title,	
    					result,
    					layoutInflater);
    			setListAdapter(monsterRowAdapter);
    		}
    	}
    }
    
    private class LoadDungeonPlayerListTask extends AsyncTask<String, Void, Vector<PlayerMonsterRowData>>{
    	@Override
		protected void onPreExecute(){
    	}
    	
    	@Override
    	protected Vector<PlayerMonsterRowData> doInBackground(String... args){
    		String result;
    		Vector<PlayerMonsterRowData> playerVectorData = new Vector<PlayerMonsterRowData>();
    		for(String id:args){
    			// Same flow as the monster task, but each entry is a player, and the icon is
    			// looked up by the player's monster_id.
    			result = HttpConnection.get("http://www.game-server.example/api/dungeon/player/id/"+id+"/mode/list");
    			try{
	    			JSONObject jsonObject = new JSONObject(result);
	    			if(jsonObject.getString("error_text").equals("")){
	    				JSONArray jsonArray = jsonObject.getJSONArray("data");
	    				/*
	    				 * Look up the monster data of each player in the database
	    				 */
	    				DatabaseHelper dungeonDatabase = new DatabaseHelper(getApplicationContext());
	    				dungeonDatabase.openDataBase();
	    				try{
	    				for(int countPlayer=0; countPlayer<jsonArray.length(); countPlayer++){
	    					// Reads the same entry as jsonArray at this index; jsonArray is the
	    					// same data array.
	    					JSONObject dungeonJSONObject = jsonObject.getJSONArray("data").getJSONObject(countPlayer);
	    					// Uses getMonster rather than getDungeonMonster, so the lookup is by
	    					// monster_id and not by the entry's own id.
	    					Cursor cursor = dungeonDatabase.getMonster(jsonArray.getJSONObject(countPlayer).getInt("monster_id"));		
	    					/** 
	    					 * If the data is valid, then create the monster instance 
	    					 */
	    					if((cursor != null) && (cursor.getCount() != 0)){
	    						cursor.moveToNext();
		    					try{
		    						// The subtitle joins the database monster name and the reply's
		    						// level. For example, a row named Name with mopomon_level 7
		    						// gives "Name - Level 7". The location is shown as the
		    						// description.
		    						playerVectorData.add(new PlayerMonsterRowData(
		    								dungeonJSONObject.getInt("mopomon_id"), 
		    								dungeonJSONObject.getString("mopomon_name"),
		    								cursor.getString(cursor.getColumnIndex("name"))+" - Level "+dungeonJSONObject.getInt("mopomon_level"),
		    							 	dungeonJSONObject.getString("player_location"), 
		    								getBitmapFromAsset("gfx/monster/"+cursor.getString(cursor.getColumnIndex("icon")))));
		    					} catch(Exception e){
		    					}
	    						// Any exception while building a row skips only that entry. Unlike
	    						// the monster task, the loop goes on with the next player.
	    						cursor.close();
	
	    					/**
	    					 * If the data is invalid
	    					 */
	    					} else {
	    						if(cursor != null){
	    							cursor.close();
	    						}
	    					}
	    				}
	    				} finally {
	    					dungeonDatabase.close();
	    				}
	    			}
    			} catch(JSONException e){
    			}
    		}
    		return playerVectorData;
    	}
    	
    	@Override	
		protected void onPostExecute(Vector<PlayerMonsterRowData> result){
    		loadingDialog.dismiss();
    		if((result != null) && (result.size() != 0)){
    			// The flag is set only for a non-empty result, so an empty list is fetched again
    			// on the next tab switch.
    			isPlayerLoaded = true;
    			playerRowAdapter = new PlayerMonsterRowAdapter(DungeonDetailActivity.this, 
    					R.layout.skill, 
    					R.id.title,	
    					result,
    					layoutInflater);
    			setListAdapter(playerRowAdapter);
    		}
    	}
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		/**
		 * Prepare the dialog details
		 */	
		builder.setCancelable(true);
		builder.setTitle("Bookmark Page");
		builder.setInverseBackgroundForced(true);
		builder.setMessage("This feature is still in development.");
		builder.setNegativeButton("Okay", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		/**
		 * Show dungeon detail
		 */
		if(dungeonDetailRadio.isChecked()){
			// Hides the list layout so only the detail panel shows; the list adapter is left as it
			// is.
			playerMonsterDetailLayout.setVisibility(View.GONE);
			dungeonDetailLayout.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Show player list 
		 */
		if(playerListRadio.isChecked()){
			// Enables type-to-filter on the list. A cache color hint of 0 makes the list's scroll
			// cache transparent.
			getListView().setTextFilterEnabled(true);
			getListView().setCacheColorHint(0);
			playerMonsterDetailLayout.setVisibility(View.VISIBLE);
			dungeonDetailLayout.setVisibility(View.GONE);
			// The dialog is shown before the task starts, so it covers the whole load; the flag
			// keeps a loaded list from being fetched again. The other tab's list is cleared first.
			if(!isPlayerLoaded){
				setListAdapter(null);
		        loadingDialog.show();
				new LoadDungeonPlayerListTask().execute(new String[] {dungeonId});
			} else {
				// Restores the stored adapter with no request and no dialog.
				setListAdapter(playerRowAdapter);
			}
		}
		
		/**
		 * Show monster list 
		 */
		if(monsterListRadio.isChecked()){
			getListView().setTextFilterEnabled(true);
			getListView().setCacheColorHint(0);
			playerMonsterDetailLayout.setVisibility(View.VISIBLE);
			dungeonDetailLayout.setVisibility(View.GONE);
			// Mirrors the player branch: the first selection clears the other tab's list, shows
			// the dialog and starts the monster task.
			if(!isMonsterLoaded){
				setListAdapter(null);
		        loadingDialog.show();
				new LoadDungeonMonsterListTask().execute(new String[] {dungeonId});
			} else {
				setListAdapter(monsterRowAdapter);
			}
		}
	}
	
	/**
	 * Retrieve the bitmap file from the asset folder
	 * @param filePath String object of the actual file path.
	 */
	private Bitmap getBitmapFromAsset(String filePath) {
		// Runs on the tasks' background threads, so it only reads assets and touches no views.
		AssetManager assetManager = getAssets();
		InputStream inputStream = null;
		 
		try {
			// The path is relative to the assets folder, for example gfx/monster/ followed by the
			// database icon name.
			inputStream = assetManager.open(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Decoding runs whether or not the open succeeded, and errors are printed rather than
		// thrown, so callers get whatever the decoder returns.
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if(inputStream != null){
			try {
				// The stream is closed only after decoding, because the decoder reads from it.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
}
