/*
 * Read-only contract pairing an id, an IdMezzo and a Blackbox string.
 */
package it.ies.support.Interface;

public interface Mezzi_Blackbox {

   public int getID();
   public int getIdMezzo();
   public String getBlackbox();
}
