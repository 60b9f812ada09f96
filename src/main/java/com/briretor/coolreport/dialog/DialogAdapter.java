/*
 * Supplies list rows for a dialog from a list of strings. Each row shows the string and an icon
 * chosen by comparing it with the app's localized image, video, audio and select-file labels.
 */
package com.briretor.coolreport.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretor.coolreport.R;

import java.util.ArrayList;

class DialogAdapter extends BaseAdapter{

	private Context context;
	/**
	 * Kept by reference, so getCount and getView see later changes to the caller's list.
	 */
	private ArrayList<String> itemList;
	
	DialogAdapter(Context c, ArrayList<String> items) {
		context = c;
		itemList = items;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Get new instance of layout for draw
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.dialog_row, parent,
	      false);

	    // Reference to view from layout
	    TextView textView = (TextView) rowView.findViewById(R.id.raw_title);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.raw_icon);
	    
	    // Matching is by exact text against the resource strings, so items must use those same
	    // labels; an unmatched string leaves the ImageView as the inflated dialog_row layout set
	    // it.
	    String s = itemList.get(position);
	    
	    // Change text
	    textView.setText(s);
	    
	    // Change image
	    if (s.equals(context.getResources().getString(R.string.image)))
	    	imageView.setImageResource(R.drawable.coolreport_gallery);
	    else if (s.equals(context.getResources().getString(R.string.video)))
	    	imageView.setImageResource(R.drawable.coolreport_record_video);
	    else if (s.equals(context.getResources().getString(R.string.audio)))
	    	imageView.setImageResource(R.drawable.coolreport_record_audio);
	    else if (s.equals(context.getResources().getString(R.string.select_file)))
	    	imageView.setImageResource(R.drawable.coolreport_choose_file);
	    return rowView;
	}

}
