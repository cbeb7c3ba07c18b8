/*
 * Binds Chapter items to list rows, with the title in tvAnimeName and the image URL loaded by
 * Glide into a round CircleImageView. Recycled rows are reused through a ViewHolder kept in the
 * tag. No click listener is set here; UltimosVistos handles taps with the list's item listener.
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

import anime.app.com.appnimu.Clases.Chapter;
import anime.app.com.appnimu.R;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

//ListaUltimosCapitulos


public class ChapterListShowAdapter extends ArrayAdapter<Chapter>
{
    /**
     * Shows one row per episode, with its series' cover and a play icon.
     */
    private Context mContext;
    /**
     * Layout inflated for new rows; it must contain tvAnimeName and circleAnimeRec.
     */
    private int mResource;

    /**
     * Holds variables in a View
     */
    private static class ViewHolder
    {
        TextView title;
        CircleImageView circleImage;
    }

    public ChapterListShowAdapter(Context context, int resource, ArrayList<Chapter> objects)
    {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {
        //get the episode information
        String titulo = getItem(position).getTitulo();
        // A full URL; UltimosVistos builds it by prefixing Config.resource_portada to the server's
        // file name.
        String imagen = getItem(position).getImagen();

        try {
            ViewHolder holder;
            // A row is inflated only when none is offered for reuse; attachToRoot is false because
            // the ListView attaches it.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.tvAnimeName);
                holder.circleImage = convertView.findViewById(R.id.circleAnimeRec);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(titulo);
            // Glide loads asynchronously and replaces a pending load left on a recycled row.
            Glide.with(mContext).load(imagen).into(holder.circleImage);

        } catch (IllegalArgumentException e)
        {
            Log.e("Home","getView: IllegalArgumentException: " + e.getMessage());
        }

        return convertView;
    }
}
