/*
 * Lets the player spend a monster's skill points on its active skills, then sends the new levels
 * to a game server and stores them locally once the server accepts them. onCreate loads the
 * monster and its skills from the local database into parallel arrays indexed by skill position.
 * It builds the list through CustomAdapter with RowData rows and prepares a popup that draws a
 * skill's gesture on a nine-cell grid. updateSkill and resetSkill move points between
 * currSkillPoint and the pending counters. Saving posts the levels through HttpService, and
 * onNewIntent handles the reply that comes back to this activity.
 */
package com.dalmedex.mopomon.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ParseException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.thread.HttpService;
import com.dalmedex.mopomon.utility.MopomonApplication;
import com.dalmedex.mopomon.utility.PostData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonsterSkillEditorActivity extends ListActivity implements OnClickListener {
	private CustomAdapter adapter;
	private RowData rowData;
	private LayoutInflater inflater;

	private DisplayMetrics displayMetrics;
	private Typeface fontType;

	private String previousActivityName;
	/**
	 * currSkillPoint is the unspent total shown on screen; tempSkillPoint counts points spent
	 * since opening or the last reset or save, so the two always move in opposite steps of one.
	 */
	private int mopomonId, playerId, currSkillPoint, tempSkillPoint;
	private int numberOfSkill;
	/**
	 * Shared loop counter reused by onCreate, setPopupContent, resetSkill, onClick and
	 * onNewIntent; none of these loops call each other, so the reuse does not clash.
	 */
	private int index;
	/**
	 * All skill arrays are parallel and indexed by list position; tempUsedPoint holds, per skill,
	 * the raises not yet saved or reset.
	 */
	private int[] listSkillLevel, listMinMopomonLevel, tempUsedPoint;
	private String[] listSkillId, listSkillName, listSkillCommand;
	private Bitmap[] skillThumbnail;
	private TextView skillPoint, skillPointText, popupSkillTitle, mopomonNameText;
	private int density;
	private Bundle retrieveData;
	private Cursor cursor;
	private String skillIds, skillLevels;
	private DatabaseHelper dataBase;

	private LinearLayout layout;
	private ImageView[] touchGesture;
	private PopupWindow popUp;
	private Button popupClosedButton, reset, save;
	/**
	 * The first nine names are the images for gesture steps one to nine; the last, at index 9, is
	 * the blank cell.
	 */
	private String[] listGestureImage = { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "empty" };
	/**
	 * Filled from listGestureImage in the same order, so index 9 is the blank image.
	 */
	private Bitmap[] skillSequenceImage;
	private ImageView monsterImage;
	private String mopomonName;
	
	
	private ProgressDialog loadingProcess;

	public MonsterSkillEditorActivity() {
		retrieveData = new Bundle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		density = displayMetrics.densityDpi;

		// 120 dpi screens get the small layout; 240 dpi and every other density get the 240
		// layout.
		if(density == 240){
			setContentView(R.layout.skill_editor_layout_240);
		}else if(density == 120){
			setContentView(R.layout.skill_editor_layout_120);
		}else{
			setContentView(R.layout.skill_editor_layout_240);
		}	
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The caller must pass a "from" extra; its value later decides where a successful save
		// leads.
		retrieveData = getIntent().getExtras();
		previousActivityName = retrieveData.getString("from");

		playerId = ((MopomonApplication) getApplication()).getPlayerId();
		mopomonId = ((MopomonApplication) getApplication()).getMopomonId();
		mopomonName = ((MopomonApplication) getApplication()).getMopomonName();
		
		dataBase = new DatabaseHelper(getApplicationContext());
		dataBase.openDataBase();
		// When the user's monster row exists, its stored name replaces the name held by the
		// application.
		cursor = dataBase.getMopomonUser(mopomonId);
		if (cursor.moveToNext()) {
			mopomonName = cursor.getString(cursor.getColumnIndex("name"));
		}		
		cursor.close();
		
		cursor = dataBase.getActiveSkill(mopomonId);

		// Arrays are sized by the row count so the loop below fills positions 0 to count-1 with no
		// gaps.
		skillThumbnail = new Bitmap[cursor.getCount()];
		listSkillId = new String[cursor.getCount()];
		listSkillName = new String[cursor.getCount()];
		listSkillCommand = new String[cursor.getCount()];
		listSkillLevel = new int[cursor.getCount()];
		listMinMopomonLevel = new int[cursor.getCount()];

		index = 0;
		while (cursor.moveToNext()) {
			// Pads the id to ten digits, e.g. 42 formats as eight spaces plus "42", and the spaces
			// become zeros to give "0000000042".
			listSkillId[index] = String.format("%10s", cursor.getInt(cursor.getColumnIndex("id"))).replace(' ', '0');
			
			listSkillName[index] = cursor.getString(cursor.getColumnIndex("name"));
			listSkillCommand[index] = cursor.getString(cursor.getColumnIndex("code"));
			listMinMopomonLevel[index] = cursor.getInt(cursor.getColumnIndex("min_level"));
			skillThumbnail[index] = getBitmapFromAsset("gfx/skill/" + cursor.getString(cursor.getColumnIndex("icon")));
			listSkillLevel[index] = cursor.getInt(cursor.getColumnIndex("skill_level"));
			// Every row carries the monster's point total; the last row's value stays, and with no
			// rows currSkillPoint keeps its default of 0.
			currSkillPoint = cursor.getInt(cursor.getColumnIndex("sp"));

			index++;
		}
		cursor.close();
		dataBase.close();

		numberOfSkill = listSkillName.length;
		tempSkillPoint = 0;
		tempUsedPoint = new int[numberOfSkill];

		fontType = Typeface.createFromAsset(getAssets(), "font/ebrima.ttf");

		skillPoint = (TextView) findViewById(R.id.SkillPointValue);
		skillPointText = (TextView) findViewById(R.id.SkillPointText);
		reset = (Button) findViewById(R.id.Reset);
		save = (Button) findViewById(R.id.Save);

		reset.setOnClickListener(this);		
		save.setOnClickListener(this);
		
		skillPoint.setTypeface(fontType);
		skillPointText.setTypeface(fontType);

		skillPoint.setText(String.valueOf(currSkillPoint));

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter starts empty and is filled by setListSkill at the end of onCreate.
		adapter = new CustomAdapter(this, R.layout.skill, R.id.title, new Vector<RowData>());
		setListAdapter(adapter);
		getListView().setTextFilterEnabled(true);

		loadingProcess = new ProgressDialog(this);
		loadingProcess.getWindow().setBackgroundDrawable(
				new ColorDrawable(1));
		loadingProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingProcess.setMessage("Please Wait...");
		loadingProcess.setCancelable(false);
		loadingProcess.setIndeterminate(true);
		loadingProcess.getWindow().setGravity(Gravity.CENTER);
		
		monsterImage = (ImageView) findViewById(R.id.MonsterImage);
		mopomonNameText = (TextView) findViewById(R.id.MonsterName);
		
		// Reopens the database closed above to read the monster's image.
		dataBase.openDataBase();
		cursor = dataBase.getMopomon(mopomonId);
		if (cursor.moveToNext()) {			
			monsterImage.setImageBitmap(getBitmapFromAsset("gfx/monster/" + cursor.getString(cursor.getColumnIndex("icon"))));		
		}		
		cursor.close();
		dataBase.close();
		
		mopomonNameText.setText(mopomonName);
	
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// Popup sizes are fixed pixel values: 200 by 220 at 120 dpi, 400 by 450 otherwise.
		if(density == 120){
			popUp = new PopupWindow(inflater.inflate(R.layout.popup_skill, null, false), 200, 220, true);
		}else{
			popUp = new PopupWindow(inflater.inflate(R.layout.popup_skill, null, false), 400, 450, true);
		}
		
		popupClosedButton = (Button) popUp.getContentView().findViewById(R.id.Close);
		popupClosedButton.setOnClickListener(this);

		touchGesture = new ImageView[9];
		touchGesture[0] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture0);
		touchGesture[1] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture1);
		touchGesture[2] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture2);
		touchGesture[3] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture3);
		touchGesture[4] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture4);
		touchGesture[5] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture5);
		touchGesture[6] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture6);
		touchGesture[7] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture7);
		touchGesture[8] = (ImageView) popUp.getContentView().findViewById(R.id.Gesture8);
				
		
		skillSequenceImage = new Bitmap[10];
	
		// Loads all ten gesture images once so each popup only reassigns bitmaps.
		for (index = 0; index < 10; ++index) {
			skillSequenceImage[index] = getBitmapFromAsset("gfx/gesture/"
					+ listGestureImage[index] + ".png");
		}		
		// Runs last because getView reads inflater, fontType and skillThumbnail, which are all set
		// by now.
		setListSkill();
	}

	private void setPopupContent(int pos) {
		
		popupSkillTitle = (TextView) popUp.getContentView().findViewById(R.id.PopupTitle);
		popupSkillTitle.setText(listSkillName[pos]);
		
		// Blanks all nine cells first so cells used by an earlier skill do not stay drawn.
		for (index = 0; index < 9; ++index) {
			touchGesture[index].setImageBitmap(skillSequenceImage[9]);
		}		
			
		// Each digit of the command names a grid cell; that cell shows the image of its step number.
		for (index = 0; index < listSkillCommand[pos].length(); ++index) {
			// For command "048", cell 0 shows step one, cell 4 step two and cell 8 step three; the
			// other six stay blank.
			touchGesture[Integer.parseInt(String.valueOf(listSkillCommand[pos].charAt(index)))].setImageBitmap(skillSequenceImage[index]);		
		}

		popUp.showAtLocation(layout, Gravity.CENTER, 0, 0);
	}	

	private void setListSkill() {
		// Row ids equal list positions, which getView relies on to pick the thumbnail.
		for (int index = 0; index < listSkillName.length; ++index) {
			try {
				rowData = new RowData(index, listSkillName[index],
						listSkillLevel[index]);

				// A fresh list has no pending raises.
				tempUsedPoint[index] = 0;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			adapter.add(rowData);
		}
	}

	public void updateSkill(int pos) {

		int currLevel = listSkillLevel[pos];

		// Levels cap at 10 and a point must be left: at level 9 with 3 points a click gives level
		// 10 with 2 points and tempSkillPoint up by one; a further click does nothing.
		if (currLevel < 10 && currSkillPoint > 0) {
			currSkillPoint--;
			tempSkillPoint++;
			tempUsedPoint[pos]++;

			skillPoint.setText(String.valueOf(currSkillPoint));

			// The row is replaced at the same position so the list redraws the new level;
			// positions match skill indexes because rows are never reordered.
			adapter.remove(adapter.getItem(pos));
			currLevel++;
			listSkillLevel[pos] = currLevel;
			rowData = new RowData(pos, listSkillName[pos], listSkillLevel[pos]);
			adapter.insert(rowData, pos);
		}
	}

	public void resetSkill() {
		for (index = 0; index < listSkillName.length; ++index) {
			// Only the raises made since opening or the last reset or save are taken back; saved
			// levels are kept.
			listSkillLevel[index] -= tempUsedPoint[index];
			tempUsedPoint[index] = 0;
		}
		// If skill 0 was raised twice and skill 2 once, tempSkillPoint is 3 and all three points
		// return.
		currSkillPoint += tempSkillPoint;
		tempSkillPoint = 0;

		skillPoint.setText(String.valueOf(currSkillPoint));
		// The list is rebuilt from scratch to show the restored levels.
		adapter.clear();
		for (index = 0; index < listSkillName.length; ++index) {
			try {
				rowData = new RowData(index, listSkillName[index],
						listSkillLevel[index]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			adapter.add(rowData);
		}
	}

	private Bitmap getBitmapFromAsset(String strName) {

		AssetManager mngr = getAssets();
		InputStream is = null;

		// If the asset cannot be opened, the error is printed and the null stream is still handed
		// to the decoder.
		try {
			is = mngr.open(strName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			if (is != null) is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {
				
		// The three checks are independent; a click matches at most one of these buttons.
		if (v.equals(popupClosedButton)) {
			popUp.dismiss();
		}

		if (v.equals(reset)) {
			this.resetSkill();			
		}

		if (v.equals(save)) {
			// The spinner is not cancelable, so it stays until onNewIntent or the catch below
			// dismisses it.
			loadingProcess.show();									
			List<PostData> postData = new ArrayList<PostData>();		
			// Starts from index 0, so the save path needs at least one skill; with two skills the
			// result looks like "0000000003|0000000007" and "2|5".
			skillIds = listSkillId[0];
			skillLevels = String.valueOf(listSkillLevel[0]);
			
			for(index=1; index<listSkillName.length; ++index){
				skillIds = skillIds + "|" + listSkillId[index];
				skillLevels = skillLevels + "|" + String.valueOf(listSkillLevel[index]);
			}		
			
			postData.add(new PostData("method", "update"));
			// Monster and player ids use the same ten-digit zero padding as the skill ids.
			postData.add(new PostData("id", String.format("%10s", mopomonId).replace(' ', '0')));
			postData.add(new PostData("player_id", String.format("%10s", playerId).replace(' ', '0')));
			postData.add(new PostData("skill_ids", skillIds));			
			postData.add(new PostData("skill_levels", skillLevels));
			// This is the total of points spent since the last reset or save, which matches the
			// drop in currSkillPoint since then.
			postData.add(new PostData("used_sp", String.valueOf(tempSkillPoint)));
			
			try {				
				// With FLAG_ACTIVITY_SINGLE_TOP, starting this intent while the activity is on top
				// goes to onNewIntent on this instance, which reads the HTTP_RESPONSE extra.
				Intent intent = new Intent(this, MonsterSkillEditorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				HttpService http = new HttpService(
						this, intent, 0,
						"http://www.game-server.example/api/mopomon/skill",
						1, postData, true);
				http.start();
			} catch (Exception e) {
				loadingProcess.dismiss();
				Toast.makeText(getApplicationContext(), e.getMessage(),	Toast.LENGTH_LONG).show();
			}
		}
	}
		
	@Override
	protected void onNewIntent(Intent intent) {

		String response = intent.getStringExtra("HTTP_RESPONSE");
		// An empty response is treated as no connection.
		if (response.equals("")) {
			Toast.makeText(getApplicationContext(),
					"Internet is not connected", Toast.LENGTH_LONG).show();
			loadingProcess.dismiss();
		} else {
			try {
				JSONObject json = new JSONObject(response);
				// A reply without error_text throws JSONException and ends in the parsing-error
				// toast.
				String error = json.getString("error_text");

				if (error.equals("")) {
					int id = ((MopomonApplication) getApplication()).getMopomonId();
					JSONArray data = json.getJSONArray("data");
					
					// The server must return one entry per local skill; on a mismatch nothing is
					// written and pending points stay, so reset still works.
					if(data.length() == (listSkillName.length)){
						
						dataBase.openDataBase();
						
						for (index = 0; index < listSkillName.length; index++) {							
							// The padded id parses back to its number, e.g. "0000000042" gives 42.
							dataBase.updateMopomonSkill(id, Integer.parseInt(listSkillId[index]), listSkillLevel[index]);
							// The saved raises are no longer reset's to take back or a later save's to spend.
							tempUsedPoint[index] = 0;
						}
						tempSkillPoint = 0;
							// Stores the points left after this save as the monster's new total.
							dataBase.updateMopomonSp(id, currSkillPoint);
						
							dataBase.close();
							
							loadingProcess.dismiss();							
							
							// "lair" returns to the previous screen, "stat" opens the main menu,
							// and any other value leaves this screen open.
							if(previousActivityName.equals("lair")){
								this.finish();
							}else if(previousActivityName.equals("stat")){
								startActivity(new Intent(this, MainMenuActivity.class));
							}
							
					}else{
						
					  loadingProcess.dismiss();
						
					  Toast.makeText(getApplicationContext(), "Cannot be saved. Different skill count. " + listSkillName.length + ":" + data.length(), Toast.LENGTH_LONG).show();
						
					}		
				} else {
					
					loadingProcess.dismiss();
					
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				loadingProcess.dismiss();
				
				Toast.makeText(getApplicationContext(),	"Error in parsing server response.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();		
	}


	private class CustomAdapter extends ArrayAdapter<RowData> {

		public CustomAdapter(Context context, int resource,
				int textViewResourceId, List<RowData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Row views are recycled, so text, image and listeners are set anew on each bind to match
		 * the current position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowData rowData = getItem(position);
			final int posisi = position;

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.skill, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			holder = (ViewHolder) convertView.getTag();

			TextView skillName = holder.getSkillName();
			skillName.setText(rowData.skillName);
			skillName.setTypeface(fontType);

			TextView skillText = holder.getSkillText();
			skillText.setTypeface(fontType);
			
			TextView skillLevel = holder.getSkillLevel();
			skillLevel.setText(String.valueOf(rowData.mLevelSkill));
			skillLevel.setTypeface(fontType);

			ImageView skillImage = holder.getSkillImage();
			// rowId equals the skill index, so the thumbnail array lines up with the row.
			skillImage.setImageBitmap(skillThumbnail[rowData.rowId]);

			Button incLevel = holder.getIncreaseButton();
			// The listeners capture the position, which is also the skill index used by
			// updateSkill and setPopupContent.
			incLevel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updateSkill(posisi);
				}
			});

			Button viewSkill = holder.getViewButton();
			viewSkill.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setPopupContent(posisi);				
				}
			});

			return convertView;
		}

		/**
		 * Caches each child view on first use so recycled rows skip repeated findViewById lookups.
		 */
		private class ViewHolder {
			private View mRow;
			private TextView skillName = null;
			private TextView skillText = null;
			private TextView skillValue = null;
			private ImageView skillImage = null;
			private Button incLevel = null;
			private Button viewSkill = null;

			public ViewHolder(View row) {
				mRow = row;
			}

			public TextView getSkillName() {
				if (skillName == null) {
					skillName = (TextView) mRow.findViewById(R.id.SkillName);
				}
				return skillName;
			}

			public TextView getSkillText() {
				if (skillText == null) {
					skillText = (TextView) mRow.findViewById(R.id.LevelText);
				}
				return skillText;
			}
			
			public TextView getSkillLevel() {
				if (skillValue == null) {
					skillValue = (TextView) mRow.findViewById(R.id.LevelValue);
				}
				return skillValue;
			}

			public ImageView getSkillImage() {
				if (skillImage == null) {
					skillImage = (ImageView) mRow.findViewById(R.id.SkillImage);
				}
				return skillImage;
			}

			public Button getIncreaseButton() {
				if (incLevel == null) {
					incLevel = (Button) mRow.findViewById(R.id.IncLevel);
				}
				return incLevel;
			}

			public Button getViewButton() {
				if (viewSkill == null) {
					viewSkill = (Button) mRow.findViewById(R.id.ViewSkill);
				}
				return viewSkill;
			}
		}
	}

	/**
	 * Snapshot of one list row; updateSkill and resetSkill build new instances instead of changing
	 * old ones.
	 */
	private class RowData {
		protected int rowId;
		protected String skillName;
		protected int mLevelSkill;

		RowData(int id, String listSkillName, int listSkilllevel) {
			rowId = id;
			skillName = listSkillName;
			mLevelSkill = listSkilllevel;
		}

		/**
		 * Gives the text that the list's enabled text filter matches against.
		 */
		@Override
		public String toString() {
			return rowId + " " + skillName + " " + mLevelSkill;
		}
	}
}
