/*
 * Binds a list of strings to rows of the nvr_list_item layout for a ListView, one row per string,
 * each showing its text with a folder icon when the adapter is built with ImageType.DIR and a
 * camera icon otherwise. The icon kind is fixed for the whole adapter, so NvrList builds a new
 * adapter whenever it moves between folder and file levels. Rows are recycled through ViewTag,
 * which caches a row's image and text views on the row itself.
 */
package com.almevio.nvrList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almevio.sva201.R;

import java.util.ArrayList;

public class NvrAdapter extends BaseAdapter {
	
	/**
	 * Picks the icon for every row of one adapter: DIR gives the folder drawable, FILE the camera
	 * drawable.
	 */
	enum ImageType {
		DIR, FILE
	}
	
    private LayoutInflater myInflater;
    private ArrayList<String> myData;
    private ArrayList<String> myPrefix;

    /**
     * Holder stored as the row's tag, so a recycled row reuses its child views instead of
     * searching for them again.
     */
    public static class ViewTag {
        public ImageView myImageView;
        public TextView myTextView;
    }
    private Context myContext;

    ImageType imageType;

    
    /**
     * The list is kept by reference, and getCount and getView read it on each call.
     */
    public NvrAdapter(Context c, ArrayList<String> data, ImageType imageType)
    {
        myInflater= LayoutInflater.from(c);
        myData = data;
        myContext = c;
        this.imageType = imageType;
    }

    @Override
    public int getCount()
    {
        return myData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return myData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the row id, so an id changes when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewTag myViewTag;
        // A null convertView means there is no row to reuse, so one is inflated and its holder
        // attached; otherwise the holder is read back from the tag.
        if (convertView == null)
        {
            convertView= myInflater.inflate(R.layout.nvr_list_item, null);
            myViewTag= new ViewTag();
            myViewTag.myImageView= (ImageView) convertView.findViewById(R.id.nvr_img);
            myViewTag.myTextView= (TextView) convertView.findViewById(R.id.nvr_text);
            convertView.setTag(myViewTag);
        }
        else
            myViewTag= (ViewTag) convertView.getTag();
        if (imageType.equals(ImageType.DIR)) {
        	myViewTag.myImageView.setImageResource(R.drawable.folder);
        }
        else {
        	myViewTag.myImageView.setImageResource(R.drawable.film_cam);
        }
        myViewTag.myTextView.setText(myData.get(position));
        return convertView;
    }
    
}
