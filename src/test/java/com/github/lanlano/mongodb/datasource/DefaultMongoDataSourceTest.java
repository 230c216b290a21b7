/*
 * Starts an in-memory server that requires SCRAM sign-in, then connects through
 * DefaultMongoDataSource with a percent-encoded password. It checks that an inserted document
 * reads back and that getDocument and getClient return the same instance on repeated calls. It
 * also checks that a data source for another database path finds no books.
 */
package com.github.lanlano.mongodb.datasource;

import com.github.lanlano.mongodb.configuration.MongoURI;
import de.bwaldvogel.mongo.MongoServer;
import org.bson.Document;
import org.junit.Test;
import stubs.MongoServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class DefaultMongoDataSourceTest {

    @Test
    public void storesAndFindsDocuments() {
        MongoServer server = new MongoServer(new MongoServerStub("clerk", "p@ss:w0rd"));
        server.bind("127.0.0.1", 27555);
        // %40 decodes to "@", so the URI carries the stub's password; only the first colon
        // separates user from password.
        String uri = "mongodb://clerk:p%40ss:w0rd@127.0.0.1:27555/";
        DefaultMongoDataSource dataSource = DefaultMongoDataSource.getInstance(new MongoURI(uri + "library"));
        dataSource.getDocument("books").insertOne(new Document("title", "Dune"));
        assertEquals("Dune", dataSource.getDatabase().getCollection("books").find().first().getString("title"));
        assertSame(dataSource.getDocument("books"), dataSource.getDocument("books"));
        assertSame(dataSource.getClient(), dataSource.getClient());
        assertEquals(0, DefaultMongoDataSource.getInstance(new MongoURI(uri + "archive")).getDocument("books").countDocuments());
        server.shutdownNow();
    }
}
