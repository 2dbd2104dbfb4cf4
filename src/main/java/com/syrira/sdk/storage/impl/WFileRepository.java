/*
 * Keeps queued analytics events in one app-private file, one encrypted JSON record per line.
 * write(Event) appends a line, read decrypts every line into a JSONArray, and delete(List) either
 * drops the whole file or, through deleteByIds, removes acknowledged records. Removal reads and
 * decrypts all lines, keeps those whose text lacks the matching "ts" entry, then the private
 * write(ArrayList) deletes the file and re-encrypts the kept lines. A static lock object shared by
 * all instances guards these steps so an append cannot land between reading and rewriting.
 */
package com.syrira.sdk.storage.impl;

import android.content.Context;

import com.syrira.sdk.agent.SyriraCoreSDK;
import com.syrira.sdk.encryption.AESHelper;
import com.syrira.sdk.model.Event;
import com.syrira.sdk.model.Success;
import com.syrira.sdk.storage.interfaces.FileRepository;
import com.syrira.sdk.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFileRepository implements FileRepository {
    private static final String TAG = SyriraCoreSDK.class.getName();
    private static final String ANALYTICS_FILE_NAME = "syrira_analytics.txt";
    /**
     * Monitors are reentrant, which lets methods already holding this lock call delete() and
     * write(ArrayList), which take it again.
     */
    private static final Object ANALYTICS_LOCK = new Object();
    private final AESHelper mAESHelper;
    private Context context;

    public WFileRepository(Context context) {
        this.context = context;
        // Records are encrypted with an AES helper obtained for the app's package name taken as
        // UTF-8 bytes.
        mAESHelper = AESHelper.getInstance(context.getApplicationInfo().packageName.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public void write(Event event) {
        synchronized (ANALYTICS_LOCK) {

            FileOutputStream fos = null;
            try {
                // Catches file not found exception
                fos = context.openFileOutput(ANALYTICS_FILE_NAME, Context.MODE_APPEND);
                // The encrypted text is converted with the platform default charset; the newline
                // written next ends the record, since read, countLines and the deletion methods
                // treat one line as one event.
                fos.write(mAESHelper.encrypt(event.toJson().toString()).getBytes());
                fos.write("\n".getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replaces the file contents with the given plaintext JSON lines: the old file is deleted
     * first and each item is encrypted again and appended, so an empty list leaves a new empty
     * file.
     */
    private void write(ArrayList<String> list) {
        synchronized (ANALYTICS_LOCK) {

            FileOutputStream fos = null;
            try {
                delete();
                // Catches file not found exception
                fos = context.openFileOutput(ANALYTICS_FILE_NAME, Context.MODE_APPEND);
                for (String item : list) {
                    fos.write(mAESHelper.encrypt(item).getBytes());
                    fos.write("\n".getBytes());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public JSONArray read() {
        synchronized (ANALYTICS_LOCK) {
            JSONArray jArray = new JSONArray();
            String strLine;
            File file = new File(context.getFilesDir(), ANALYTICS_FILE_NAME);
            // A missing file yields an empty array, never null.
            if (file.exists()) {
                FileInputStream fis = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    fis = new FileInputStream(file);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                    while ((strLine = br.readLine()) != null) {
                        // Each line is trimmed before decryption; a line whose decrypted text is
                        // not a valid JSON object is printed and skipped, so one bad record does
                        // not stop the rest from loading.
                        strLine = strLine.trim();
                        strLine = mAESHelper.decrypt(strLine);
                        try {
                            jArray.put(new JSONObject(strLine));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (isr != null) {
                            isr.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }
            }
            return jArray;
        }
    }

    @Override
    public void delete() {
        synchronized (ANALYTICS_LOCK) {
            FileUtils.deleteFile(ANALYTICS_FILE_NAME, ANALYTICS_LOCK, context);
        }
    }

    @Override
    public boolean delete(List<Success> eventIds) {

        boolean result;
        synchronized (ANALYTICS_LOCK) {
            // When the acknowledged count equals the stored line count, for example 5 ids and 5
            // lines, the whole file is dropped and true returned; otherwise, including when
            // countLines reports -1, only matching lines are removed and false is returned.
            int lines = countLines();
            // delete all records if response ids and file lines are equal.
            if (eventIds.size() == lines) {
                delete();
                result = true;
            } else {
                deleteByIds(eventIds);
                result = false;
            }
        }
        return result;
    }

    @Override
    public int countLines() {
        File file = new File(context.getFilesDir(), ANALYTICS_FILE_NAME);

        int result = 0;
        if (!file.exists()) {
            return result;
        }

        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new FileReader(file));
            while ((reader.readLine()) != null) {
            }
            // Reading to the end leaves getLineNumber at the number of lines read, for example 3
            // for three newline-terminated records; a missing file gives 0 and any read error
            // gives -1.
            result = reader.getLineNumber();
        } catch (Exception ex) {
            result = -1;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }


    @Override
    public void deleteByIds(List<Success> list) {
        ArrayList<String> resultList = new ArrayList<>();
        synchronized (ANALYTICS_LOCK) {

            // An empty id list returns before the file is opened, so no rewrite happens.
            if (list.size() == 0)
                return;

            File file = new File(context.getFilesDir(), ANALYTICS_FILE_NAME);
            if (!file.exists()) {
                return;
            }

            String strLine;

            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);

                while ((strLine = br.readLine()) != null) {
                    strLine = strLine.trim();
                    strLine = mAESHelper.decrypt(strLine);
                    boolean isDetectedId = false;
                    // Each id removes at most one line: the matched Success is taken out of the
                    // caller's list at once, and break leaves the loop right after, so the
                    // for-each iterator is not used again after the removal.
                    for (Success success : list) {
                        // The test looks for the text ,"ts":<clientId>, so client id 1700 matches
                        // a line containing ,"ts":1700, but not one containing ,"ts":17001,.
                        if (strLine.contains(",\"ts\":" + success.getClientId() + ",")) {
                            isDetectedId = true;
                            list.remove(success);
                            break;
                        }
                    }
                    // Kept lines are held as decrypted text; write(ArrayList) encrypts them again.
                    if (!isDetectedId)
                        resultList.add(strLine);

                }
                br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    if (isr != null) {
                        isr.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
            write(resultList);
        }
    }


    @Override
    public void deleteById(Success success) {
        ArrayList<String> resultList = new ArrayList<>();
        synchronized (ANALYTICS_LOCK) {
            // An empty client id returns early; with any other id every line containing the
            // matching "ts" entry is dropped, not only the first one as in deleteByIds.
            if (success.getClientId().equals(""))
                return;

            File file = new File(context.getFilesDir(), ANALYTICS_FILE_NAME);
            if (!file.exists()) {
                return;
            }

            String strLine;

            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);

                while ((strLine = br.readLine()) != null) {
                    strLine = strLine.trim();
                    strLine = mAESHelper.decrypt(strLine);
                    if (!strLine.trim().contains(",\"ts\":" + success.getClientId() + ","))
                        resultList.add(strLine);
                }
                br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    if (isr != null) {
                        isr.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
            write(resultList);
        }

    }

}
