package com.vallaria.mobile.android;

import android.content.Context;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.data.Dictionary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

public class PersistenceStoreFile implements IPersistenceStore {

    private    static final String      FILENAME_EXTENSION     = ".txt"       ;
    private    static final String      FIELD_DELIMITER        = "\t"         ;
    private    static final String      NEWLINE                = "\n"         ;

           private IApplication            	app                		;
           private String                 	storeName                	;
	       private Thread                   owner                		;
           private LineNumberReader         reader                 	;
           private OutputStreamWriter       writer                 	;

           private boolean                  bUseKeys                 ;
           private int                      numRecordsWritten        ;

           private RecordEnumerator         readNextRecordEnumerator ;

    //=================================================================================================================
    public PersistenceStoreFile(IApplication app, String recordName) {

        this.reader                  = null  ;
        this.writer                  = null  ;
        this.app                     = app   ;
        this.storeName               = recordName;
        this.bUseKeys                = false ;
        this.numRecordsWritten       = 0     ;
    }

    //=================================================================================================================
	public static boolean exists(IApplication app, String storeName) {

        if((storeName == null))
        	return false;

        final File f = new File(((Context) app).getFilesDir(), storeName + FILENAME_EXTENSION);
        return f.exists();
	}

    //=================================================================================================================
    public static String[] listStoreNames(IApplication application, String prefixFilter) {

        final File f = ((Context) application).getFilesDir();
        final String extension = FILENAME_EXTENSION;

        FilenameFilter fileNameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File path, String name) {

                if (path.equals(f) && name.endsWith(extension))
                    if (prefixFilter == null || name.startsWith(prefixFilter))
                        return true;

                return false;
            }

        };

        String[] storeNames = f.list(fileNameFilter);
        int len = FILENAME_EXTENSION.length();

        for (int i = 0; i < storeNames.length; i++) {
            String s = storeNames[i];
            storeNames[i] = s.substring(0, s.length() - len);
        }

        return storeNames;
    }

    //=================================================================================================================
    public String getStoreName() { return storeName; }

    //=================================================================================================================
    // Open local file to read records from.
    //
    private void openReader() {

        if (!checkOwner())
            return;

        closeReader();

        try {

            InputStreamReader fin = new InputStreamReader(((Context) app).openFileInput(storeName + FILENAME_EXTENSION));
            reader = new LineNumberReader(fin, 8 * 1024);

        } catch (FileNotFoundException e) {

            // No store file yet; nothing to read.

        } catch (Exception e) {

            e.printStackTrace();
            app.getData().log(0,e);
        }
    }

    //=================================================================================================================
    // Open local file to write records to.
    //
    private void openWriter() {

        if (!checkOwner())
            return;

        closeWriter();

        try {

            writer = new OutputStreamWriter(((Context) app).openFileOutput(storeName + FILENAME_EXTENSION, Context.MODE_PRIVATE));

        } catch (Exception e) {

            e.printStackTrace();
            app.getData().log(0,e);
        }

        numRecordsWritten = 0;
    }

    //=================================================================================================================
    // Close local file that was previously open for read.
    // Return false if file was open but could not be closed.
    //
    private boolean closeReader() {

        boolean ret = true;

        if (reader != null) {

            try {

                reader.close();

            } catch (Exception e) {

                e.printStackTrace();
                app.getData().log(0,e);
                ret = false;
            }

            reader = null;
        }

        return ret;
    }

    //=================================================================================================================
    // Close local file that was previously open for write.
    // Return false if file was open but could not be closed.
    //
    private boolean closeWriter() {

        boolean ret = true;

        if (writer != null) {

            try {

                writer.close();

            } catch (Exception e) {

                e.printStackTrace();
                app.getData().log(0,e);
                ret = false;
            }

            writer = null;
        }

        return ret;
    }

    //=================================================================================================================
    // Opens the record store and possibly creates it if it does not exist.
    //
    // @param fileMode The mode for the open: 1 for write, 0 for read.
    // @param hasKeys If true, this store is keyed; if false it is not.
    // @return True if the open was successful, false if not.
    //
    public boolean open(int fileMode, boolean hasKeys) {

        synchronized (this) {

            // If the current thread already owns this store, then OK.
            // Otherwise quick scan for an owner and wait for open store if necessary.
            //
            while (owner != null && owner != Thread.currentThread() && owner.isAlive()) {
                try {

                    this.wait();

                } catch (Exception e) {

                    e.printStackTrace();
                    app.getData().log(0,e);
                    return false;
                }
            }

            try {

                owner = Thread.currentThread();

                switch (fileMode) {

                    case 0:

                        openReader();

                    break;

                    case 1:

                        openWriter();

                        if (writer == null) {
                            owner = null;
                            this.notify();
                            return false;
                        }
                        break;
                }

                bUseKeys = hasKeys;
                return true;

            } catch (Exception e) {

                e.printStackTrace();
                app.getData().log(0,e);
            }

            return false;
        }
    }

    //=================================================================================================================
    // Closes the record store.
    // Returns true if store was owned by this thread and was closed, false otherwise.
    //
    public boolean close() {

        // Verify we own this store.
        //
        if (!checkOwner(true /*allowUnOwned*/))
            return false;

        // Tell all active enumerators that they are no longer usable.
        //
        readNextRecordEnumerator = null;

        // Close any open file or stream.
        //
        closeReader();
        closeWriter();

        // Free the store.
        //
        synchronized (this) {

            try {

                bUseKeys = false;
                owner = null;
                this.notify();

            } catch (Exception e) {

                e.printStackTrace();
                app.getData().log(0,e);
                return false;
            }
        }

        return true;
    }

    //=================================================================================================================
    // @return True if all records in persistence store was deleted, false otherwise.
    //
    public boolean deleteAllRecords() {

        return delete();
    }

    //=================================================================================================================
    // Deletes the file on the file system.
    // If the store is owned by another thread an exception is thrown.
    // @return succeeded.
    //
    public  boolean delete() {

        if(!checkOwner())
            return false;

        final File f = new File(((Context) app).getFilesDir(), storeName + FILENAME_EXTENSION);
        if (f.exists())
            return ((Context) app).deleteFile(storeName + FILENAME_EXTENSION);

        return false;
    }

    //=================================================================================================================
    @Override
    protected void finalize() {

        // A finalize() method can free owned resources but it cannot raise exceptions!!!
        //
        readNextRecordEnumerator = null;
        closeReader();
        closeWriter();
    }

    //=================================================================================================================
    // Checks for persistence store ownership and raises exception if not owned.
    //
    private boolean checkOwner() {

        return checkOwner(false /*allowUnOwned*/);
    }

    //=================================================================================================================
    // Checks for persistence store ownership and raises exception if not owned.
    //
    private boolean checkOwner(boolean allowUnOwned) {

        boolean isOwned = false;

        synchronized (this) {

            // If there is no current owner or the current thread owns it benign.
            //
            isOwned = (owner == Thread.currentThread() || (owner == null && allowUnOwned));
        }

        if (!isOwned) {
            if (owner != null)
                throw new RuntimeException("Persistence Store \"" + storeName + "\" is currently in use by another thread: " + owner.toString());
            else
                throw new RuntimeException("Persistence Store \"" + storeName + "\" is not currently owned by this thread");
        }

        return isOwned;
    }

    //=================================================================================================================
    // Read a record from the record store.
    // Return null at end of available operation.
    //
    private String readNextRecord(String key) {

        try {

            if (!checkOwner())
                return null;

            if (readNextRecordEnumerator == null) {

                readNextRecordEnumerator = new RecordEnumerator();
            }

            if (readNextRecordEnumerator.hasMoreElements()) {

                Object nextVal = readNextRecordEnumerator.nextElement();

                if (nextVal instanceof String) {

                    String val = (String)nextVal;

                    if (key != null) {

                        if (val.startsWith(key + FIELD_DELIMITER)) {

                            return val.substring(key.length() + FIELD_DELIMITER.length());

                        } else {

                            return null;
                        }

                    } else {

                        return val;
                    }
                }
                else if (nextVal instanceof String[]) {

                    String[] val = (String[])nextVal;

                    if (val.length > 1) {

                        if (key != null && !key.equals(val[0]))
                            return null;

                        return val[1];
                    }
                }
            }
        }
        catch (Exception e) {

            e.printStackTrace();
            app.getData().log(0,e);
        }

        return null;
    }

    //=================================================================================================================
    private String checkKey(String key) {

        if (bUseKeys) {

            if (key == null)
                key = "";
        }
        else {

            key = null;
        }

        return key;
    }

    //=================================================================================================================
    // Reads an integer persistence record with the given key from the store.
    //
    // @param recordKey The key to retrieve the value with.
    // @param defaultValue The default value in case no persistence record was retrieved.
    // @return The read value.
    //
    public int readIntRecord(String recordKey, int defaultValue) {

        return readIntRecord(recordKey, defaultValue, false /*nonZeroValue*/);
    }

    public int readIntRecord(String recordKey, int defaultValue, boolean nonZeroValue) {

        int value;
        final String rv = readNextRecord(checkKey(recordKey));

        if (rv != null) {

            try {

                value = Integer.parseInt(rv);

            } catch (NumberFormatException ex) {

                value = defaultValue;
            }

        } else {

            value = defaultValue;
        }

        if (nonZeroValue && value == 0) {

            value = defaultValue;
        }

        return value;
    }

    //=================================================================================================================
    // Reads a string persistence record of the specified type from the store.
    //
    // @param recordKey The key to retrieve the value with.
    // @param defaultValue The default value in case no persistence record was retrieved.
    // @return The read value.
    //
    public String readStringRecord(String recordKey, String defaultValue) {

        return readStringRecord(recordKey, defaultValue, false /*nonEmptyValue*/);
    }

    public String readStringRecord(String recordKey, String defaultValue, boolean nonEmptyValue) {

        String value = readNextRecord(checkKey(recordKey));

        if (value == null) {

            value = defaultValue;
        }

        if (nonEmptyValue && (value == null || value.length() == 0)) {

            value = defaultValue;
        }

        return value;
    }

    //=================================================================================================================
    // Writes an integer persistence record with the given index and value type to the store.
    //
    // @param recordKey The key for the record to save.
    // @param value The value to save.
    // @return The index of the record written.
    //
    public int writeIntRecord(String recordKey, int value) {

        return writeStringRecord(recordKey, Integer.toString(value));
    }

    //=================================================================================================================
    // Writes a string persistence record of the specified type and key to the store.
    //
    // @param recordKey The key for the record to save.
    // @param value The value to save.
    // @return The index of the record written.
    //
    public int writeStringRecord(String recordKey, String value) {

        if (!checkOwner())
            return -1;

        try {

            recordKey = checkKey(recordKey);
            int estimatedCapacity = (recordKey == null ? 0 : recordKey.length() + FIELD_DELIMITER.length()) + value.length() + NEWLINE.length();

            StringBuffer recordSb = new StringBuffer(estimatedCapacity);

            if (numRecordsWritten > 0) {

                recordSb.append(NEWLINE);
            }

            if (recordKey != null) {

                recordSb.append(recordKey);
                recordSb.append(FIELD_DELIMITER);
            }

            recordSb.append(value);
            String record = recordSb.toString();

            // Write string without writing a newline at end of it.
            // That was done at the beginning of the next record before writing.
            //
            writer.write(record, 0, record.length());

            numRecordsWritten++;
            return numRecordsWritten;
        }
        catch (Exception e) {

            e.printStackTrace();
            app.getData().log(0,e);
        }

        return -1;
    }

    //=================================================================================================================
    // Writes the contents of the given vector.
    //
    // @param vector The vector to write.
    // @return true if successful, false otherwise.
    //
    private boolean persistVectorContents(Vector vector) {

        if (!checkOwner())
            return false;

        try {

            if (writer != null) {

                for (int i = 0; i < vector.size(); i++) {

                    IPersistable persistable = (IPersistable)vector.elementAt(i);
                    String persistenceStr = persistable.getPersistenceString() + NEWLINE;
                    writer.write(persistenceStr, 0, persistenceStr.length());
                }

                writer.flush();
                return true;
            }
        }
        catch (Exception e) {

            e.printStackTrace();
            app.getData().log(0,e);
        }

        return false;
    }

    //=================================================================================================================
    // Been called to save vector.
    //
    // @param vector The objects vector to save.
    // @return true if successful, false otherwise.
    //
    public boolean save(Vector vector) {

        if (!checkOwner())
            return false;

        try {

            return persistVectorContents(vector);
        }
        catch (Exception e) {

            e.printStackTrace();
            app.getData().log(0,e);
        }

        return false;
    }

    //=================================================================================================================
    // Been called to save the given dictionary ids list and object vector.
    //
    // @param dictionary The dictionary to save.
    // @param dictionaryIds The dictionary ids list to save.
    // @param vector The objects vector to save.
    // @return true if successful, false otherwise.
    //
    public boolean save(Dictionary dictionary, int[] dictionaryIds, Vector vector) {

        if (!checkOwner())
            return false;

        try {

            if (writer != null) {

                if (dictionary == null) {

                    dictionary = Dictionary.getInstance();
                }

                for (int i = 0; i < dictionaryIds.length; i++) {

                    String s = dictionary.persist(dictionaryIds[i]) + NEWLINE;
                    writer.write(s, 0, s.length());
                }

                writer.flush();

                if (vector != null) {

                    return persistVectorContents(vector);
                }

                return true;
            }
        }
        catch (Exception e) {

            e.printStackTrace();
            app.getData().log(0,e);
        }

        return false;
    }

    //=================================================================================================================
    // @return The record enumeration.
    //
    public Enumeration getEnumeration() {

        if (!checkOwner())
            return null;

        return new RecordEnumerator();
    }

    //=================================================================================================================
    // @return Whether is store supports key for read and write.
    //
    public boolean supportsKeys() {

        return true;
    }

    /**********************************************************************************
     * class RecordEnumerator is an Enumerator for persistence store records.
     *
     **********************************************************************************/
    private class RecordEnumerator implements Enumeration {

        private String pendingLine;

        public RecordEnumerator() {

            openReader();
        }

        //=============================================================================================================
        private void readPendingLine() {

            if (reader != null) {

                try {

                    if (pendingLine == null) //check if there is a line buffered to read.
                        pendingLine = reader.readLine();       //buffer the next line to read.

                } catch (IOException e) {

                    e.printStackTrace();
                    app.getData().log(0,e);

                } finally {

                    if (pendingLine == null) {

                        try {

                            reader.close();

                        } catch (IOException e) {

                            e.printStackTrace();
                            app.getData().log(0,e);
                        }

                        reader = null;
                    }
                }
            }
        }

        //=============================================================================================================
        /**
         * Returns whether this enumeration has more elements.
         *
         * @return Whether this enumeration has more elements.
         */
        public boolean hasMoreElements() {

            if (!checkOwner())
                return false;

            readPendingLine();
            return pendingLine != null;
        }

        //=============================================================================================================
        /**
         * Returns the next available element in this enumeration: a key/value string pair if the store
         * uses keys, otherwise the raw line. Null is returned if there is no further line.
         *
         * @return The next available element in this enumeration.
         */
        public Object nextElement() {

            if (!checkOwner())
                return null;

            readPendingLine();
            Object ret = null;

            if(bUseKeys) {

                ret = new String[2];
                String[] rec = EcUtil.sSplit(pendingLine, FIELD_DELIMITER);

                if(rec.length > 0) {

                    ((String[])ret)[0] = rec[0];

                    if(rec.length > 1)
                        ((String[])ret)[1] = rec[1];
                }
            }
            else
                ret = (Object)pendingLine;

            pendingLine = null;

            return ret;
        }
    }
}
