/*
 * Keeps one process-wide pool that gives each accepted connection a ConnectionHandler and, once
 * that handler has read the first message, routes the connection by its reply code. A drive's key
 * request gets a new Logic thread, which is tracked so that shutdown can dispose of it. Admin
 * commands get an AdminCommandProcessor thread, but only after register has recorded that code,
 * and any other connection is closed. The pool's context, set by create or register, is the one
 * getContext hands out. A handler stays in the handler list from nextHandler until releaseHandler.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.admin.cli.AdminCommandProcessor;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.transport.ConnectionHandler;
import com.ibm.keymanager.transport.Transport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The pool that gives each accepted connection a handler and, once the
 * handler has read the first message, passes the connection on: a drive's
 * key requests to {@link Logic}, administration commands to an
 * {@link AdminCommandProcessor} once that reply code has been registered.
 */
public class HandlerPool {

    /**
     * Sole instance, made by the first create call; later calls return it and ignore their name
     * argument.
     */
    private static HandlerPool pool;

    /**
     * Not final: create and register replace it whenever they are given a non-null context, always
     * while holding the pool's lock.
     */
    private KeyManagerContext context;
    /**
     * Thread name given to every handler; null leaves each handler with its default name.
     */
    private final String name;

    // reply code -> the object registered for it
    private final HashMap registered = new HashMap();

    // the handlers given out and not yet released
    private final Vector handlers = new Vector();

    // the drives' Logic threads started and not yet ended
    private final Vector logics = new Vector();

    private HandlerPool(KeyManagerContext context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Returns the pool of the server, made on the first call. A context
     * that is not null replaces the context of the pool.
     *
     * @param context the context of the server, or null
     * @param name    the name of the pool's handler threads
     * @return the pool
     */
    public static synchronized HandlerPool create(KeyManagerContext context, String name) {
        // Synchronized on the class, so two first callers cannot make two pools. For example,
        // create(ctx, "svc") followed by create(null, null) returns the same pool and keeps both
        // ctx and the name "svc".
        if (pool == null) {
            pool = new HandlerPool(context, name);
        } else if (context != null) {
            pool.context = context;
        }
        return pool;
    }

    /**
     * Registers the serving of a reply code.
     *
     * @param handler   the object registered for the code, or null
     * @param context   the context to serve with, or null to keep the pool's
     * @param replyCode the reply code of {@link ConnectionHandler}
     */
    public synchronized void register(Object handler, KeyManagerContext context, int replyCode) {
        // Only the key matters for routing, because isRegistered checks containsKey, so
        // registering null as the handler still enables the code. Registering the same code again
        // replaces the stored object.
        registered.put(Integer.valueOf(replyCode), handler);
        if (context != null) {
            this.context = context;
        }
    }

    /**
     * Gives a new handler for an accepted connection.
     *
     * @return a handler not yet started
     */
    public ConnectionHandler nextHandler() {
        ConnectionHandler handler = new ConnectionHandler();
        if (name != null) {
            handler.setName(name);
        }
        handler.setPool(this);
        // Listed so that shutdown can destroy the handler if it is still held; it stays listed
        // until releaseHandler.
        handlers.add(handler);
        return handler;
    }

    /**
     * Takes back a handler that has finished.
     *
     * @param handler the handler
     */
    public void releaseHandler(ConnectionHandler handler) {
        // Vector.remove takes the Vector's own lock, the same one shutdown holds while iterating.
        // Removing a handler that is not listed does nothing.
        handlers.remove(handler);
    }

    /**
     * Passes a connection on by the type of its first message, which is
     * put back so that whoever gets the connection receives it first.
     * A connection nobody serves is closed.
     *
     * @param transport the connection
     * @param context   the context to serve with
     * @param replyCode the reply code of {@link ConnectionHandler}
     * @throws Exception if the connection cannot be passed on
     */
    public void handleReply(Transport transport, KeyManagerContext context, int replyCode)
            throws Exception {
        // Pushed back before routing, so the Logic thread or the admin processor reads the first
        // message again from its start.
        transport.putBack();
        if (replyCode == ConnectionHandler.REPLY_CODE_1) {
            Logic logic = new Logic(transport, context);
            synchronized (logics) {
                // Dead Logic threads are pruned each time a new one is added. The list therefore
                // holds the running threads plus only those that ended since the last drive
                // connection.
                for (Iterator it = logics.iterator(); it.hasNext();) {
                    if (!((Logic) it.next()).isAlive()) {
                        it.remove();
                    }
                }
                logics.add(logic);
            }
            // Started only after it is listed, so shutdown can always reach a running Logic
            // thread.
            logic.start();
        } else if (replyCode == ConnectionHandler.REPLY_CODE_17 && isRegistered(replyCode)) {
            // Each admin connection gets its own untracked thread and an AdminSession around the
            // same transport; shutdown does not stop these threads.
            new Thread(new AdminCommandProcessor(new AdminSession(transport), transport, context)).start();
        } else {
            // Closed here because no thread will own it: this covers unknown codes, and code 17
            // before it has been registered.
            transport.close();
        }
    }

    /**
     * Ends the handlers still held and the Logic threads still running.
     */
    public void shutdown() {
        // Holds the Vector's own lock while iterating, so nextHandler and releaseHandler on other
        // threads wait instead of breaking the iterator. Destroyed handlers are left in the list.
        synchronized (handlers) {
            for (Iterator it = handlers.iterator(); it.hasNext();) {
                ((ConnectionHandler) it.next()).destroy();
            }
        }
        synchronized (logics) {
            for (Iterator it = logics.iterator(); it.hasNext();) {
                ((Logic) it.next()).dispose();
            }
            // Cleared after disposal, so a later handleReply starts from an empty list.
            logics.clear();
        }
    }

    /**
     * Synchronized like register, so a registration made on another thread is seen here.
     */
    private synchronized boolean isRegistered(int replyCode) {
        return registered.containsKey(Integer.valueOf(replyCode));
    }

    /**
     * Returns the context the pool serves with.
     *
     * @return the context
     */
    public synchronized KeyManagerContext getContext() {
        return context;
    }
}
