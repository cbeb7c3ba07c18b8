/*
 * Holds one stored row: the key id, an indexed nombre, a ruta string, the long idanime and the
 * ints visto and lastminute. All of them are set through the single six-argument constructor and
 * changed by setters. The constructor overwrites the field defaults, so a null nombre or ruta
 * passed in stays null.
 */
package anime.app.com.appnimu.BD;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

@Entity
public class TablaCapitulos {
    /**
     * An id of 0 on put lets the store assign one, which the cursor writes back through setId.
     */
    @Id
    private long id=0;
    /**
     * MyObjectBox declares this as INDEX_HASH with index id 2.
     */
    @Index
    private String nombre="";
    private String ruta="";
    /**
     * Stored as a plain long; the model declares no relation.
     */
    private long idanime=0;
    private int visto = 0;
    private int lastminute = 0;


    public TablaCapitulos(long id, String nombre, String ruta, long idanime, int visto, int lastminute) {
        this.id = id;
        this.nombre = nombre;
        this.ruta = ruta;
        this.idanime = idanime;
        this.visto = visto;
        this.lastminute = lastminute;
    }

    public int getLastminute() {
        return lastminute;
    }
    public void setLastminute(int lastminute) {
        this.lastminute = lastminute;
    }
    public int getVisto() {
        return visto;
    }

    public void setVisto(int visto) {
        this.visto = visto;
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

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getRuta() {
        return ruta;
    }

    public void setRuta(String ruta) {
        this.ruta = ruta;
    }

    public long getIdanime() {
        return idanime;
    }

    public void setIdanime(long idanime) {
        this.idanime = idanime;
    }
}
