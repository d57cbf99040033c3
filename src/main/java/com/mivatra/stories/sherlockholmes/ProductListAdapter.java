/*
 * Turns a list of Product objects into list rows, each showing the product's name and an icon
 * chosen from its type. Rows are recycled through a ViewHolder stored in the row's tag, so
 * findViewById runs only when a new row is inflated.
 */
package com.mivatra.stories.sherlockholmes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ProductListAdapter extends ArrayAdapter<Product>{
    private Context mContext;
    /**
     * The row layout inflated for every new row.
     */
    private int layout_resource;

    public ProductListAdapter(Context context, int resource, ArrayList<Product> objects){
        super(context, resource, objects);
        this.layout_resource = resource;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        try{
            Product productItem = getItem(position);

            ViewHolder vh;

            if (convertView == null){
                // attachToRoot is false because the ListView attaches the returned row itself.
                convertView = LayoutInflater.from(getContext()).inflate(layout_resource, parent, false);
                vh = new ViewHolder();
                vh.productName = convertView.findViewById(R.id.product_item_name);
                vh.productImage = convertView.findViewById(R.id.product_item_image);
                convertView.setTag(vh);
            }else{
                // A recycled row already carries its holder, so its child views are not looked up
                // again.
                vh = (ViewHolder)convertView.getTag();
            }

            String productName = productItem.getName();
            Drawable productImage = getDrawable(productItem.getType());

            vh.productName.setText(productName);
            vh.productImage.setImageDrawable(productImage);

        }catch(Exception e){

        }

        return convertView;
    }

    /**
     * Compares the type, ignoring case, with the NFImageType and BookImageType strings; any other
     * value gets the default icon. A null type throws here, and getView catches it and returns the
     * row without updating it.
     */
    private Drawable getDrawable(String imageType){
        Resources resources = this.mContext.getResources();
        Drawable productImage;

        if(imageType.equalsIgnoreCase(resources.getString(R.string.NFImageType))){
            productImage = this.mContext.getResources().getDrawable(R.drawable.nf_product_ic);
        }else if(imageType.equalsIgnoreCase(resources.getString(R.string.BookImageType))){
            productImage = this.mContext.getResources().getDrawable(R.drawable.book_product_ic);
        }else{
            productImage = this.mContext.getResources().getDrawable(R.drawable.mivatra_product_ic_2);
        }
        return productImage;
    }

    /**
     * Caches a row's two child views so recycled rows skip the lookup.
     */
    static class ViewHolder{
        private TextView productName;
        private ImageView productImage;
    }
}
