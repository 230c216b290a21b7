/*
 * Contract for reaching a MongoDB client, its database and a named collection of Document,
 * whatever T is.
 */
package com.github.lanlano.mongodb.datasource;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

public interface MongoDataSource<T> {
    MongoCollection<Document> getDocument(final String collectionName);

    MongoDatabase getDatabase();

    MongoClient getClient();
}
