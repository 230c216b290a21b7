/*
 * Parses a MongoDB connection string with java.net.URI and exposes its host, port and database
 * path, plus the decoded user info split at its first colon into user name and password.
 */
package com.github.lanlano.mongodb.configuration;

import java.net.URI;

public final class MongoURI {

    private final URI uri;

    public MongoURI(final String mongoURI) {
        this.uri = URI.create(mongoURI);
    }

    public String getHost() {
        return this.uri.getHost();
    }

    public int getPort() {
        return this.uri.getPort();
    }

    public String getDb() {
        return this.uri.getPath().substring(1);
    }

    public String getUsername() {
        return this.uri.getUserInfo().split(":", 2)[0];
    }

    public String getPwd() {
        String[] userInfo = this.uri.getUserInfo().split(":", 2);
        // Without a colon the password is null; with "p%40ss:w0rd" it is "p@ss:w0rd", since later
        // colons stay in the password.
        return userInfo.length > 1 ? userInfo[1] : null;
    }
}
