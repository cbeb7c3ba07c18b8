package anime.app.com.appnimu.Clases;

/**
 * An episode row: title, chapter id, its series id (callers pass null), watched "0"/"1" and image.
 */
public class Chapter {
    private String titulo;
    private String id;
    private String idanime;
    private String visto;
    private String imagen;

    public Chapter(String titulo, String id, String idanime, String visto, String imagen) {
        this.titulo = titulo;
        this.id = id;
        this.idanime = idanime;
        this.visto = visto;
        this.imagen = imagen;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getId() {
        return id;
    }

    public String getVisto() {
        return visto;
    }

    public String getImagen() {
        return imagen;
    }
}
