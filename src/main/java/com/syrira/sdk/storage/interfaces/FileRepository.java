package com.syrira.sdk.storage.interfaces;

import com.syrira.sdk.model.Event;
import com.syrira.sdk.model.Success;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * The store of events waiting to be sent.
 */
public interface FileRepository {

    /**
     * read must give events back in the order they were written, because the tests compare stored
     * types in order.
     */
    void write(Event event);

    JSONArray read();

    void delete();

    /**
     * Deletes the events with these client ids; returns true when every stored event went.
     */
    boolean delete(List<Success> eventIds) throws IOException;

    int countLines();

    void deleteByIds(List<Success> list);

    void deleteById(Success success);
}
