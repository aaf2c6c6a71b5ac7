/*
 * Wraps a service object, so a client bound to the service can get that object back through
 * getService.
 */
package sawt.safeer.elbolbol;

import android.os.Binder;

/**
 * Binder that hands a bound client the service
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service=service;
    }

    public T getService()
    {
        return service;
    }
}
