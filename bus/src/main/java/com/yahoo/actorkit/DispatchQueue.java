/*
 * Only a named EmbraceBridge; that name begins the thread name of each actor created with it.
 */
package com.yahoo.actorkit;

/** The dispatch target that a group of actors shares (e.g. all of the analytics SDK's). */
public class DispatchQueue extends EmbraceBridge {
    public DispatchQueue(String name) {
        super(name);
    }
}
