/*
 * Shows each TablaAnimes entry as a row with its name and a play icon, reusing inflated rows
 * through a ViewHolder kept in the view tag. getCount reads the size of the list given to the
 * constructor, while getView takes each item through ArrayAdapter.getItem and writes only the name
 * and the play image.
 */
package anime.app.com.appnimu.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import anime.app.com.appnimu.BD.TablaAnimes;
import anime.app.com.appnimu.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

//ListaAnimesDescargados


public class DownloadedListShowAdapter extends ArrayAdapter<TablaAnimes>
{
    private Context mContext;
    private int mResource;
    private int lastPosition = -1;

    /**
     * This is the list passed to the constructor, and its size is the row count.
     */
    ArrayList<TablaAnimes> obj;

    /**
     * Holds variables in a View
     */
    private static class ViewHolder
    {
        TextView title;
        ImageView playImage;
        CircleImageView circleImage;
    }

    /**
     * Default constructor for the DownloadedListShowAdapter
     *
     * @param context
     * @param resource
     * @param objects
     */
    public DownloadedListShowAdapter(Context context, int resource, ArrayList<TablaAnimes> objects)
    {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
        obj = objects;

    }

    @Override
    public int getCount() {
        return obj.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {


        //get the anime information
        String nombre = getItem(position).getNombre();



        try {
            final ViewHolder holder;
            // A fresh row is inflated and its three views are looked up once; a recycled row gets
            // them back from its tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.tvAnimeName);
                holder.circleImage = convertView.findViewById(R.id.circleAnimeRec);
                holder.playImage = convertView.findViewById(R.id.ivPlayAnimeRec);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            lastPosition = position;

            holder.title.setText(nombre);
            // Two images are set one after the other, and the second replaces the first, so the
            // row ends up showing ic_play_video.
            holder.playImage.setImageResource(R.mipmap.ic_header_logo);
            holder.playImage.setImageResource(R.drawable.ic_play_video);


        } catch (IllegalArgumentException e)
        {
            // The error is logged and the row is still returned.
            Log.e("Home","getView: IllegalArgumentException: " + e.getMessage());
        }


        return convertView;
    }

}
