package org.jalvirix.storage;

/**
 * Marks a bean that JSonStorage stores: public fields or getters/setters and a public no-arg
 * constructor.
 */
public interface Storable {
}
