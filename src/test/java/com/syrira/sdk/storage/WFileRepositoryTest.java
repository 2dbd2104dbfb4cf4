/*
 * Exercises WFileRepository through its FileRepository interface. Events go in through write, come
 * back from read as a JSON array whose objects carry a "ts" value, and are removed by a list of
 * client ids, by one id, or all at once. The file on disk must not hold them as plain JSON. The
 * helpers below build OPEN events, join the read-back timestamps into one string, and wrap client
 * ids in Success objects.
 */
package com.syrira.sdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrira.sdk.SdkFixture;
import com.syrira.sdk.agent.WParameters;
import com.syrira.sdk.model.Event;
import com.syrira.sdk.model.Success;
import com.syrira.sdk.storage.impl.WFileRepository;
import com.syrira.sdk.storage.interfaces.FileRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class WFileRepositoryTest extends SdkFixture {

    private FileRepository mRepository;

    @Before
    public void newRepository() {
        WParameters.init(app);
        // Each test gets a new repository, built after WParameters.init.
        mRepository = new WFileRepository(app);
    }

    private void write(long... createdAts) {
        for (long createdAt : createdAts) {
            mRepository.write(new Event.Builder(Event.Type.OPEN, createdAt).build());
        }
    }

    private String storedTimestamps() throws Exception {
        JSONArray events = mRepository.read();
        StringBuilder timestamps = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            timestamps.append(events.getJSONObject(i).getLong("ts")).append(' ');
        }
        return timestamps.toString().trim();
    }

    private static ArrayList<Success> ids(String... clientIds) {
        ArrayList<Success> successes = new ArrayList<>();
        for (String clientId : clientIds) {
            // The empty first argument does not matter to these deletes, which match on the client
            // id. As the test below shows, an event's client id is its createdAt as text, so id
            // "1002" matches the event written with 1002.
            successes.add(new Success("", clientId));
        }
        return successes;
    }

    @Test
    public void writtenEventsReadBackAndAreStoredEncrypted() throws Exception {
        write(1001, 1002);
        assertEquals("1001 1002", storedTimestamps());
        assertEquals(2, mRepository.countLines());
        String file = new String(Files.readAllBytes(
                new File(app.getFilesDir(), "syrira_analytics.txt").toPath()));
        // Neither the event type nor a brace appears in the raw file, so the lines are not stored
        // as readable JSON.
        assertFalse(file.contains("OPEN"));
        assertFalse(file.contains("{"));
    }

    @Test
    public void deletesByIdsByOneIdAndAll() throws Exception {
        write(1001, 1002, 10023, 1003);
        // The call returns false because "9999" matches nothing, yet "1002" is still removed.
        // Event 10023 stays, so ids match whole and not by prefix.
        assertFalse(mRepository.delete(ids("1002", "9999")));
        assertEquals("1001 10023 1003", storedTimestamps());

        mRepository.deleteById(new Success("", "1001"));
        assertEquals("10023 1003", storedTimestamps());
        // Returns true when every id in the list is found.
        assertTrue(mRepository.delete(ids("10023", "1003")));
        assertEquals(0, mRepository.countLines());

        write(1004);
        mRepository.deleteById(new Success("", "1004"));
        // Deleting the only event leaves read empty, so the joined string is "".
        assertEquals("", storedTimestamps());
        write(1005);
        // Called with no arguments, delete clears every stored event.
        mRepository.delete();
        assertEquals(0, mRepository.countLines());
    }
}
