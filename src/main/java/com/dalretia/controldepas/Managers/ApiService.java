package com.dalretia.controldepas.Managers;

import com.dalretia.controldepas.Models.Calendari;
import com.dalretia.controldepas.Models.CursaAPI;
import com.dalretia.controldepas.Models.Dispositiu;
import com.dalretia.controldepas.Models.Organitzador;
import com.dalretia.controldepas.Models.Pilot;
import com.dalretia.controldepas.Models.ResponseAPI;
import com.dalretia.controldepas.Models.SyncAPI;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The race server's calls. Each takes its full URL; query names are the models' field names.
 */
public interface ApiService {

    @GET
    Call<ResponseBody> getUrl(@Url String url);

    @GET
    Observable<ResponseAPI<Calendari>> getCalendars(@Url String url);

    @GET
    Observable<ResponseAPI<Organitzador>> getOrganizators(@Url String url);

    @GET
    Call<ArrayList<Pilot>> getPilots(@Url String url, @Query("IdOrganitzador") int idOrganitzador);

    @GET
    Call<ArrayList<Pilot>> getPilot(@Url String url, @Query("IdOrganitzador") int idOrganitzador, @Query("Dorsal_Asig") int dorsal);

    @POST
    Call<ResponseBody> sendCurses(@Url String url, @Body SyncAPI sync);

    /** The value of a server parameter, such as the deletion password USER_ESBORRAT. */
    @GET
    Call<ResponseBody> deleteAll(@Url String url, @Query("Parametre") String parametre);

    /** Devices registered in that zone other than the one with the given UUID. */
    @GET
    Call<ResponseAPI<Dispositiu>> getDispositius(@Url String url, @Query("IdOrganitzador") int idOrganitzador, @Query("IdCursa") int idCursa, @Query("Zona") int zona, @Query("UUID") String uuid);

    @GET
    Call<ResponseAPI<CursaAPI>> getCurses(@Url String url, @Query("idorganitzador") int idOrganitzador, @Query("idcursa") int idCursa, @Query("controlpas") int zona);

    @POST
    Call<ResponseBody> sendDispositiu(@Url String url, @Body ArrayList<Dispositiu> dispositius);
}
