package com.quavofen.easytaskapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * View Pager Adapter - shows one layout per page
 */
public class MpagerAdapter extends PagerAdapter {

    private Context context;
    private int[] layouts;
    private LayoutInflater layoutInflater;

    public MpagerAdapter(int[] layouts, Context context) {
        this.layouts = layouts;
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        //We get the main layout by the screen position
        View view = layoutInflater.inflate(layouts[position], container, false);
        //add the view we get from the XML file
        container.addView(view);
        return view;
    }

    // Destroy the layout
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
    }
}
