/*
 * Holds any service object inside a Binder, so a client that receives the binder calls getService
 * to reach that same object.
 */
package com.brirenex.lguvickyslmr;

import android.os.Binder;

/**
 * The binder a bound client gets, through which it reaches the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
