/*
 * Adapts a list of ImageMapItem values to vendor_list_item rows that show the logo, name, place
 * and booth. Rows are recycled through a ViewHolder stored in each row's tag. Logos load through
 * the shared ImageLoader with a stub image and with memory and disc caching. The context must be
 * an Activity, because getView casts it to get the inflater.
 */
package com.dradera.core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/*
 * Adapter presenting map items with logo, name, place and booth.
 */
public class VendorItemListAdapter extends ArrayAdapter<ImageMapItem>
{
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions loaderDisplayOptions;
    ArrayList<ImageMapItem> items;
    Context context;

    public VendorItemListAdapter( Context context, ArrayList<ImageMapItem> items )
    {
        super( context, R.layout.vendor_list_item, items );
        this.context = context;
        this.items = items;

        loaderDisplayOptions = new DisplayImageOptions.Builder( )
            .showStubImage(R.drawable.ic_tab_brewery_unselected)
            .cacheInMemory( )
            .cacheOnDisc( )
            .build( );
    }

    /**
     * Holds a row's child views, found once at inflation and reused whenever a recycled row is
     * passed back in.
     */
    static class ViewHolder
    {
        TextView    header;
        ImageView   icon;
        TextView    name;
        TextView    city;
        TextView    booth;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View row = convertView;
        ViewHolder   holder;
        
        if ( row == null )
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate( R.layout.vendor_list_item, parent, false );
            
            holder = new ViewHolder( );
            holder.header = (TextView) row.findViewById(R.id.separator);
            holder.icon = (ImageView) row.findViewById(R.id.logo);
            holder.name = (TextView) row.findViewById( R.id.name );
            holder.city = (TextView) row.findViewById( R.id.city );
            holder.booth = (TextView) row.findViewById( R.id.booth );
            
            row.setTag( holder );
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        
        ImageMapItem item = items.get( position );
        String city = item.getCity();
        String state = item.getState();
    
        // Builds the place line: "City, State" when both exist, the state alone when city is null,
        // the city alone when state is null, and "" when both are null.
        if ( city == null )
            city = state;
        else if ( state != null )
            city = city == null ? state : city + ", " + state;
        if ( city == null )
            city = "";

        holder.name.setText( item.getName() );
        holder.city.setText( city );
        holder.booth.setText( item.getBooth() );
        // Hides the separator header on every row.
        holder.header.setVisibility( View.GONE );

        imageLoader.displayImage( item.getLogo(), holder.icon, loaderDisplayOptions );

        return( row );
    }
}
