/*
 * Binds PlayerMonsterRowData items to rows with a title, two detail lines and a bitmap. getView
 * reuses the row the list passes in when there is one and otherwise inflates the fixed layout,
 * keeping a ViewHolder in the row's tag. The holder finds each child view on first use and keeps
 * it, so rebinding a row costs no further lookups.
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

public class PlayerMonsterRowAdapter extends ArrayAdapter<PlayerMonsterRowData>{
	/**
	 * Used for each inflation; the resource ids handed to super play no part in getView.
	 */
	private LayoutInflater layoutInflater;
	
	public PlayerMonsterRowAdapter(Context context, int resource,
			int textViewResourceId, List<PlayerMonsterRowData> objects, LayoutInflater layoutInflater) {
		super(context, resource, textViewResourceId, objects);
		this.layoutInflater = layoutInflater;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlayerMonsterRowData rowData = getItem(position);
		ViewHolder holder = null;
    	
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_liem, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
    	
		// Read back on both paths: for a recycled row the tag was attached when that row was first
		// inflated.
		holder = (ViewHolder) convertView.getTag();
    	
		TextView title = holder.getTitle();
		title.setText(rowData.getTitle());
    	
		TextView detail = holder.getDetail();
		detail.setText(rowData.getDetail());
		
		TextView subDetail = holder.getSubDetail();
		subDetail.setText(rowData.getSubDetail());
    	
		ImageView imageView = holder.getImage();
		imageView.setImageBitmap(rowData.getImage());
		return convertView;
	}
	
	private class ViewHolder {
		private View row ;
		private TextView title = null;
		private TextView detail = null;
		private TextView subDetail = null;;
		private ImageView image = null;
		
		public ViewHolder(View row) {
			this.row = row;
		}
		
		public TextView getTitle() {
			if (null == title) {
				title = (TextView) row.findViewById(R.id.title);
			}
			return title;
		}
		
		public TextView getDetail() {
			if (null == detail) {
				detail = (TextView) row.findViewById(R.id.detail);
			}
			return detail;
		}
		
		public TextView getSubDetail(){
			if (null == subDetail){
				// Looks up the view with id detailPart2, then caches it like the others after the
				// first call.
				subDetail = (TextView) row.findViewById(R.id.detailPart2);
			}
			return subDetail;
		}
		
		public ImageView getImage() {
			if (null == image) {
				image = (ImageView) row.findViewById(R.id.img);
			}
			return image;
		}
	}
}
