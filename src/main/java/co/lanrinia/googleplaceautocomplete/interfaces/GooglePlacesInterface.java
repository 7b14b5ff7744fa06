/*
 * Declares one Retrofit call for place autocomplete: the output type fills the path, every other
 * string becomes a query parameter, and the JSON response reaches the callback asynchronously.
 */
package co.lanrinia.googleplaceautocomplete.interfaces;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface GooglePlacesInterface {

	@GET("/place/autocomplete/{output_type}")
	void listPlaces(
			@Path("output_type") String outputType ,
			@Query("input")  String input ,
			@Query("types")  String type ,
			@Query("sensor")  String sensor ,
			@Query("key")  String key ,
			@Query("components")  String components ,
			@Query("language") String lang,
			Callback<JsonElement> cb);

}
