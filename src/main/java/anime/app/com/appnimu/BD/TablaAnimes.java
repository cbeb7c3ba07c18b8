package anime.app.com.appnimu.BD;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

/**
 * ObjectBox entity of a downloaded anime. Fields must keep matching TablaAnimes_, TablaAnimesCursor
 * and the model in MyObjectBox.
 */
@Entity
public class TablaAnimes {
    @Id
    private long id=0;
    @Index
    private String nombre="";
    /**
     * The anime's id in the catalog.
     */
    private String nombreid="";

    public TablaAnimes(long id, String nombre, String nombreid) {
        this.id = id;
        this.nombre = nombre;
        this.nombreid = nombreid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNombreid() {
        return nombreid;
    }
}
