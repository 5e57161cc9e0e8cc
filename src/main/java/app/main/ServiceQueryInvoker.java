/*
 * Kotlin one-argument function that casts its argument to Credentials and returns whatever the
 * service's submitCredentials returns.
 */
package app.main;

import app.http2.Credentials;
import com.brinodex.app.service.CoreServiceHandle;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Lambda: credentials -> service.submitCredentials(credentials).
 */
public final class ServiceQueryInvoker implements Function1<Object, Unit> {
    public final CoreServiceHandle service;
    public ServiceQueryInvoker(CoreServiceHandle s) { service = s; }
    /**
     * An argument that is not Credentials fails the cast with ClassCastException before the
     * service is reached.
     */
    @Override public Unit invoke(Object arg) { return service.submitCredentials( (Credentials) arg); }
}
