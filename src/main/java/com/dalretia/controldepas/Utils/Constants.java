/*
 * Holds relative server endpoint paths, each meant to be appended to a base URL, for example
 * through Utils.buildUrl. None of them starts with a slash, so the base URL they are joined to
 * must end with one, as the default in Utils.loadEndpoint does.
 */
package com.dalretia.controldepas.Utils;

public class Constants {


    public static final String SEND_CURSES = "cursa_a_cursa/inser_data.php";
    public static final String DELETE_DB = "parametres/parametres_data.php";
    public static final String GET_PILOT = "pilots/pilot_by_idorganitzador_dorsal.php";
    public static final String GET_PILOTS = "pilots/get_data_filters.php";
    public static final String GET_CALENDARS = "calendari/all_data.php";
    public static final String GET_ORGANITZADORS = "organitzadors/all_data.php";
    public static final String GET_CURSES = "cursa_a_cursa/cursa_canvi_terminal.php";
    public static final String SEND_DISPOSITIU = "dispositius/dispositius_zona_inser.php";
    public static final String GET_DISPOSITIUS = "dispositius/dispositius_zona_filtrat.php";

}
