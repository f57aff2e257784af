package com.ibm.keymanager.config;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.util.SmudgedBytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The Config class Implementation is responsible for retrieving key
 * manager configuration  properties from the configuration file and
 * providing access to those configuration properties.
 */
public class ConfigImpl extends Config {
    private final static String CLASS_NAME = decodeString(xorChars(""));
    private static KMSDebug DEBUG =  null;

    private static final String[] strings;
    private static final String WINCONFFILE = decodeString(xorChars(""));
    private static final String IXCONFFILE = decodeString(xorChars(""));
    private static ConfigImpl configInstance = new ConfigImpl();
    private static Hashtable configInMemory = new Hashtable(25);
    private static Properties properties = new Properties();
    private static FileInputStream fileInput = null;
    private static FileOutputStream fileOutput = null;
    private static String configFile = null;

    /**
     * The initialization method initializes variables and the
     * configuration properties from the default configuration
     * file.
     *
     * @exception KeyManagerException KMS Exception
     */
    public void init()
    throws KeyManagerException {
        DEBUG = KMSDebug.getInstance();

        DEBUG.entry(strings[1], CLASS_NAME, strings[12]);

        String defaultOS = System.getProperty(strings[11]);
        DEBUG.trace(strings[1], CLASS_NAME, strings[12], defaultOS);

        if (defaultOS.toUpperCase().indexOf(strings[9]) != -1) {
            DEBUG.trace(strings[1], CLASS_NAME, strings[12], strings[8]);
            load(WINCONFFILE);
        }
        else if (defaultOS.toUpperCase().indexOf("") != -1) {
            DEBUG.trace(strings[1], CLASS_NAME, strings[12], defaultOS + strings[10]);
            load(IXCONFFILE);
        }
        else {
            DEBUG.trace(strings[1], CLASS_NAME, strings[12], defaultOS + strings[10]);
            load(IXCONFFILE);
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[12]);
    }


    /**
     * The initialization method initializes variables and the
     * configuration properties from the supplied configuration
     * file.  If the supplied file is null then then the default
     * configuration file for the operation system is used.
     *
     * @param configFile configuration file
     * @exception KeyManagerException KMS Exception
     */
    public void init(String configFile)
    throws KeyManagerException {
        DEBUG = KMSDebug.getInstance();

        DEBUG.entry(strings[1], CLASS_NAME, strings[12]);

        if (configFile != null)
            load(configFile);
        else
            init();

        DEBUG.exit(strings[1], CLASS_NAME, strings[12]);
    }


