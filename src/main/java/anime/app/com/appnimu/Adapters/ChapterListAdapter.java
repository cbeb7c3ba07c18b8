/*
 * Binds Chapter items to list rows, reusing recycled rows through a ViewHolder kept in each row's
 * tag. Each bind sets the title and shows the watched mark only when visto is the string "1". No
 * click listener is set here.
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

import anime.app.com.appnimu.Clases.Chapter;
import anime.app.com.appnimu.R;

import java.util.ArrayList;

//ListaCapitulos


public class ChapterListAdapter extends ArrayAdapter<Chapter>
{
    /**
     * Shows one row per chapter of a series, with a mark on the watched ones ("1").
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

    public ChapterListAdapter(Context context, int resource, ArrayList<Chapter> objects)
    {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {
        //get the chapter information
        String titulo = getItem(position).getTitulo();
        String visto = getItem(position).getVisto();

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

                // The holder is stored in the tag so reused rows skip findViewById.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(titulo);
            // Comparing "1".equals(visto) means a null visto hides the mark instead of throwing;
            // "0" hides it too. Visibility is reset on each bind because recycled rows keep their
            // old state.
            holder.visto.setVisibility("1".equals(visto) ? View.VISIBLE : View.INVISIBLE);

        } catch (IllegalArgumentException e)
        {
            Log.e("Home","getView: IllegalArgumentException: " + e.getMessage());
        }

        return convertView;
    }
}
