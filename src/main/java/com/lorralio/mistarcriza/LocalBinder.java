package com.lorralio.mistarcriza;

import android.os.Binder;

/**
 * Hands a service to the clients bound to it in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;


    public LocalBinder(T service)
    {
        this.service = service;
    }


    public T getService()
    {
        // Returns the service object itself, which works only when the client runs in the same
        // process.
        return service;
    }
}
