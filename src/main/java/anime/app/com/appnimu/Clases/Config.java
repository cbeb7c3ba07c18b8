/*
 * Static settings: the base address for catalog requests and prefixes joined to image names.
 */
package anime.app.com.appnimu.Clases;

public class Config {
    public static String endpoint = "http://www.catalog.example/api/catalog/";

    public static String resource_portada = "";

    public static String resource_banner = "";

    public static String resource_mini = "";
}
