/*
 * Gives MongoDB access built on demand from a MongoURI. getDocument checks a per-instance
 * collection cache. On a miss it asks getDatabase, which opens the URI's database on the client
 * from getClient. getClient creates one authenticated client on first use and reuses it after
 * that, so each instance shares its client and cached collections across calls.
 */
package com.github.lanlano.mongodb.datasource;

import com.github.lanlano.mongodb.configuration.MongoURI;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

public final class DefaultMongoDataSource implements MongoDataSource<Document> {

    /**
     * Supplies the db name, credentials, host and port, which are read each time getDatabase or
     * getClient runs.
     */
    private final MongoURI mongoURI;

    /**
     * One cache per instance.
     */
    private final Map<String,MongoCollection<Document>> flyweightMongoCollectionMap = new HashMap<>(5);

    /**
     * Null until the first getClient call, then holds the client that every later call returns.
     */
    private MongoClient mongoClient;

    private static final DefaultMongoDataSource instance = null;

    private DefaultMongoDataSource(final MongoURI mongoURI){
        this.mongoURI = mongoURI;
    }

    public static DefaultMongoDataSource getInstance(final MongoURI mongoURI){
        return instance == null ? new DefaultMongoDataSource(mongoURI) : instance;
    }

    @Override
    public final MongoCollection<Document> getDocument(final String collectionName) {
        // The cache is keyed by the exact name, so a repeated name reuses the stored handle
        // instead of asking the database again.
        MongoCollection<Document> mongoCollection = flyweightMongoCollectionMap.get(collectionName);
        if(mongoCollection == null){
            mongoCollection = getDatabase().getCollection(collectionName);
            flyweightMongoCollectionMap.put(collectionName,mongoCollection);
        }
        return mongoCollection;
    }

    @Override
    public final MongoDatabase getDatabase() {
        return this.getClient().getDatabase(this.mongoURI.getDb());
    }

    @Override
    public final MongoClient getClient() {
        if(this.mongoClient != null){
            return this.mongoClient;
        }
        // The credential's source database is the URI's db, the same database that getDatabase
        // opens.
        MongoCredential credential = MongoCredential.createCredential(this.mongoURI.getUsername(), this.mongoURI.getDb(), this.mongoURI.getPwd().toCharArray());
        // The first call builds the client aimed only at the URI's single host and port.
        MongoClientSettings settings = MongoClientSettings.builder()
                .credential(credential)
                .applyToClusterSettings((ClusterSettings.Builder builder) ->
                        builder.hosts(Arrays.asList(new ServerAddress(this.mongoURI.getHost(), this.mongoURI.getPort())))).build();
        return this.mongoClient = MongoClients.create(settings);
    }
}
