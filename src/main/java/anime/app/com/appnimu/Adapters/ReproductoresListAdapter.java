/*
 * Lists Reproductor items as rows that show only each player's title, reusing inflated rows
 * through a ViewHolder kept in the view tag. This adapter keeps no list of its own, so both the
 * count and the items come from ArrayAdapter.
 */
package anime.app.com.appnimu.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import anime.app.com.appnimu.Clases.Reproductor;
import anime.app.com.appnimu.R;

import java.util.ArrayList;

//ListaReproductores

public class ReproductoresListAdapter extends ArrayAdapter<Reproductor>
{



    private Context mContext;
    private int mResource;
    private int lastPosition = -1;

    /**
     * Holds variables in a View
     */
    private static class ViewHolder {
        TextView title;
    }

    /**
     * Default constructor for the ReproductoresListAdapter
     *
     * @param context
     * @param resource
     * @param objects
     */
    public ReproductoresListAdapter(Context context, int resource, ArrayList<Reproductor> objects) {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
    }

    @Override
    public int getCount() {
        // Defers to ArrayAdapter, so the count is the size of the list passed to super in the
        // constructor.
        return super.getCount();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {

        //get the player information
        String title = getItem(position).getTitle();

        try {
            ViewHolder holder;
            // A new row is inflated and txtRepName is looked up once; a recycled row reads the
            // holder back from its tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.txtRepName);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            lastPosition = position;

            // The title is set on every call, so a recycled row always shows the title of the
            // current position.
            holder.title.setText(title);

        } catch (IllegalArgumentException e)
        {
            // The error is logged and the row is returned as it stands.
            Log.e("Home", "getView: IllegalArgumentException: " + e.getMessage());
        }


        return convertView;
    }
}
