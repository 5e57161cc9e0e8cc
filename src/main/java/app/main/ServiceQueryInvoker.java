package app.main;

import app.http2.Credentials;
import com.brinodex.app.service.CoreServiceHandle;

/**
 * Lambda: credentials -> service.submitCredentials(credentials).
 */
public final class ServiceQueryInvoker implements p8.l_2 {
    public final CoreServiceHandle service;
    public ServiceQueryInvoker(CoreServiceHandle s) { service = s; }
    /**
     * The argument must be Credentials or the cast throws. The service's return value is passed
     * back.
     */
    @Override public Object invoke(Object arg) { return service.submitCredentials( (Credentials) arg); }
}
