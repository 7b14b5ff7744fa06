// Data for the local server that stands in for Google's geocoding and place web services
// (maps.googleapis.com): a small list of real campuses and city centres in Mexico and Latin America,
// with their coordinates, first-level administrative area and country.
package com.syledor.stubs.server;

import java.util.Arrays;
import java.util.List;

/**
 * Holds a fixed set of twelve places rather than live lookup data; each pairs long and short state
 * and country names with coordinates, formattedAddress joins address, state and country with
 * commas, and description puts the name in front, e.g. "Macroplaza, Centro, Monterrey, Nuevo León,
 * México".
 */
final class Places {
    static final class Place {
        final String id, name, address, state, stateShort, country, countryShort;
        final double lat, lng;

        Place(String id, String name, String address, String state, String stateShort,
              String country, String countryShort, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.state = state;
            this.stateShort = stateShort;
            this.country = country;
            this.countryShort = countryShort;
            this.lat = lat;
            this.lng = lng;
        }

        String formattedAddress() {
            return address + ", " + state + ", " + country;
        }

        String description() {
            return name + ", " + formattedAddress();
        }
    }

    static final List<Place> ALL = Arrays.asList(
            new Place("place-mty-tec", "Tecnológico de Monterrey, Campus Monterrey",
                    "Av. Eugenio Garza Sada 2501 Sur, Tecnológico, Monterrey", "Nuevo León", "N.L.",
                    "México", "MX", 25.6514, -100.2895),
            new Place("place-mty-macroplaza", "Macroplaza", "Centro, Monterrey", "Nuevo León", "N.L.",
                    "México", "MX", 25.6694, -100.3099),
            new Place("place-cdmx-cu", "Ciudad Universitaria UNAM", "Coyoacán, Ciudad de México",
                    "Ciudad de México", "CDMX", "México", "MX", 19.3320, -99.1870),
            new Place("place-cdmx-zocalo", "Zócalo", "Centro Histórico, Ciudad de México",
                    "Ciudad de México", "CDMX", "México", "MX", 19.4326, -99.1332),
            new Place("place-gdl-cucei", "CUCEI, Universidad de Guadalajara", "Blvd. Marcelino García Barragán 1421, Guadalajara",
                    "Jalisco", "Jal.", "México", "MX", 20.6570, -103.3250),
            new Place("place-qro-tec", "Tecnológico de Monterrey, Campus Querétaro", "Av. Epigmenio González 500, Santiago de Querétaro",
                    "Querétaro", "Qro.", "México", "MX", 20.6136, -100.4047),
            new Place("place-slp-uaslp", "Zona Universitaria UASLP", "Av. Manuel Nava, San Luis Potosí",
                    "San Luis Potosí", "S.L.P.", "México", "MX", 22.1447, -101.0127),
            new Place("place-pue-buap", "Ciudad Universitaria BUAP", "San Manuel, Puebla",
                    "Puebla", "Pue.", "México", "MX", 19.0020, -98.2020),
            new Place("place-mid-plaza", "Plaza Grande", "Centro, Mérida", "Yucatán", "Yuc.",
                    "México", "MX", 20.9670, -89.6237),
            new Place("place-bog-uniandes", "Universidad de los Andes", "Cra. 1 #18a-12, Bogotá",
                    "Bogotá", "Bogotá", "Colombia", "CO", 4.6015, -74.0661),
            new Place("place-scl-sanjoaquin", "Campus San Joaquín UC", "Av. Vicuña Mackenna 4860, Macul, Santiago",
                    "Región Metropolitana de Santiago", "RM", "Chile", "CL", -33.4990, -70.6140),
            new Place("place-bue-cu", "Ciudad Universitaria UBA", "Av. Int. Cantilo, Buenos Aires",
                    "Ciudad Autónoma de Buenos Aires", "CABA", "Argentina", "AR", -34.5420, -58.4440));

    private Places() {
    }
}
