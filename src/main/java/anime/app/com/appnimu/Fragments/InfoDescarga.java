/*
 * A tab fragment that shows a fixed welcome note and a numbered list of tips for the download
 * feature. It inflates its own layout and sets the text each time its view is created.
 */
package anime.app.com.appnimu.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import anime.app.com.appnimu.R;

public class InfoDescarga extends Fragment {
    TextView tv;
    View view;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.tab_info_descarga,container,false);
        tv = view.findViewById(R.id.textInfo);
        // The message is built in code rather than read from string resources, so changing it
        // means editing this literal.
        tv.setText("Bienvenido al sistema de descargas, por el momento está en etapa beta, te pedimos " +
                "que cualquier error que encuentres por favor lo reportes vía facebook con un pantallazo, " +
                "trataremos de resolverlos lo más pronto posible. \n\n Recomendaciones a tener en cuenta: \n\n 1. No descargar más de 5 capítulos " +
                "simultaneamente, puedes descargar hasta 24 simultaneamente pero no es recomendable forzar tu dispositivo, podrías perder todas " +
                "las descargas si se cierra la app \n\n 2. No cerrar la app cuando se están descargando los capítulos \n\n 3. Reportar errores" +
                " vía facebook \n\n 4. Cuidar el espacio disponible en tu celular, procura no conservar series que ya viste, bórralas " +
                "\n\n 5. Ser feliz :D");
        return view;
    }
}
