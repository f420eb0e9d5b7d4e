/*
 * Serializable holder for a profile's name and logo URI, which ProfileAdapter builds from JSON.
 */
package torvevel.com.hotspotsdk.model;

import java.net.URI;

public class Profile implements java.io.Serializable {

    private String name;
    private URI logo;

    public Profile(String name, URI logo) {
        this.name = name;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public URI getLogo() {
        return logo;
    }
}
