/*
 * Supplies a spinner or list with one row per Music item, showing that item's title in the row
 * layout's name TextView.
 */
package com.example.uniplugin_pag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.uniplugin_pag.R;
import com.example.uniplugin_pag.bean.Music;

import java.util.List;

public class MyAdapter extends BaseAdapter {

    // 音乐列表数据
    private List<Music> mHeroBeans;

    private Context mContext;

    /**
     * The list is kept by reference, so getCount and getView read its current contents each time
     * they run.
     */
    public MyAdapter(List<Music> hdroBeans, Context context) {
        mHeroBeans = hdroBeans;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mHeroBeans.size();
    }

    @Override
    public Object getItem(int position) {
        //position索引
        return mHeroBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //item样式
        View view = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, null);

        if (view != null) {
            // A new spinner_item row is inflated on every call and filled with the title of the
            // item at that position.
            TextView textView = view.findViewById(R.id.name);
            textView.setText(mHeroBeans.get(position).getTitle());
        }
        return view;
    }

}
