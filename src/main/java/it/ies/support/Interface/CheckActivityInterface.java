/*
 * Declares one check, PresenzaDati, that implementers answer with a boolean.
 */
package it.ies.support.Interface;

public interface CheckActivityInterface {
    boolean PresenzaDati();
}
