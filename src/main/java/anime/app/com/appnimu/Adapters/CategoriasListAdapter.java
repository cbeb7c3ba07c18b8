/*
 * Binds Card items to list rows inflated from the layout given at construction, and reuses
 * recycled rows through a ViewHolder kept in each row's tag. Each bind sets the genre name, loads
 * the card's image URL with Glide, and replaces the row's click listener. The new listener sends
 * the card's id as "cat" and its title as "categoria" to CategoriaAnimes. An
 * IllegalArgumentException raised while binding is logged, and the row is still returned.
 */
package anime.app.com.appnimu.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import anime.app.com.appnimu.Clases.Card;
import anime.app.com.appnimu.Fragments.CategoriaAnimes;
import anime.app.com.appnimu.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

//ListaCategorias


public class CategoriasListAdapter extends ArrayAdapter<Card>
{
    /**
     * Shows one row per genre (image and name); a tap opens CategoriaAnimes for it.
     */
    private Context mContext;
    /**
     * Layout inflated for new rows; it must contain the tvCategoria and ivCategoria views that
     * getView looks up.
     */
    private int mResource;

    /**
     * Holds variables in a View
     */
    private static class ViewHolder
    {
        TextView title;
        ImageView image;
    }

    /**
     * ArrayAdapter keeps the objects list and answers getItem and getCount from it, so rows follow
     * that list.
     */
    public CategoriasListAdapter(Context context, int resource, ArrayList<Card> objects)
    {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {
        //get the genre information
        final Card categoria = getItem(position);

        try {
            ViewHolder holder;
            // A null convertView means no recycled row was offered, so the layout is inflated with
            // attachToRoot false because the ListView attaches the row itself. The holder caches
            // both child views so later binds skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.tvCategoria);
                holder.image = convertView.findViewById(R.id.ivCategoria);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(categoria.getTitle());
            // Glide loads asynchronously, and on a recycled row it replaces any load still pending
            // for the item the row showed before.
            Glide.with(mContext).load(categoria.getImgURL()).into(holder.image);

            // TabCategorias sets no item listener, so the row opens the genre itself.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent nextA = new Intent(mContext, CategoriaAnimes.class);
                    // Starting an activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    nextA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    nextA.putExtra("cat", categoria.getId());
                    nextA.putExtra("categoria", categoria.getTitle());
                    mContext.startActivity(nextA);
                }
            });

        } catch (IllegalArgumentException e)
        {
            Log.e("Home","getView: IllegalArgumentException: " + e.getMessage());
        }

        return convertView;
    }
}
