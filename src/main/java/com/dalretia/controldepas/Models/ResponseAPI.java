/*
 * Generic holder that Gson fills from a reply's data array.
 */
package com.dalretia.controldepas.Models;

import java.util.List;

/**
 * The server's {"data": [...]} wrapper.
 */
public class ResponseAPI<T> {

    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
