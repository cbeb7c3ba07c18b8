/*
 * Value holder for one download row: the constructor sets the title, the progress as a number and
 * as text, a total, the download id and a status, and the getters only read them back. No setters
 * exist, so a changed download needs a new instance.
 */
package anime.app.com.appnimu.Clases;

/**
 * One row of the downloads list, filled from a fetch Download.
 */
public class DonwloadsHolder {
    private String titulo;
    private int progreso;
    private String progresotxt;
    private int totalp;
    private int id;
    private int status;

    public DonwloadsHolder(String titulo, int progreso, String progresotxt, int totalp, int id, int status) {
        this.titulo = titulo;
        this.progreso = progreso;
        this.progresotxt = progresotxt;
        this.totalp = totalp;
        this.id = id;
        this.status = status;
    }

    public String getTitulo() {
        return titulo;
    }

    public int getProgreso() {
        return progreso;
    }

    public String getProgresotxt() {
        return progresotxt;
    }

    public int getTotalp() {
        return totalp;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }
}
