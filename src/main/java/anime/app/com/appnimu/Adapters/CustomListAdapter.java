/*
 * RecyclerView adapter over a list it holds by reference. onCreateViewHolder inflates card_layout,
 * and MyViewHolder caches its title and cover views. onBindViewHolder fills them for a position
 * and attaches a tap that opens CapitulosSerie. getItemCount reads the list's current size, so
 * callers must call a notify method after changing the list for rows to update.
 */
package anime.app.com.appnimu.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import anime.app.com.appnimu.Clases.Card;
import anime.app.com.appnimu.Fragments.CapitulosSerie;
import anime.app.com.appnimu.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

//GridAnimes


public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.MyViewHolder>
{
    /**
     * Shows one card per series (cover and title); a tap opens CapitulosSerie.
     */
    private Context mContext;

    /**
     * The callers' own list, so rows follow what they add to it.
     */
    ArrayList<Card> obj;

    /**
     * Holds variables in a View
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Looked up once per holder; holders are reused for many positions.
         */
        TextView title;
        ImageView portada;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvCardTitle);
            portada = view.findViewById(R.id.ivCardPortada);
        }
    }

    public CustomListAdapter(Context context, ArrayList<Card> objects)
    {
        mContext = context;
        obj = objects;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, and attachToRoot is false because the RecyclerView
        // attaches the view itself.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.card_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Declared final so the click listener can capture it; the listener is set on every bind
        // so a reused holder opens its current card.
        final Card anime = obj.get(position);
        holder.title.setText(anime.getTitle());
        Glide.with(mContext).load(anime.getImgURL()).into(holder.portada);

        // The same extras CapitulosSerie reads in onCreate; callers hand in the application context.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextA = new Intent(mContext, CapitulosSerie.class);
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                nextA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextA.putExtra("id", anime.getId());
                nextA.putExtra("title", anime.getTitle());
                // The "portada" extra carries imgURL2, the banner, while the card itself shows
                // imgURL.
                nextA.putExtra("portada", anime.getImgURL2());
                nextA.putExtra("desc", anime.getDesc());
                mContext.startActivity(nextA);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The shared list is read on every call, so its size at layout time sets the number of
        // rows.
        return obj.size();
    }
}
