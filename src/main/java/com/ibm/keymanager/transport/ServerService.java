package com.ibm.keymanager.transport;

import com.ibm.keymanager.HandlerPool;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;

/**
 * A service of the server that accepts connections and hands each to a
 * handler of its pool.
 */
public abstract class ServerService {

    /**
     * Prepares the service from the configuration.
     *
     * @param config the configuration
     * @throws KeyManagerException if the service cannot be prepared
     */
    public abstract void initContext(Config config) throws KeyManagerException;

    /**
     * Sets the pool that gives the handlers of the connections.
     *
     * @param pool the handler pool
     */
    public abstract void setPool(HandlerPool pool);

    /**
     * Serves connections until the service is stopped.
     */
    public abstract void serve();

    /**
     * Stops the service.
     */
    public abstract void stop();

    /**
     * Returns the state of the service: 1 serving, -1 stopped.
     *
     * @return the state
     */
    public abstract int getState();
}
