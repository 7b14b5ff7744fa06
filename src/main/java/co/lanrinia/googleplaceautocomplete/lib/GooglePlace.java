package co.lanrinia.googleplaceautocomplete.lib;

/**
 * One suggestion of the place search: the text the service describes the place with. The
 * suggestion list shows the description.
 */
public class GooglePlace {
    private String description;

    public GooglePlace(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
