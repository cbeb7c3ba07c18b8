/*
 * Binds stored TablaCapitulos rows to list items, and reuses recycled rows through a ViewHolder
 * kept in each row's tag. Each bind sets the episode name in tvChapterName and shows or hides
 * ivVisto from the row's visto value. No click listener is set here.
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

import anime.app.com.appnimu.BD.TablaCapitulos;
import anime.app.com.appnimu.R;

import java.util.ArrayList;

//ListaCapitulosDescargados


public class ChapterDownloadedListAdapter extends ArrayAdapter<TablaCapitulos>
{
    /**
     * Shows one row per stored episode, with a mark on the watched ones (visto 1).
     */
    private Context mContext;
    /**
     * Layout inflated for new rows; it must contain tvChapterName and ivVisto.
     */
    private int mResource;

    /**
     * Holds variables in a View
     */
    private static class ViewHolder
    {
        TextView title;
        ImageView visto;
    }

    public ChapterDownloadedListAdapter(Context context, int resource, ArrayList<TablaCapitulos> objects)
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
        String nombre = getItem(position).getNombre();
        int visto = getItem(position).getVisto();

        try {
            ViewHolder holder;
            // A row is inflated only when none is offered for reuse; attachToRoot is false because
            // the ListView attaches it.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.tvChapterName);
                holder.visto = convertView.findViewById(R.id.ivVisto);

                // The tag carries the holder, so a recycled row gets its cached views back without
                // another lookup.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(nombre);
            // Visibility is set on every bind because a recycled row keeps its old state. Any
            // value other than 1, such as 0, hides the mark, and INVISIBLE keeps its space so
            // titles stay aligned.
            holder.visto.setVisibility(visto == 1 ? View.VISIBLE : View.INVISIBLE);

        } catch (IllegalArgumentException e)
        {
            Log.e("Home","getView: IllegalArgumentException: " + e.getMessage());
        }

        return convertView;
    }
}
