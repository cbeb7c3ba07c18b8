package anime.app.com.appnimu.Clases;

/**
 * A player of an episode: its name and the URL that opens it.
 */
public class Reproductor {
    private String title;
    private String url;

    public Reproductor(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
