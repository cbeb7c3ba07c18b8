/*
 * Shows each download in a list of DonwloadsHolder as a row with a title, progress text, a
 * progress bar and pause, resume, cancel and clean buttons. getView reads the item's fields and
 * then inflates a new row or reuses one through a ViewHolder kept in the view tag. It binds the
 * buttons to the item's id and picks which buttons show from the status. Each button calls
 * DownloaderService.fetch with that id and then TabDescargas.actualizarUI, so the tab redraws from
 * fresh data.
 */
package anime.app.com.appnimu.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import anime.app.com.appnimu.Clases.DonwloadsHolder;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.Services.DownloaderService;
import anime.app.com.appnimu.Tabs.TabDescargas;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

//ListaDescargas


public class DownladerProgressListAdapter extends ArrayAdapter<DonwloadsHolder>
{

    /**
     * Used only to get the LayoutInflater for new rows; mResource is the row layout that getView
     * inflates.
     */
    private Context mContext;
    private int mResource;
    private int lastPosition = -1;

    /**
     * This is the list given to the constructor, and getCount returns its current size.
     */
    ArrayList<DonwloadsHolder> obj;

    /**
     * Holds variables in a View
     */
    private static class ViewHolder
    {
        TextView title;
        TextView progresstxt;

        ProgressBar progress;
        FancyButton pause;
        FancyButton cancel;
        FancyButton resume;
        FancyButton clean;
    }

    /**
     * Default constructor for the DownladerProgressListAdapter
     *
     * @param context
     * @param resource
     * @param objects
     */
    public DownladerProgressListAdapter(Context context, int resource, ArrayList<DonwloadsHolder> objects)
    {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
        obj = objects;

    }

    @Override
    public int getCount() {
        // The row count comes from obj, not from ArrayAdapter's own count, while getItem still
        // reads through ArrayAdapter.
        return obj.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {


        //get the download information
        String titulo = getItem(position).getTitulo();
        String progresotxt = getItem(position).getProgresotxt();
        int progreso = getItem(position).getProgreso();
        // id is final so the click listeners created below can capture it; it is the download id
        // passed to every fetch call.
        final int id = getItem(position).getId();
        int status = getItem(position).getStatus();



        try {
            final ViewHolder holder;
            // Only a fresh row pays for inflating and for the seven findViewById lookups. The
            // holder is then stored in the tag, so a recycled row gets its views back with one
            // cast.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.titleDownload);
                holder.progresstxt = convertView.findViewById(R.id.txtProgress);
                holder.progress = convertView.findViewById(R.id.progressDownload);
                holder.pause = convertView.findViewById(R.id.btnPause);
                holder.cancel = convertView.findViewById(R.id.btnCancel);
                holder.resume = convertView.findViewById(R.id.btnResume);
                holder.clean = convertView.findViewById(R.id.btnClean);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners are set again on every getView call, recycled rows included, so each
            // button acts on the id of the download now shown. A listener left from earlier would
            // act on the download the row showed before.
            holder.clean.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clean removes the download by id, and actualizarUI then rebuilds the list
                    // without it.
                    DownloaderService.fetch.remove(id);
                    TabDescargas.actualizarUI();
                }
            });

            holder.pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The buttons swap at once, so the row shows the pause before actualizarUI
                    // redraws it. On redraw, the status branch below shows resume instead of pause
                    // while the status is 3.
                    DownloaderService.fetch.pause(id);
                    holder.pause.setVisibility(View.GONE);
                    holder.resume.setVisibility(View.VISIBLE);
                    TabDescargas.actualizarUI();
                }
            });

            holder.resume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloaderService.fetch.resume(id);
                    holder.resume.setVisibility(View.GONE);
                    holder.pause.setVisibility(View.VISIBLE);
                    TabDescargas.actualizarUI();
                }
            });

            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel is sent first and delete second, both with the same id, and then the
                    // tab is refreshed.
                    DownloaderService.fetch.cancel(id);
                    DownloaderService.fetch.delete(id);
                    TabDescargas.actualizarUI();
                }
            });


            lastPosition = position;

            holder.title.setText(titulo);
            holder.progresstxt.setText(progresotxt);
            // The bar takes an int; for example, 42 fills 42 of the ProgressBar's default maximum
            // of 100.
            holder.progress.setProgress(progreso);

            // 4 = finished, 5 and 6 = failed
            if (status == 5 || status == 6||status==4)
            {
                // Finished and failed rows offer only clean, and the progress text set above is
                // replaced by a fixed message for the outcome.
                holder.cancel.setVisibility(View.GONE);
                holder.resume.setVisibility(View.GONE);
                holder.pause.setVisibility(View.GONE);
                holder.clean.setVisibility(View.VISIBLE);
                if (status==4)
                {
                    holder.progresstxt.setText("Descarga Terminada");
                }else
                {
                    holder.progresstxt.setText("Error en la descarga");
                }



                // The bar is filled to 100 for finished and failed rows alike, whatever progress
                // the item reported.
                holder.progress.setProgress(100);

            } else {
                // A recycled row may come from a finished, failed or paused download, so the
                // buttons are set for this one: cancel, and pause or resume (3 = paused).
                holder.cancel.setVisibility(View.VISIBLE);
                holder.clean.setVisibility(View.GONE);
                // For example, status 3 hides pause and shows resume, while any status other than
                // 3, 4, 5 or 6, say 1, shows pause and hides resume.
                holder.pause.setVisibility(status == 3 ? View.GONE : View.VISIBLE);
                holder.resume.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
            }


        } catch (IllegalArgumentException e)
        {
            // Only IllegalArgumentException is caught; after the log the row is still returned,
            // possibly filled only in part.
            Log.e("Home","getView: IllegalArgumentException: " + e.getMessage());
        }


        return convertView;
    }

}
