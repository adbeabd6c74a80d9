/*
 * Callback for loading the users database: success, or failure with its error.
 */
package it.ies.mdbdroid.components.login;

/**
 * Chi chiede il caricamento del DB utenti riceve qui l'esito
 */
public interface UserLoginFragmentInterface {
    void doneLoadingUserSql();

    void errorLoadingUserSql(Throwable t);
}
