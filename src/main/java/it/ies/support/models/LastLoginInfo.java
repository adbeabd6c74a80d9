/*
 * Pairs a user and a vehicle with the moment this object was built, because the constructor stamps
 * lastLogin with the current time.
 */
package it.ies.support.models;

import java.util.Date;

/**
 * The user and vehicle last logged in, with the time, kept as Gson JSON between app starts.
 */
public class LastLoginInfo {

    public User user;
    public Mezzo mezzo;
    public Date lastLogin;

    public LastLoginInfo(User user, Mezzo mezzo) {
        this.user = user;
        this.mezzo = mezzo;
        this.lastLogin = new Date();
    }
}
