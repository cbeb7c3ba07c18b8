/*
 * Shows the state of the downloads kept by DownloaderService's Fetch instance, one row per
 * download whose status value is between 1 and 6. onCreateView starts the service, fills the list
 * once if DownloaderService.fetch already exists, and registers mMessageReceiver. Each broadcast
 * on mBroadcastStringAction, and each call to the static actualizarUI, asks Fetch for its
 * downloads again and rebuilds listDwn from them. listDwn and adapter are static so that
 * actualizarUI can reach them, which means onCreateView must have created them before it is
 * called.
 */
package anime.app.com.appnimu.Tabs;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.DownladerProgressListAdapter;
import anime.app.com.appnimu.Clases.DonwloadsHolder;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.Services.DownloaderService;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2core.Func;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class TabDescargas extends Fragment {

    View view;
    ListView listDescargas;
    /**
     * Public and static so that actualizarUI and other code reach the same adapter. onCreateView
     * replaces it with a new one each time it runs.
     */
    public static DownladerProgressListAdapter adapter;
    Context ctx;
    FloatingActionButton loadingBtn;

    int page = -20;

    /**
     * Rows behind adapter. It is null until onCreateView runs, and the receiver and actualizarUI
     * write into it without checking.
     */
    private static ArrayList<DonwloadsHolder> listDwn;

    /**
     * Carries mBroadcastStringAction for the activity-level registration made in onResume.
     */
    private IntentFilter mIntentFilter;
    public static final String TAG = "TabDescargas";
    /**
     * mMessageReceiver listens for this action in two ways. It is registered through
     * LocalBroadcastManager from onCreateView to onDestroyView and through the activity in onResume.
     */
    public static final String mBroadcastStringAction = "com.appnime.com.appnimu.updateprogress";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.tab_descargas, container, false);

        ctx = getContext();
        listDescargas = view.findViewById(R.id.listDownloads);
        loadingBtn = view.findViewById(R.id.loadingBtnDownloads);
        listDwn = new ArrayList<>();
        adapter = new DownladerProgressListAdapter(getActivity(), R.layout.download_progress_layout, listDwn);
        listDescargas.setAdapter(adapter);

        makeQuery();

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(mBroadcastStringAction);

        // The service is started before the first read below. If it has not yet set
        // DownloaderService.fetch, the list stays empty until the receiver or actualizarUI runs
        // with fetch set.
        Intent downService = new Intent(getContext(), DownloaderService.class);
        getActivity().startService(downService);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(mBroadcastStringAction));
        Toast.makeText(getContext(), "Las descargas se encuentran en modo beta, si tienes un bug con el progreso, o no ves tu descarga vuelve al menú principal y vuelve ingresar a descargas.", Toast.LENGTH_LONG).show();

        if (DownloaderService.fetch != null) {
            DownloaderService.fetch.getDownloads(new Func<List<? extends Download>>() {
                @Override
                public void call(@NotNull List<? extends Download> downloads) {

                    // Only the adapter is cleared here, because listDwn was created empty earlier
                    // in this same method.
                    adapter.clear();



                    for(int i=0; i<downloads.size(); i++){

                        // Rows are kept only for status values 1 through 6, and any other value is
                        // skipped. Values 1, 3, 4, 5 and 6 replace the progress text with a fixed
                        // message, so only status 2 shows the percentage and sizes.
                        int status = downloads.get(i).getStatus().getValue();

                        if(status >=1 && status <=6){

                            // Example: a 10485760-byte download with 4194304 bytes done and
                            // progress 40 gives "40% - 4.00Mb/10.00Mb".
                            String prog = downloads.get(i).getProgress()+"% - "+getBytesToMBString(downloads.get(i).getDownloaded())+"/"+getBytesToMBString(downloads.get(i).getTotal());

                            if(status == 1){
                                prog = "En cola de espera.";
                            }else if(status == 3){
                                prog = "Descarga Pausada.";
                            }else if(status == 4){
                                prog = "Descarga Completa.";
                            }else if(status == 5){
                                prog = "Descarga Cancelada.";
                            }else if(status == 6){
                                prog = "Descarga Fallida(Cierre de app).";
                            }

                            // Here the second argument is the downloaded byte count, while the
                            // receiver and actualizarUI pass the progress percentage in that
                            // place. The int casts keep only the low 32 bits, so sizes of 2 GiB or
                            // more do not come through intact.
                            DonwloadsHolder row = new DonwloadsHolder(downloads.get(i).getTag(), (int)downloads.get(i).getDownloaded() ,prog , (int)downloads.get(i).getTotal(), downloads.get(i).getId(), downloads.get(i).getStatus().getValue());
                            listDwn.add(row);

                        }

                    }

                    adapter.notifyDataSetChanged();

                }
            });
        }

        return view;
    }

    public void makeQuery(){}

    /**
     * Divides by 1024*1024 and prints two decimals under an English locale, so the separator is a
     * dot. For example, 1572864 bytes gives "1.50Mb" and 0 gives "0.00Mb".
     */
    private static String getBytesToMBString(long bytes){
        return String.format(Locale.ENGLISH, "%.2fMb", (double)bytes/(1024.00*1024.00));
    }

    /**
     * Rebuilds the whole list on each broadcast without reading anything from the intent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (DownloaderService.fetch != null) {

                DownloaderService.fetch.getDownloads(new Func<List<? extends Download>>() {
                    @Override
                    public void call(@NotNull List<? extends Download> downloads) {

                        // Both the list and the adapter are emptied before the fresh rows go in. A
                        // download whose status has left the 1–6 range therefore drops out of the
                        // view.
                        listDwn.clear();
                        adapter.clear();

                        for(int i=0; i<downloads.size(); i++){

                            int status = downloads.get(i).getStatus().getValue();

                            if(status >=1 && status <=6){

                                String prog = downloads.get(i).getProgress()+"% - "+getBytesToMBString(downloads.get(i).getDownloaded())+"/"+getBytesToMBString(downloads.get(i).getTotal());

                                if(status == 1){
                                    prog = "En cola de espera.";
                                }else if(status == 3){
                                    prog = "Descarga Pausada.";
                                }else if(status == 4){
                                    prog = "Descarga Completa.";
                                }else if(status == 5){
                                    prog = "Descarga Cancelada.";
                                }else if(status == 6){
                                    // Status 6 reads "Descarga Fallida." here, without the
                                    // app-closing note that the first fill in onCreateView shows.
                                    prog = "Descarga Fallida.";
                                }

                                // The second argument here is the progress percentage.
                                DonwloadsHolder row = new DonwloadsHolder(downloads.get(i).getTag(), downloads.get(i).getProgress() ,prog , (int)downloads.get(i).getTotal(), downloads.get(i).getId(), downloads.get(i).getStatus().getValue());
                                listDwn.add(row);

                            }

                        }

                        adapter.notifyDataSetChanged();

                    }
                });
            }

        }

    };

    /**
     * Static entry point that does the same rebuild as the receiver. It needs onCreateView to have
     * set listDwn and adapter, and it does nothing while DownloaderService.fetch is null.
     */
    public static void actualizarUI(){

            if (DownloaderService.fetch != null) {

                DownloaderService.fetch.getDownloads(new Func<List<? extends Download>>() {
                    @Override
                    public void call(@NotNull List<? extends Download> downloads) {

                        listDwn.clear();
                        adapter.clear();

                        for(int i=0; i<downloads.size(); i++){

                            int status = downloads.get(i).getStatus().getValue();

                            if(status >=1 && status <=6){

                                String prog = downloads.get(i).getProgress()+"% - "+getBytesToMBString(downloads.get(i).getDownloaded())+"/"+getBytesToMBString(downloads.get(i).getTotal());

                                if(status == 1){
                                    prog = "En cola de espera.";
                                }else if(status == 3){
                                    prog = "Descarga Pausada.";
                                }else if(status == 4){
                                    prog = "Descarga Completa.";
                                }else if(status == 5){
                                    prog = "Descarga Cancelada.";
                                }else if(status == 6){
                                    prog = "Descarga Fallida.";
                                }

                                DonwloadsHolder row = new DonwloadsHolder(downloads.get(i).getTag(), downloads.get(i).getProgress() ,prog , (int)downloads.get(i).getTotal(), downloads.get(i).getId(), downloads.get(i).getStatus().getValue());
                                listDwn.add(row);

                            }

                        }

                        adapter.notifyDataSetChanged();

                    }
                });
            }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs the local registration made in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregistration in onPause, so this activity-level registration is live
        // only while the tab is resumed.
        getActivity().registerReceiver(mMessageReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mMessageReceiver);
    }

    /**
     * Goes through every running service that the system reports and matches on the fully
     * qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
