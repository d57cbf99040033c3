/*
 * Turns each Chapter into a list row showing its number and title. It reuses recycled row views
 * and keeps the title TextView in a holder stored as the row's tag.
 */
package com.mivatra.stories.sherlockholmes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Builds and manage ListView rows for chapters.
 */
public class ChapterListAdapter extends ArrayAdapter<Chapter>{

    /**
     * getView inflates this layout itself, so the layout must contain R.id.chapter_item_title.
     */
    private int layout_resource;

    public ChapterListAdapter(Context context, int layout_resource,ArrayList<Chapter> chapterList) {
        super(context,layout_resource,chapterList);
        this.layout_resource = layout_resource;
    }

    /**
     * Initializes the views for any given ListView item.
     * @param position The position of the row.
     * @param convertView The View to reuse, if possible.
     * @param parent The ViewGroup that is used for inflation.
     * @return The View object.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        try {
            // get reference objects of the layout components
            Chapter chapter = getItem(position);

            // Only a freshly inflated row looks up its TextView; a recycled row gets its holder
            // back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layout_resource, parent, false);
                holder = new ViewHolder();
                holder.chapter_title = convertView.findViewById(R.id.chapter_item_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Chapter number 3 with title "The Start" gives "3 - The Start".
            String chapterText = String.format("%s - %s", chapter.getChapterNumber().toString(), chapter.getTitle());
            holder.chapter_title.setText(chapterText);
        }
        catch (Exception ex)
        {

        }
        return convertView;
    }

    /**
     * Contains TextView that display the chapter title.
     */
    static class ViewHolder {
        /**
         * Cached so findViewById runs once per inflated row, not once per bind.
         */
        private TextView chapter_title;
    }
}
