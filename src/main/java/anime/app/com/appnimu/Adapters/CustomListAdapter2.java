package anime.app.com.appnimu.Adapters;

import android.content.Context;

import anime.app.com.appnimu.Clases.Card;

import java.util.ArrayList;

//GridPendientes


public class CustomListAdapter2 extends CustomListAdapter
{
    /**
     * The cards of AnimesPendientes; notifis tells whether they come from the notifications list.
     */
    boolean notifis;

    public CustomListAdapter2(Context context, ArrayList<Card> objects, boolean notifis)
    {
        super(context, objects);
        this.notifis = notifis;
    }
}