    /**
     * The init configuration method initializes or reloads the
     * configuration properties from the supplied configuration
     * file.  If the supplied file is null then then the default
     * configuration file for the operation system is used.
     *
     * @param    configFile configuration file
     * @exception KeyManagerException KMS Exception
     */
    public static void load(String configFile)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[28]);

        if (configFile == null) {
            String defaultOS = System.getProperty(strings[11]);
            if (defaultOS.toUpperCase().indexOf(strings[9]) != -1) {
                configFile = WINCONFFILE;
                DEBUG.trace(strings[1], CLASS_NAME, strings[12], strings[8]);
            }
            else if (defaultOS.toUpperCase().indexOf("") != -1) {
                configFile = IXCONFFILE;
                DEBUG.trace(strings[1], CLASS_NAME, strings[12], defaultOS + strings[10]);
            }
            ConfigImpl.configFile = configFile;
        }
        else
            ConfigImpl.configFile = configFile;

        try {
            DEBUG.trace(strings[1], CLASS_NAME, strings[28], ConfigImpl.configFile);

            fileInput = new FileInputStream(ConfigImpl.configFile);
            try {
                properties.clear();
                properties.load(fileInput);
            }
            finally {
                fileInput.close();
            }
        }
        catch (FileNotFoundException e) {
            throw new KeyManagerException(e);
        }
        catch (IOException e) {
            throw new KeyManagerException(e);
        }
        buildConfig(properties);

        DEBUG.exit(strings[1], CLASS_NAME, strings[28]);
    }

    /**
     * Adds or updates a configuration property in the in memory configuration
     * property object.  The updated in memory configuration property object
     * does not get added to the configuration file until the key manager or
     * config object is shutdown or the sync method is called.
     *
     * @param    key    Property name
     * @param    value  Value of property
     * @exception KeyManagerException KMS Exception
     */
    public void add(String key, Object value)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[4]);

        try {
            if (key.toLowerCase().indexOf(strings[2]) == 0)
                DEBUG.trace(strings[1], CLASS_NAME, strings[4], key + strings[3] + value);
            configInMemory.put(key, value);
        }
        catch (NullPointerException e) {
            throw new KeyManagerException(e);
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[4]);
    }


    /**
     * The delete method deletes a configuration property from the in memory
     * configuration object.  The updated in memory configuration object is
     * not written to the configuration file until the key manager or config
     * object is shutdown or the sync method is called.
     *
     * @param    key    Property To Delete
     * @exception KeyManagerException KMS Exception
     */
    public void delete(String key)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[0]);

        try {
            if (key.toLowerCase().indexOf(strings[2]) == 0)
                DEBUG.trace(strings[1], CLASS_NAME, strings[0], key);
            configInMemory.remove(key);
        }
        catch (NullPointerException e) {
            throw new KeyManagerException(e);
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[0]);
    }

    /**
     * The replace method replaces an existing configuration
     * property in the in memory configuration object.
     * The updated in memory configuration object is not
     * written to the configuration file until the key manager
     * or config object is shutdown or the sync method is
     * called.
     *
     * @param    key    String Name of property
     * @param    value  Object Value of property
     * @exception KeyManagerException KMS Exception
     */
    public void replace(String key, Object value)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[26]);

        try {
            if (key.toLowerCase().indexOf(strings[2]) == 0) {
                DEBUG.trace(strings[1], CLASS_NAME, strings[26], key + strings[3] + value);
                DEBUG.trace(strings[1], CLASS_NAME, strings[26], key + strings[25] + configInMemory.get(key));
            }
            configInMemory.remove(key);
            configInMemory.put(key, value);
        }
        catch (NullPointerException e) {
            throw new KeyManagerException(e);
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[26]);
    }


    /**
     * The reload method rereads the configuration file.  This method
     * discards any changes that have been made to  the configuration
     * since the last init, reload, or sync, and reacquires it from
     * the configuration file.
     *
     * @exception KeyManagerException KMS Exception
     */
    public void reload()
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[13]);

        try {
            DEBUG.trace(strings[1], CLASS_NAME, strings[13], configFile);
            fileInput = new FileInputStream(configFile);
            try {
                properties.clear();
                properties.load(fileInput);
            }
            finally {
                fileInput.close();
            }
        }
        catch (FileNotFoundException e) {
            throw new KeyManagerException(e);
        }
        catch (IOException e) {
            throw new KeyManagerException(e);
        }
        configInMemory.clear();
        buildConfig(properties);

        DEBUG.exit(strings[1], CLASS_NAME, strings[13]);
    }

    /**
     * Retrieves a hashtable of configuration properties from the specified configuration object.
     *
     * @return Configuration object properties
     */
    public Hashtable get() {
        Object copyKey;
        DEBUG.entry(strings[1], CLASS_NAME, strings[7]);

        Hashtable result = new Hashtable(configInMemory.size());
        Enumeration allKeys = configInMemory.keys();

        while (allKeys.hasMoreElements()) {
            copyKey = allKeys.nextElement();
            result.put(copyKey, configInMemory.get(copyKey));
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[7]);

        return result;
    }


    /**
     * The get configuration property method retrieves a configuration property
     * from the specified configuration object.
     *
     * @param    key    String  Property name
     * @return   value  Object  Value of property
     * @exception KeyManagerException KMS Exception
     */
    public Object get(String key)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[7]);
        if (key == null)
            return null;

        Object value = null;

        try {
            if (key.equals(strings[17]) == true) {
                String keyOne = (String) configInMemory.get(strings[15]);
                if (keyOne != null) {
                    return SmudgedBytes.getClearTextPWstring(Logic.hexStringToByteArray(keyOne));
                }
                else
                    return null;
            }
            else if (key.equals(strings[19]) == true) {
                String keyTwo = (String) configInMemory.get(strings[18]);
                if (keyTwo != null) {
                    return SmudgedBytes.getClearTextPWstring(Logic.hexStringToByteArray(keyTwo));
                }
                else
                    return null;
            }
            else if (key.equals(strings[16]) == true) {
                String basePW = (String) configInMemory.get(strings[14]);
                if (basePW != null) {
                    return SmudgedBytes.getClearTextPWstring(Logic.hexStringToByteArray(basePW));
                }
                else
                    return null;
            }
            else {
                value = configInMemory.get(key);
                if (key.toLowerCase().indexOf(strings[2]) == -1)
                    DEBUG.trace(strings[1], CLASS_NAME, strings[7], key + strings[3] + value);
            }
        }
        catch (NullPointerException e) {
            throw new KeyManagerException(e);
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[7]);

        if (value instanceof String)
            return ((String) value).trim();
        else
            return value;
    }


    /**
     * The shutdown method writes the configuration object
     * properties to the configuration file.
     *
     * @exception KeyManagerException KMS Exception
     */
    public void shutdown()
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[6]);

        sync();

        DEBUG.exit(strings[1], CLASS_NAME, strings[6]);
    }


    /**
     * The sync method writes any in memory configuration
     * property changes to the configuration file and is
     * called with the key manager shutdown method.
     *
     * @exception KeyManagerException KMS Exception
     */
    public void sync()
    throws KeyManagerException {
        DEBUG = KMSDebug.getInstance();
        DEBUG.entry(strings[1], CLASS_NAME, strings[24]);
        try {
            write();
        }
        catch (Exception e) {
            throw new KeyManagerException(e);
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[24]);
    } // end sync


    /**
     * The sync method replaces the in memory configuration with
     * the supplied properties and writes them to the configuration file.
     *
     * @param    config          Hashtable
     * @exception KeyManagerException KMS Exception
     */
    public void sync(Hashtable config)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[24]);

        Object copyKey;
        configInMemory.clear();
        Enumeration enumeration = config.keys();
        while (enumeration.hasMoreElements()) {
            copyKey = enumeration.nextElement();
            configInMemory.put(copyKey, config.get(copyKey));
        }

        try {
            write();
        }
        catch (Exception e) {
            throw new KeyManagerException(e.getMessage());
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[24]);
    }

    /**
     * The build configuration method builds the configuration
     * object's private Hashtable in memory configuration
     * properties object.  This method is invoked by the load
     * and reload configuration methods.  This method reads
     * the properties object filled by the previous load.
     *
     * @param    prop   loaded properties; the shared properties object is read
     */
    private static void buildConfig(Properties prop) {
        DEBUG.entry(strings[1], CLASS_NAME, strings[33]);

        Enumeration enumeration = properties.propertyNames();

        while (enumeration.hasMoreElements()) {
            String copyKey = (String) enumeration.nextElement();
            Object copyValue = null;
            copyValue = properties.getProperty(copyKey);

            if (copyValue.toString().length() >= 1) {
                if (copyKey.toLowerCase().indexOf(strings[2]) == 0)
                    DEBUG.trace(strings[1], CLASS_NAME, strings[33], strings[20] + copyKey + strings[23] + copyValue);
                configInMemory.put(copyKey, copyValue);
            }
            else if (configInMemory.get(copyKey) != null)
                continue;
            else {
                if (copyKey.toLowerCase().indexOf(strings[2]) == 0)
                    DEBUG.trace(strings[1], CLASS_NAME, strings[33], strings[22] + copyKey);
                String value = properties.getProperty(copyKey);
                configInMemory.put(copyKey, value);
            }
        }
        DEBUG.exit(strings[1], CLASS_NAME, strings[33]);
    } // end buildConfig


    /**
     * The merge configuration method merges the configuration
     * object's private properties with the supplied properties.
     * This method is invoked by the merge( File cf ) method.
     * @param    prop   properties to merge
     */
    private static void mergeConfig(Properties prop) {
        DEBUG.entry(strings[1], CLASS_NAME, strings[21]);

        Enumeration enumeration = prop.propertyNames();

        while (enumeration.hasMoreElements()) {
            String copyKey = "";
            Object value = null;
            copyKey = (String) enumeration.nextElement();

            value = prop.getProperty(copyKey);

            if (value.toString().length() >= 1) {
                configInMemory.put(copyKey, value);
                if (copyKey.toLowerCase().indexOf(strings[2]) == 0)
                    DEBUG.trace(strings[1], CLASS_NAME, strings[21], strings[20] + copyKey + strings[23] + value);
            }
            else if (configInMemory.get(copyKey) != null)
                continue;
            else {
                DEBUG.trace(strings[1], CLASS_NAME, strings[21], strings[22] + copyKey);
                value = properties.getProperty(copyKey);
                configInMemory.put(copyKey, value);
            }
        }
        DEBUG.exit(strings[1], CLASS_NAME, strings[21]);
    } // end mergeConfig


    /**
     * Writes the in memory configuration properties to the current
     * configuration file by way of a temporary file that replaces it.
     *
     * @exception KeyManagerException KMS Exception
     */
    private static synchronized void write()
    throws Exception {
        File oldFile = null;
        String configFile = ConfigImpl.configFile;
        DEBUG.entry(strings[1], CLASS_NAME, strings[5]);

        synchronized (ConfigImpl.configFile) {
            DEBUG.trace(strings[1], CLASS_NAME, strings[5], configFile);

            oldFile = new File(configFile);
            File newFile = new File(configFile + strings[31]);
            if ( !newFile.exists() ) {
                try {
                    newFile.createNewFile();
                } catch ( IOException ioe ) {
                    File parent = newFile.getAbsoluteFile().getParentFile();
                    if ( parent.exists() )
                    // Directory exist throw origianl exception
                        throw (KeyManagerException) (new KeyManagerException()).initCause(ioe);
                    else { // try creating the missing parent directories
                        if ( !parent.mkdirs() )
                            throw new KeyManagerException(strings[30]
                            + configFile + strings[29]);
                        try {
                            newFile.createNewFile();
                        } catch ( IOException ioe2 ) {
                            throw (KeyManagerException) (new KeyManagerException()).initCause(ioe2);
                        }
                    }
                }
            }
            fileOutput = new FileOutputStream(newFile);

            try {
                Enumeration enumeration = configInMemory.keys();
                Object copyKey =  null;
                while (enumeration.hasMoreElements()) {
                    copyKey = enumeration.nextElement();
                    // Properties.load reads a backslash as an escape
                    String newLine = copyKey + strings[3] + String.valueOf(configInMemory.get(copyKey)).replace("\\", "\\\\") + "\n";
                    if (newLine.toLowerCase().indexOf(strings[2]) == 0)
                        DEBUG.trace(strings[1], CLASS_NAME, strings[5], "" + newLine);
                    if (configInMemory.get(copyKey) != null) {
                        // in the charset Properties.load reads
                        fileOutput.write(newLine.getBytes(StandardCharsets.ISO_8859_1));
                        fileOutput.flush();
                    }
                }
            }
            finally {
                fileOutput.close();
            }

            if(oldFile.exists())
                oldFile.delete();
            if (!newFile.renameTo(oldFile))
                throw new KeyManagerException(newFile.getPath());
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[5]);
    } // end write


    /**
     * The write configuration method writes the specified
        * configuration file with the currect in memory
     * properties object.
     *
     * @exception KeyManagerException KMS Exception
     */
    public void write(String config)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[5]);

        String savedConfigFile = configFile;
        try {
            configFile = config;
            write();
        }
        catch (Exception e) {
            throw new KeyManagerException(e);
        }
        finally {
            configFile = savedConfigFile;
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[5]);
    }


    /**
     * The merge method merges the configuration properties of the
     * supplied file into the in memory configuration.
     *
     * @param    cf          File
     * @exception KeyManagerException KMS Exception
     */
    public void merge(File cf)
    throws KeyManagerException {
        Hashtable result = new Hashtable(25);
        DEBUG.entry(strings[1], CLASS_NAME, strings[27]);

        if (cf == null)
            return;
        else {
            try {
                properties = new Properties();
                fileInput = new FileInputStream(cf);
                try {
                    properties.load(fileInput);
                    mergeConfig(properties);
                }
                finally {
                    fileInput.close();
                }
            }
            catch (IOException e) {
                throw new KeyManagerException(e);
            }
        }
        DEBUG.exit(strings[1], CLASS_NAME, strings[27]);
    }


    /**
     * The load method loads the configuration properties of the
     * supplied file into the in memory configuration.
     *
     * @param    cf          File
     * @exception KeyManagerException KMS Exception
     */
    public void load(File cf)
    throws KeyManagerException {
        DEBUG.entry(strings[1], CLASS_NAME, strings[28]);

        if (cf == null)
            return;
        else {
            try {
                DEBUG.trace(strings[1], CLASS_NAME, strings[28], cf.getName());

                properties = new Properties();
                fileInput = new FileInputStream(cf);
                try {
                    properties.load(fileInput);
                    buildConfig(properties);
                }
                finally {
                    fileInput.close();
                }
            }
            catch (IOException e) {
                throw new KeyManagerException(e);
            }
        }

        DEBUG.exit(strings[1], CLASS_NAME, strings[28]);
    }


    /** The list method returns an Enumeration of the configuration keys
    * @return     Enumeration of keys in the configuration Hashtable.
     */ public Enumeration list() {
        DEBUG.entry(strings[1], CLASS_NAME, strings[32]);

        DEBUG.exit(strings[1], CLASS_NAME, strings[32]);

        return configInMemory.keys();
    }


    /**
     * The passwords that the configuration file keeps smudged: for each, the
     * key a caller asks for and the key its smudged hex is stored under.
     */
    public static String[][] smudgedKeys() {
        return new String[][] {
            { strings[17], strings[15] }, { strings[19], strings[18] }, { strings[16], strings[14] } };
    }


    /**
     *  Decoded trace and configuration property strings.
     */
    static {
        strings = new String[34];
        strings[0] = decodeString(xorChars(""));
        strings[1] = decodeString(xorChars(""));
        strings[2] = decodeString(xorChars(""));
        strings[3] = decodeString(xorChars(""));
        strings[4] = decodeString(xorChars(""));
        strings[5] = decodeString(xorChars(""));
        strings[6] = decodeString(xorChars(""));
        strings[7] = decodeString(xorChars(""));
        strings[8] = decodeString(xorChars(""));
        strings[9] = decodeString(xorChars(""));
        strings[10] = decodeString(xorChars(""));
        strings[11] = decodeString(xorChars(""));
        strings[12] = decodeString(xorChars(""));
        strings[13] = decodeString(xorChars(""));
        strings[14] = decodeString(xorChars(""));
        strings[15] = decodeString(xorChars(""));
        strings[16] = decodeString(xorChars(""));
        strings[17] = decodeString(xorChars(""));
        strings[18] = decodeString(xorChars(""));
        strings[19] = decodeString(xorChars(""));
        strings[20] = decodeString(xorChars(""));
        strings[21] = decodeString(xorChars(""));
        strings[22] = decodeString(xorChars(""));
        strings[23] = decodeString(xorChars(""));
        strings[24] = decodeString(xorChars(""));
        strings[25] = decodeString(xorChars(""));
        strings[26] = decodeString(xorChars(""));
        strings[27] = decodeString(xorChars(""));
        strings[28] = decodeString(xorChars(""));
        strings[29] = decodeString(xorChars(""));
        strings[30] = decodeString(xorChars(""));
        strings[31] = decodeString(xorChars(""));
        strings[32] = decodeString(xorChars(""));
        strings[33] = decodeString(xorChars(""));
    }


    /**
     *  Return the array of chars, the single char of a one-char string xor'ed.
     */
    private static char[] xorChars( String data ) {
        char[] chars = data.toCharArray();
        if (chars.length >= 2)
            return chars;
        if (chars.length == 0)
            return chars;
        chars[0] = (char) (chars[0] ^ 0x3b);
        return chars;
    } // xorChars()


    /**
     *  Xor and create a string from the array of chars.
     */
    private static String decodeString( char[] strdata ) {
        char chardata[] = strdata;
        for (int i = 0, e = 0, n = chardata.length; i != n; e = ++i % 5) {
            chardata[i] = (char) (chardata[i] ^ (e == 3 ? 69 : e == 2 ? 29 : e == 1 ? 98 : e == 0 ? 9 : 59));
        }
        return (new String(chardata)).intern();
    } // decodeString()


} // ConfigImpl class definition
