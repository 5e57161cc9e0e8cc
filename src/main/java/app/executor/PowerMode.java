package app.executor;

/**
 * Power mode requested for an executor.
 */
public enum PowerMode
{
    /**
     * Both modes produce the same pool under the default factory.
     */
    LOW_POWER,
    
    HIGH_SPEED
}
