/*
 * Declares an empty model type with no fields or methods.
 */
package com.dalretia.controldepas.Models;

public class ErrorAPI {

}
