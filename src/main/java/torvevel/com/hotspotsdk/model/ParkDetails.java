package torvevel.com.hotspotsdk.model;

import java.net.URI;

/**
 * A business the user has visited, with the number of visits.
 */
public class ParkDetails {

    private final int count;
    private final String name;
    private final String hours;
    private final URI logo;
    private final String description;
    private final int profileId;
    private final String details;

    public ParkDetails(int count, String name, String hours, URI logo, String description,
                       int profileId, String details) {
        this.count = count;
        this.name = name;
        this.hours = hours;
        this.logo = logo;
        this.description = description;
        this.profileId = profileId;
        this.details = details;
    }

    public String getName() {
        return name;
    }

    /**
     * As text, because it goes straight into a TextView.
     */
    public String getVisitCount() {
        return String.valueOf(count);
    }
}
