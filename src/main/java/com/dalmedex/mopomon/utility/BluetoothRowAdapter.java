/*
 * Binds a list of BluetoothRowData to rows that show a title, a detail line and a bitmap. getView
 * reuses the recycled row the list passes in when there is one and otherwise inflates the fixed
 * layout, storing a ViewHolder in the row's tag. The holder looks each child view up once and
 * caches it, so later binds of the same row skip findViewById.
 */
package com.dalmedex.mopomon.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmedex.mopomon.activity.R;

import java.util.List;

public class BluetoothRowAdapter extends ArrayAdapter<BluetoothRowData>{
	/**
	 * Supplied by the caller and used for every inflation; getView never uses the resource ids
	 * handed to super.
	 */
	private LayoutInflater layoutInflater;
	
	public BluetoothRowAdapter(Context context, int resource, int textViewResourceId, List<BluetoothRowData> objects, LayoutInflater layoutInflater) {
		super(context, resource, textViewResourceId, objects);
		this.layoutInflater = layoutInflater;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	BluetoothRowData rowData = getItem( position );
    	ViewHolder holder = null;
    	
    	// A null convertView means no recycled row is available, so a row is built and its holder
    	// attached; otherwise the holder saved at that row's first inflation is reused.
    	if( convertView == null ) {

    		convertView = layoutInflater.inflate( R.layout.layout_bluetoothlist, null );
    		holder = new ViewHolder( convertView );
    		convertView.setTag( holder );
    	}
    	
    	holder = (ViewHolder) convertView.getTag();
    	
    	TextView title = holder.getTitle();
    	title.setText( rowData.getTitle() );
    	
    	TextView detail = holder.getDetail();
    	detail.setText( rowData.getDetail() );
    	
    	ImageView image = holder.getImage();
    	image.setImageBitmap( rowData.getImage() );

        return convertView;
    }
    
    private class ViewHolder {
    	private View view;
    	private TextView title = null;
        private TextView detail = null;
        private ImageView imageView = null;
        
        public ViewHolder( View row ) {
        	view = row;
        }
        
        public TextView getTitle() {
        	if( null == title ) {
        		title = (TextView) view.findViewById(R.id.title);
        	}

        	return title;
        }
        
        public TextView getDetail() {
        	if( null == detail ) {
        		detail = (TextView) view.findViewById( R.id.detail );
        	}

        	return detail;
        }
        
        public ImageView getImage() {
        	if( null == imageView ) {
        		imageView = (ImageView) view.findViewById( R.id.img );
        	}

        	return imageView;
        }
    }
}
