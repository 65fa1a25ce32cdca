package com.pribenia.cast.explorer.smb;

/** A login and password entered for an SMB server. */
public class SmbCredentials {
    final String login;
    final String pass;

    public SmbCredentials(String login, String pass) {
        this.login = login;
        this.pass = pass;
    }
}
