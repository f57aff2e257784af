package com.ibm.keymanager.keygroups.store;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.misc.BASE64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KeyGroupStore {
    
    public static int defaultSize = 100;
    public static int maxSize = 200;
    public static float loadFactor = 0.75f;
    
    // Charset used when turning the collected attributes into bytes
    private static final String encoding = decodeString(decodeChars(""));
    
    static final String configKey = decodeString(decodeChars(""));
    private static final String defaultUrl = decodeString(decodeChars(""));
    
    // Decoded string table
    private static String[] strings;
    
    public static String location;
    private static KMSDebug debug;
    private static Config config;
    private static Audit audit;
    private static KeyGroupStore instance;
    private static Document document =null;
    private BASE64Encoder encoder;
    private String logSource = strings[17];
    private PrintWriter writer;
    
    // A document builder is required for creating a new document and for helping parse the input document.
    private static DocumentBuilder builder = null;
    private static DocumentBuilderFactory builderFactory;
    
    public static String propertyMatchA = decodeString(decodeChars(""));
    public static String propertyMatchB = decodeString(decodeChars(""));
    
    // System property value that selects the extra output property when saving
    public static String propertyValue;
   
    // Loads the store if no document is present yet
    private KeyGroupStore() throws KeyManagerException{
        if(document==null)
            load();
    }

    /** Returns the shared KeyGroupStore
     * 
     * @param c instance of Config used to locate the store file
     * @param a  instance of Audit
     * @return  returns the shared KeyGroupStore
     * @throws KeyManagerException  is thrown if the config or audit is null
     */
    public static KeyGroupStore getInstance(Config c,Audit a) throws KeyManagerException{
        if(c==null || a==null)
            throw new KeyManagerException(strings[31]);
        
        config = c;
        audit = a;
        debug = KMSDebug.getInstance();
        builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);

        // Keep the parser from resolving external entities
        try {
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception e){
        }

        try {
            builder = builderFactory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
        }
        catch (Exception e){
        }
        
        if (instance==null) {
            instance  = new KeyGroupStore();
        }
        return instance;
    }
    
    /** Parses the given stream into the store's document
     * 
     * @param stream the stream holding the stored XML
     */
    private void parseStream(InputStream stream) throws IllegalStateException,KeyManagerException {
        
        try {
            document = parseDocument(stream);
        } catch (Exception e){
            debug.trace(strings[0], logSource,strings[24], strings[23], e);
            throw new KeyManagerException(e);
        }
    }
   
    
    /** Loads the KeyGroupStore from its file, or creates an empty document
     * 
     */
    public synchronized void load() throws KeyManagerException  {
        debug.entry(strings[0], logSource, strings[19]);
        try {

        InputStream stream = null; 
        FileInputStream input = null;
        
        String path = getFilePath();
        
        File inf = new File(path);
       
        if ((inf.exists()) && !path.equals("")) {
            input = (FileInputStream)AccessController.doPrivileged(new FileStreamAction(this,path));
        }
        stream = input;
        if (stream!=null) {
            try {
                parseStream(stream);
            }
            finally {
                stream.close();
            }
        }
        else {
            debug.trace(strings[0], logSource, strings[19],strings[21]);
            if (document==null)
                document = builder.newDocument();
            
        }   
        }
        catch (Exception e) {
            debug.trace(strings[0], logSource, strings[19],strings[20] , e);        
            if (e instanceof KeyManagerException)
                throw (KeyManagerException) e;
        }
        debug.exit(strings[0],this.logSource,strings[19]);
    }
    
    /**  Returns the contents of the Keystore in the form of a DOM Document
     * 
     * @return contents of the Keystore
     */
    public Document getDocument() throws Exception{
        debug.entry(strings[0], logSource, strings[1]);
        // If the document is not null, then return
        if(document!=null){
            debug.exit(strings[0], logSource, strings[1]);
            return document;
        }
        debug.exit(strings[0], logSource, strings[1]);
        return null;
    }
    
    /** Returns the path of the Keystore file
     * 
     * @return path of the Keystore file
     * @throws Exception if no path can be built
     */
    public String getFilePath() throws Exception{
        debug.entry(strings[0], logSource, strings[25]);
        try{
            String path = null;
            // obtain path to file
            location = (String)config.get(configKey);
            if (location!=null){
                try {
                    // Create a URL based off the location of the config file provided.
                    URL url = new URL(location);
                    // the path with its %-escapes decoded; a '+' in a path is no escape
                    path = URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8);
                }catch(Exception e){
                    e.printStackTrace();
                    path = null;
                }
            }
            if(path!=null) return path;  
            URL url = new URL(defaultUrl);
            path = url.getFile();
            return path; 
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    
    /** writes the Keystore back into a file
     * 
     * @param doc the Keystore to write to disk
     */
    public synchronized void save(Document doc) throws KeyManagerException{
        debug.entry(strings[0], logSource, strings[5]);
        
        try {
            
           // Collects the keyed attribute of every entry element
           NodeList nodes = null;
           if(doc!=null)
               nodes = doc.getElementsByTagName(strings[14]);
           else if(document!=null)
                nodes = document.getElementsByTagName(strings[14]);
           else
               return;

           StringBuffer buffer = new StringBuffer();
           for(int i = 0; i < nodes.getLength(); i++)
               buffer.append(((Element)nodes.item(i)).getAttribute(strings[11]));
           byte[] attributeBytes = buffer.toString().getBytes(encoding);
           byte[] digestvalue = digest(strings[7], attributeBytes, 0, attributeBytes.length);
           
           // Sets the digest value of the entire store
           if (this.encoder==null)
               this.encoder = new BASE64Encoder();
           String digestB64 = this.encoder.encode(digestvalue);
           nodes = null;
           if(doc!=null)
               nodes = doc.getElementsByTagName(strings[3]);
           else
               nodes = document.getElementsByTagName(strings[3]);

           if (nodes.getLength()!=0) {
               Element e = (Element)nodes.item(0);
               e.setAttribute(strings[13], digestB64);
           }
           
           String path = getFilePath();
           File file = new File(path);
           File newFile = new File(path + strings[10]);

           // doesn't exist, create a new file
           if(!newFile.exists()){
               try { 
                   newFile.createNewFile();
               }
               catch(IOException ioe){
               	   File absoluteFile = newFile.getAbsoluteFile( );
                   File parentDir = absoluteFile.getParentFile();
                   if (parentDir.exists())
                       throw (KeyManagerException) new KeyManagerException().initCause(ioe);
               	   
                   boolean created = parentDir.mkdirs();
                   if (!created) {
                   }
                   try {
                       newFile.createNewFile();
                   }
                   catch (IOException ioe2) {
                       throw (KeyManagerException) new KeyManagerException().initCause(ioe2);
                   }
                  
               }
            }

           // Writes the DOM in it's serialized form
           // Set the appropriate attributes for streaming back into the file.
           propertyValue = System.getProperty(strings[6]);
           
           Transformer transformer =  TransformerFactory.newInstance().newTransformer();

           if(propertyValue.equalsIgnoreCase(propertyMatchA)
                   || propertyValue.equalsIgnoreCase(propertyMatchB))
           transformer.setOutputProperty(strings[2], strings[12]);
           transformer.setOutputProperty(strings[9],strings[8]);
           DOMSource source = null;
           try{
               if(doc!=null)
                   source = new DOMSource(doc);
               else
                   source = new DOMSource(document);
           }
           catch(Exception e){
               e.printStackTrace();
           }
           transformer.transform(source,new StreamResult(newFile));
           
           if(file.exists()) {
               file.delete();
               
            }
           if (!newFile.renameTo(file))
               throw new KeyManagerException(newFile.getPath());
    
        }
        catch(Exception e){
            e.printStackTrace();
            throw new KeyManagerException(strings[4]);
        }
        debug.exit(strings[0], logSource, strings[5]);
        return;
    }
        
    
    public void reconfigure(Config newConfig, Audit newAudit, HashMap map) throws KeyManagerException {

        if(newConfig!=null){
            config =  newConfig;
        }
        if(newAudit!=null){
            audit = newAudit;
        }
        debug = KMSDebug.getInstance();
        debug.entry(strings[0], logSource, strings[18]);
        
        if(document==null)
            return;
        
        try {   
            if (map!=null) {  

                try {
                    NodeList list = document.getElementsByTagName(strings[14]);
                   
                    for (int i=0;i<list.getLength();i++) {
                        String key = (((Element)list.item(i)).getAttribute(strings[11]));
                        if (map.containsKey(key)){
                            String newValue = (String)map.get(key);                               
                            ((Element)list.item(i)).setAttribute(strings[16], newValue);
                        }
                    }   
                }catch (Exception e){
                    throw new KeyManagerException(e);
                }
            }
            // Commit the changes
            save(null);    
        }catch (Exception e) {
            throw new KeyManagerException(e.toString());
        }
        debug.exit(strings[0], logSource, strings[18]);
    }
    
    /**
     * Sets the mapped value on every entry whose key is in the map, then
     * persists the document to disk
     * 
     * @param   map keys of the entries to update, mapped to their new values
     */
    public void updateAttributes(HashMap map) throws KeyManagerException {
        debug.entry(strings[0], logSource, strings[15]);
        
        // If no valid document is referenced, return..
        if(document==null)
            return;
        
        try{
            if (map!=null) {  
                try {
                    NodeList list = document.getElementsByTagName(strings[14]);
                    // Update every entry whose key is in the map
                    for (int i=0;i<list.getLength();i++) {                   
                        String key = (((Element)list.item(i)).getAttribute(strings[11]));
                        if (map.containsKey(key)){
                            String newValue = (String)map.get(key);                               
                            ((Element)list.item(i)).setAttribute(strings[16], newValue);
                        }
                    }   
                }catch (Exception e){
                    throw new KeyManagerException(e);
                }
            }
            save(null);    
        }catch (Exception e) {
            throw new KeyManagerException(e.toString());
        }
        debug.exit(strings[0], logSource, strings[15]);
    }

    
    // Computes a message digest over the given range of data
    public byte[] digest(String digestAlgorithm, byte[] data, int offset, int len) throws KeyManagerException {
        debug.entry(strings[0], logSource, strings[28]);
        MessageDigest md = null;
        
        // Try the preferred provider first
        try{
            md=MessageDigest.getInstance(digestAlgorithm,strings[26]);
            
        }
        catch(Exception providerError){
            // Fall back to the default provider
            debug.trace(strings[30], this.logSource, strings[28], new StringBuffer().append(strings[29]).append(providerError.getMessage()).toString());
            try{
                md = MessageDigest.getInstance(digestAlgorithm);
            }
            catch(NoSuchAlgorithmException noSuchAlgo){
                debug.exit(strings[30], this.logSource, strings[28], new StringBuffer().append(strings[27]).append(noSuchAlgo.getMessage()).toString());
                throw new KeyManagerException(providerError);
            }
        }
        md.update(data, offset, len);
        byte r[] = md.digest();
        debug.exit(strings[0], this.logSource, strings[28]);
        return r;
    }
    /**
     * Turns an input stream of data into a document
     * @param is the stream to parse
     * @return the parsed document, or a new empty one if the stream is empty
     * @throws SAXException
     * @throws IOException
     * @throws KeyManagerException if the stream can't be parsed or no document could be created
     */
    public static Document parseDocument(InputStream is) throws SAXException, IOException, KeyManagerException{
        Document document = null;
        try{
            if(is.available()>0){
                document = builder.parse(is);
            }
        }
        catch(Throwable e){
            // a store that can't be read isn't an empty one: saving it would lose its entries
            throw new KeyManagerException(e);
        }
        if(document==null)
            document = builder.newDocument();
        if(document==null)
            throw new KeyManagerException(strings[22]);
        return document;

    }
    
    /**
     * 
     * String copies
     */
    static {
        strings = new String[32];
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        strings[18] = decodeString(decodeChars(""));
        strings[19] = decodeString(decodeChars(""));
        strings[20] = decodeString(decodeChars(""));
        strings[21] = decodeString(decodeChars(""));
        strings[22] = decodeString(decodeChars(""));
        strings[23] = decodeString(decodeChars(""));
        strings[24] = decodeString(decodeChars(""));
        strings[25] = decodeString(decodeChars(""));
        strings[26] = decodeString(decodeChars(""));
        strings[27] = decodeString(decodeChars(""));
        strings[28] = decodeString(decodeChars(""));
        strings[29] = decodeString(decodeChars(""));
        strings[30] = decodeString(decodeChars(""));
        strings[31] = decodeString(decodeChars(""));
    }
    
    
    // Second decoding stage: every character is masked with a rotating key
    private static String decodeString(char[] cs)
    {
        char pos, key;
        for(int i=0; i < cs.length; i++)
        {
            pos = cs[i];
            switch(i%5)
            {
            case 0: key=(char) 102;break;
            case 1: key=(char) 94;break;
            case 2: key=(char) 14;break;
            case 3: key=(char) 5;break;
            default: key=(char) 100;
            }
            cs[i] = (char)(pos ^ key);
        }
        return new String(cs).intern();
    }
    
    // First decoding stage: only single-character strings are masked here
    private static char[] decodeChars(String s)
    {
        char[] chars = s.toCharArray();
        if(chars.length<2){
            if(chars.length!=0)
                chars[0] = (char)(chars[0] ^ 100);
            return chars;
        }
        return chars;
    }

    /**
     * @return the name of the store's root element, which save gives the digest
     */
    public static String getRootName() {
        return strings[3];
    }

    /**
     * @return the name of the store's entry elements, which save digests
     */
    public static String getEntryName() {
        return strings[14];
    }

    /**
     * @return the name of the entries' attribute that save digests
     */
    public static String getEntryKeyName() {
        return strings[11];
    }
}
