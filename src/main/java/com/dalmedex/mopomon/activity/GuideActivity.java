/*
 * Fills a full-screen, title-less gallery with the guide's page images, one page per adapter
 * position. onCreate sets up the window and gives the gallery a PageAdapter. The gallery then asks
 * the adapter for the count and for each page's view, and the adapter picks the image from PAGES
 * by position.
 */
package com.dalmedex.mopomon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmedex.mopomon.utility.GuideGallery;

/**
 * Shows the pages of the guide, one per item of the gallery, in reading order.
 */
public class GuideActivity extends Activity {
	
	/**
	 * The pages are shown in this order, and getCount follows the array's length, so adding a
	 * drawable here adds a page.
	 */
	private static final int[] PAGES = {
		R.drawable.guide_welcome, R.drawable.guide_stats, R.drawable.guide_gesture, R.drawable.guide_shake,
		R.drawable.guide_arena, R.drawable.guide_checkin, R.drawable.guide_eagetron, R.drawable.guide_windillo
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_layout);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		GuideGallery gallery = (GuideGallery) findViewById(R.id.Gallery01);
		gallery.setAdapter(new PageAdapter(this));
	}
	
	private class PageAdapter extends BaseAdapter {
		private Context context;
		
		public PageAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return PAGES.length;
		}
		
		@Override
		public Object getItem(int position) {
			// An item is just its position, because getView reads the page straight from PAGES and
			// needs nothing more.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View page = convertView;
			// A recycled view is reused as it is and only a missing one is inflated. The image is
			// set in both cases, since a recycled page still shows its earlier picture.
			if (page == null) {
				page = LayoutInflater.from(context).inflate(R.layout.guide_item_layout, parent, false);
			}
			ImageView image = (ImageView) page.findViewById(R.id.image1);
			image.setImageResource(PAGES[position]);
			return page;
		}
	}
}
