package co.lanrinia.googleplaceautocomplete.lib;

/**
 * One suggestion of the place search: the text the service describes the place with, and its
 * place id. The suggestion list shows the description.
 */
public class GooglePlace {
    private String description;
    private String placeId;

    public GooglePlace(String description, String placeId) {
        this.description = description;
        this.placeId = placeId;
    }

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }

    @Override
    public String toString() {
        return description;
    }
}
