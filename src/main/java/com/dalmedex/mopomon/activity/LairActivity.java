/*
 * Shows the currently selected monster's picture and offers two buttons that open editor screens.
 * onCreate reads the monster id held by the shared application object and queries the database for
 * that monster. It decodes the monster's icon from the app's assets into the image view, then
 * closes the cursor and the database before it returns. onClick sends each button to its own
 * editor activity with a small bundle of string extras.
 */
package com.dalmedex.mopomon.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.io.IOException;
import java.io.InputStream;

public class LairActivity extends Activity implements OnClickListener {

	private Button statusButton;
	private Button skillButton;	
	private DatabaseHelper dataBase;
	private Cursor cursor;
	private int indexId;
	private ImageView mopomonImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, otherwise Android
		// throws at runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.lair);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mopomonImage = (ImageView)findViewById(R.id.LairMopomonImage);
        statusButton = (Button)findViewById(R.id.LairButtonStatus);
        skillButton = (Button)findViewById(R.id.LairButtonSkill);
        
        // The id comes from the application-wide state object, not from the launching intent's
        // extras.
        indexId = ((MopomonApplication) getApplication()).getMonsterId();				        
        
        dataBase = new DatabaseHelper(this);
  		dataBase.openDataBase();

  		cursor = dataBase.getSelectedMonster(indexId);
  		// Only the first matching row is used; with no row the image view keeps whatever the
  		// layout gives it.
  		if(cursor.moveToNext()) {		
  			// The icon column holds a file name relative to the gfx/monster/ asset folder.
  			mopomonImage.setImageBitmap(getBitmapFromAsset("gfx/monster/"+cursor.getString(cursor.getColumnIndex("icon"))));
  		}
  		// The cursor is closed before its database, and both are closed inside onCreate, so
  		// nothing stays open while the screen is shown.
  		cursor.close();
  		dataBase.close();    		        
        
        statusButton.setOnClickListener(this);
        skillButton.setOnClickListener(this);
        
	}
	
	/**
	 * Opens the named asset, decodes it to a bitmap and closes the stream; an IOException from
	 * open or close is only printed, and decoding still runs.
	 */
	private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = getAssets();
        InputStream istr = null;
        try {
             istr = assetManager.open(strName);
        } catch (IOException e) {
             e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        try {
             if (istr != null) istr.close();
        } catch (IOException e) {
             e.printStackTrace();
        }
        return bitmap;
    }

	@Override
	public void onClick(View v) {
		// Views are matched against the two stored buttons; a click from any other view does
		// nothing.
		if(v.equals(statusButton)) {
			Bundle extras = new Bundle();
			// The stat editor gets action=edit, while the skill editor below gets from=lair
			// instead; each receiver reads its own key.
			extras.putString("action", "edit");
			startActivity(new Intent(this, com.dalmedex.mopomon.activity.MonsterStatEditorActivity.class).putExtras(extras));
		} else if(v.equals(skillButton)) {		
			Bundle extras = new Bundle();
			extras.putString("from", "lair");
			startActivity(new Intent(this, com.dalmedex.mopomon.activity.MonsterSkillEditorActivity.class).putExtras(extras));
		}
	}
}
