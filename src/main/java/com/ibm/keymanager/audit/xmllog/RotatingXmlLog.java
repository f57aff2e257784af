/*
 * Keeps one XML log file on disk and moves it aside once it grows past a size limit. Callers
 * obtain the single instance through getInstance, which records the path and limits in static
 * fields and then opens, creates or rotates the file in prepareFile. append queues Properties maps
 * in pending, and when the queue limit is reached flush drains them into a FlushThread, which is
 * started in the background or run inline. flushAndWait drains what remains and waits for the
 * registered threads. Nearly all state is static, and the package-level accessors at the end hand
 * the file, sizes, lock and helpers to the flush threads.
 */
package com.ibm.keymanager.audit.xmllog;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.i18n.MessageCatalog;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fields the constructor assigns through this are static, so they are shared by every reference;
 * only the lock field belongs to the object.
 */
public class RotatingXmlLog {

  /**
   * Element name toXml wraps around each entry's property elements.
   */
  private static final String rootTag =

    fromXorChars(toXorChars(""));

  /**
   * Root element name of a freshly created log file, written by createFile.
   */
  private static final String entryTag =

    fromXorChars(toXorChars(""));

  private static final String secretText =

    fromXorChars(toXorChars(""));

  /**
   * Set in the static block using a charset chosen by platform, and falling back to the default
   * charset if that name is rejected; read through getKeyBytes.
   */
  private static byte[] keyBytes = null;
    // Bytes of secretText

  private static String filePath;
    // Full path to log file 

  private static long currentSize; 
    // Current size of log file  

  private static long maxFileSize;
    // Max capacity of log (in bytes) 

  private static File logFile;
    // A handle to the log file 

   public static long defaultMaxSize = 1000000l;
   /**
    * Defaults the constructor uses when it is given a non-positive size or a negative queue limit.
    */
   public static int  defaultQueueLimit   = 100;

  /**
   * Holds Properties maps in arrival order; append and flushAndWait synchronize on this list
   * before reading or changing it.
   */
  private static ArrayList pending = new ArrayList();
    // During an append() call messages are accumulated and flushed to
    // file when the pending size reaches the limit specified below

  private static int queueLimit;
    // Indicates how many append() request calls may
    // be outstanding before a flush is triggered; a queueLimit of 0
    // means flush on every call

  private static LinkedList rotatedFiles = new LinkedList();
    // The rotated log files, oldest first

  private static int maxRotated = 2;
    // The oldest rotated log file is deleted as soon as
    // maxRotated of them exist

  private static boolean asyncEnabled;
    // When set to false, will cause asychronous writes to not be
    // performed; default is true so will flush asychronously

  private static long joinTimeoutSeconds;
    // Maximum in seconds to wait for all flush threads to end normally
    // when closing

  // Fields for XML builder
  private static DocumentBuilderFactory docBuilderFactory;
  /**
   * Created once in the static block and used by toXml; if creation fails they stay null, and
   * toXml then traces the error and returns null.
   */
  private static DocumentBuilder docBuilder;
  private static TransformerFactory transformerFactory;
  private static Transformer transformer;
  /**
   * Both are compared case-insensitively with platformName to choose charset and output settings.
   */
  public static String platformIdA = fromXorChars(toXorChars(""));
  public static String platformIdB = fromXorChars(toXorChars(""));
  public static String platformName;

  private static KMSDebug debug = KMSDebug.getInstance();
    // Handle to debug facility

  private static ArrayList flushThreads = new ArrayList();
    // Holds flush threads when async flushing

  private static String component =
  fromXorChars(toXorChars(""));

  private static MessageCatalog messages = MessageCatalog.getInstance();

  /**
   * Handed to package code through lockOf, so every caller that holds this instance gets the same
   * monitor.
   */
  private Object lock = new Object();

  /**
   * Entries are looked up by position throughout the class, with index 0 passed first to every
   * trace call, so reordering entries changes every caller.
   */
  private static String[] strings =
    new String[]{
      fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars(""))
      ,fromXorChars(toXorChars("")) 
    };

  static {


    // The property must be present, because a null result makes equalsIgnoreCase throw here and
    // class initialization fails.
    if ((platformName = System.getProperty(fromXorChars(toXorChars("")))).equalsIgnoreCase(platformIdA)
        || platformName.equalsIgnoreCase(platformIdB)) {
      try { 
        // getBytes with a charset name throws on an unsupported name, and the catch then falls
        // back to the default platform charset.
        keyBytes = secretText.getBytes(strings[20]); 
      } catch (Exception e) {
        debug.trace(strings[0], component, fromXorChars(toXorChars("")), e);
        keyBytes = secretText.getBytes();
      }
    } else {
      try { 
        keyBytes = secretText.getBytes(fromXorChars(toXorChars(""))); 
      } catch (Exception e) { 
        keyBytes = secretText.getBytes(); 
      } 
    }

    // Failures are only traced, so the class still loads and the shared builder or transformer may
    // remain null.
    try {
      docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilder = docBuilderFactory.newDocumentBuilder(); 
      transformerFactory = TransformerFactory.newInstance();
      transformer = transformerFactory.newTransformer();
      if (platformName.equalsIgnoreCase(platformIdA)
          || platformName.equalsIgnoreCase(platformIdB)) {
        // Uses the same strings[20] value that named the charset at 148, and only on the matching
        // platforms.
        transformer.setOutputProperty(strings[22], strings[20]);
      }

      transformer.setOutputProperty(strings[29], strings[25]);
      transformer.setOutputProperty(fromXorChars(toXorChars("")), strings[25]);
    } catch (Exception e) {
      debug.trace(strings[0], component, fromXorChars(toXorChars("")), e);
    }
  }

  /**
   * maxFileSize of 0 or less becomes defaultMaxSize, for example 0 becomes 1000000. A queueLimit
   * of 0 is kept (flush on every append), while -1 becomes 100.
   */
  private RotatingXmlLog(String filePath, long maxFileSize, int queueLimit) throws Exception {
    this.filePath = filePath;
    if (maxFileSize > 0) this.maxFileSize = maxFileSize;
    else this.maxFileSize = defaultMaxSize;

    if (queueLimit >= 0) this.queueLimit = queueLimit;
    else this.queueLimit = defaultQueueLimit;

    // The error is traced and then rethrown, so getInstance fails and no instance is stored.
    try { 
      init();
    } catch (Exception e) {
      debug.trace(strings[0], component, strings[1], e);
      throw e;
    }
  }

  private void init() throws Exception {
    asyncEnabled = true;
    // flushAndWait multiplies this by 1000, giving 10,000,000 ms before a flush thread is
    // interrupted.
    joinTimeoutSeconds = 10000l;
    prepareFile(filePath);
    debug.trace(strings[0], component, strings[31], strings[30]);
  }

  /**
   * A null path is rejected even when an instance already exists; otherwise the first successful
   * call fixes the path, and later paths are ignored.
   */
  public static synchronized RotatingXmlLog getInstance(
    String path
  ) throws Exception {
    if (path == null) throw new Exception(
      messages.getMessage(
        strings[3]
      )
    );

    if (instance != null) {
      return instance;
    }
    instance = new RotatingXmlLog(path, defaultMaxSize, defaultQueueLimit);
    return instance;
  }

  /**
   * Once an instance exists, maxSize and queueLimit are ignored as well as path.
   */
  public static synchronized RotatingXmlLog getInstance(
    String path, long maxSize, int queueLimit
  ) throws Exception {
    if (path == null) throw new Exception(
      messages.getMessage(
        strings[3]
      )
    );

    if (instance != null) {
      return instance;
    }
    instance = new RotatingXmlLog(path, maxSize, queueLimit);
    return instance;
  }

  private static RotatingXmlLog instance;

  /**
   * Returns the log that getInstance(path, ...) opened, or null while none is open.
   */
  public static synchronized RotatingXmlLog getInstance() {
    return instance;
  }

  /**
   * Handles three cases: an oversized existing file is rotated and replaced, a file within the
   * limit is reused if writable, and a missing file is created. With the default limit, a
   * 1,200,000-byte file is rotated.
   */
  private void prepareFile(String filePath) throws IOException, Exception {

    String proc = strings[18];
    debug.entry(strings[0], component, proc);
    debug.trace(strings[0], component, proc, strings[16]+filePath);

    File f = new File(filePath);

    if (f.exists()) {
      currentSize = f.length();
      // The test is strictly greater, so a file exactly at maxFileSize is reused.
      if (currentSize > maxFileSize) {
        debug.trace(strings[0], component, proc, strings[15]+currentSize+strings[14]+maxFileSize);
        rotate(f);
        createFile();
        logFile = new File(filePath);
        // After createFile, the size is the length of the newly written empty document, not zero.
        currentSize = logFile.length();
      } else {
        logFile = f;
        if (!logFile.canWrite()) {
          throw new Exception(
            filePath + strings[19] +
            messages.getMessage(
              strings[17]
            )
          );
        }
        currentSize = logFile.length();
      }
    } else {
      debug.trace(strings[0], component, proc, strings[13]);
      createFile();
      logFile = new File(filePath);
      currentSize = logFile.length();
    }

    debug.exit(strings[0], component, proc);
  }

  /**
   * Creates missing parent directories, then writes a document holding only the entryTag root and
   * a comment, replacing anything at filePath.
   */
  private void createFile() throws Exception {

    try {

      debug.trace(strings[0], component, strings[28], strings[24]+filePath);
      int index = filePath.lastIndexOf("");
      if (index == -1) {
        index = filePath.lastIndexOf("");
      }
      // When a separator position is found, the text before it is treated as the parent directory.
      if (index != -1) {
        String path = filePath.substring(0, index); 
        debug.trace(strings[0], component, strings[28], strings[27]+path);
        if (path != null) {
          File parent_dir = new File(path); 
          if (parent_dir.exists() == false) {
            // mkdirs returning false ends creation with a KeyManagerException, which the catch
            // traces and rethrows.
            if (parent_dir.mkdirs() == false) {
              throw new KeyManagerException(
                messages.getMessage(
                  strings[23]
                ) + " " +
                path + " " +
                messages.getMessage(
                  strings[21]
                )
              ); 
            }
          }
        }
      }

      // Builds its own builder and transformer instead of the shared ones used by toXml.
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder(); 
      Document doc = docBuilder.newDocument();

      Element rootElement = doc.createElement(entryTag);
      doc.appendChild(rootElement);
      rootElement.appendChild(
        doc.createComment(
          strings[26]
        )
      );

      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      if (platformName.equalsIgnoreCase(platformIdA)
          || platformName.equalsIgnoreCase(platformIdB)) {
        xformer.setOutputProperty(strings[22], strings[20]);
      }
      xformer.setOutputProperty(strings[29], strings[25]);
      xformer.transform(new DOMSource(doc), new StreamResult(new File(filePath)));

    } catch (Exception e) {
      debug.trace(strings[0], component, strings[28], e);
      throw e;
    } 
  }


  /**
   * Renames the file to a timestamped name, records it, trims the record, and marks the renamed
   * file read-only.
   */
  private void rotate(File f) throws Exception {


    String proc = strings[7];
    debug.trace(strings[0], component, proc, strings[4]+f.getName());

    Calendar cal = Calendar.getInstance();
    // Calendar.MONTH counts from 0, so month index 2 is written as 3; none of the fields is
    // zero-padded.
    String stamp = cal.get(Calendar.YEAR)+""+(cal.get(Calendar.MONTH)+1)+""+cal.get(Calendar.DATE)+""+cal.get(Calendar.HOUR_OF_DAY)+""+cal.get(Calendar.MINUTE);

    String path = f.getAbsolutePath();
    String name = null;
    int index = path.lastIndexOf("");
    if (index > -1) {
      path = f.getAbsolutePath().substring(0, index);
      name = f.getAbsolutePath().substring(index+1);
    }

    File f_rot = null;
    if (name != null) {
      f_rot = new File(path+""+stamp+""+name);
    } else {
      f_rot = new File(path+""+stamp);
    }
    
    debug.trace(strings[0], component, proc, strings[6]+f.getName()+strings[5]+f_rot.getName());

    // If the rename fails, an exception is thrown before rotatedFiles changes.
    if (!f.renameTo(f_rot)) {
      throw new Exception(
        messages.getMessage(
          strings[11]
        )
      );
    }

    debug.trace(strings[0], component, proc, strings[9]+f_rot.getName());
    rotatedFiles.add(f_rot);
    // With maxRotated 2, the first rotation leaves one entry, and the second reaches size 2 and
    // deletes the oldest file. Only files rotated by this process are tracked.
    if (rotatedFiles.size() > maxRotated - 1) {
      File temp_rot = (File)rotatedFiles.removeFirst();
      debug.trace(strings[0], component, proc, strings[8]+temp_rot.getName());
      try {
        temp_rot.delete();
      } catch (Exception e) {
        debug.trace(strings[0], component, proc, e.getMessage());
      }
    }

    // The result of setReadOnly is only traced, so failing to mark the file read-only does not
    // stop rotation.
    boolean backUpFileStatus =  f_rot.setReadOnly();
    debug.trace(strings[0], component, proc, strings[10]+backUpFileStatus);
  }

  /**
   * Each property becomes a child element named by its key with the value as text. A non-String
   * key or a key that is not a legal XML name throws, and the catch then returns null for the
   * whole entry.
   */
  private String toXml(Properties properties) {
    String result = null;
    try {
      Document doc = docBuilder.newDocument();
      Element rootElement = doc.createElement(rootTag);

      Enumeration keys = properties.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String value = properties.get(key).toString();

        if (value != null) {
          Element element = doc.createElement(key);
          element.appendChild(
            doc.createTextNode(
              value
            )
          );
          rootElement.appendChild(element);
        }

      }

      doc.appendChild(rootElement);
      DOMSource source = new DOMSource(doc);
      StreamResult streamResult = new StreamResult();

      StringWriter writer = new StringWriter();
      streamResult.setWriter(writer);

      transformer.transform(source, streamResult);
      // The writer holds the serialized document of this single entry.
      result = streamResult.getWriter().toString();

    } catch (Exception e) {
      debug.trace(strings[0], component, strings[2], e);
    }

    return result;
  }

  /**
   * Empty maps are ignored. With queueLimit 100, the 101st call flushes the 100 queued entries and
   * then queues its own, so each batch holds at most queueLimit entries.
   */
  public void append(Properties messages) {

    if (messages.size() > 0) {

      synchronized (pending) {

        if (queueLimit == 0) {
          pending.add(messages);
          flush();
        } else {
          if (pending.size() < queueLimit) {
            pending.add(messages);
          } else {
            flush();
            pending.add(messages);
          }
        }

      }
    }
  }

  /**
   * Callers hold the pending lock, so the list cannot change while it is copied; entries come out
   * oldest first and the list is left empty.
   */
  private Properties[] drainPending() {
    int j = 0;
    Properties[] result = new Properties[pending.size()]; 
    while (pending.size() != 0) {
      result[j++] = (Properties)pending.remove(0);
    }
    return result;
  }

  /**
   * Output index matches input index, and an entry whose conversion failed yields null at its
   * position.
   */
  private String[] toXmlStrings(Properties[] pending) {
    String[] xmlTags = new String[pending.length];
    int j = 0;

    for (int i = 0; i < pending.length; i++) {
      StringBuffer sb = new StringBuffer();
      sb.append(toXml(pending[i]));
      xmlTags[j] = sb.toString();
      j++;
    }

    return xmlTags;
  }


  /**
   * Runs while the caller holds the pending lock, right after the queue has been emptied into a
   * local array.
   */
  private void flush() {

    Properties[] pending = drainPending();

    // In async mode the thread is registered in flushThreads before it starts so flushAndWait can
    // find it; otherwise run() executes on the caller's thread.
    if (asyncEnabled) {
      FlushThread flushThread = null;
      synchronized (flushThreads) {
        while (flushThreads.size() > 0) {
          FlushThread old = (FlushThread)flushThreads.get(0);
          if (!old.isAlive()) 
            flushThreads.remove(0);
        }
        flushThread = new FlushThread(this, pending);
        flushThreads.add(flushThread);
      }
      flushThread.start();
    } else {
      new FlushThread(this, pending).run();
    }
  }

  /**
   * Writes out anything still queued, then waits for each registered flush thread in turn,
   * removing it from the list once it ends or is given up on.
   */
  public void flushAndWait() {

    String proc = strings[12];
    debug.entry(strings[0], component, proc);

    synchronized (pending) { if (pending.size() > 0) flush(); }

    synchronized (flushThreads) {
      while (flushThreads.size() > 0) {
        FlushThread flushThread = (FlushThread)flushThreads.get(0);
        int interruptCount = 0;
        while (flushThread.isAlive()) {
          try {
            // sleep is static on Thread, so this pauses the calling thread for one second between
            // checks.
            flushThread.sleep(1000l);
          } catch (InterruptedException ie) {
            debug.trace(strings[0], component, proc, ie.getMessage());
          }
          // Until the start time reported by the thread is older than joinTimeoutSeconds, the loop
          // just keeps polling.
          if (
            new Date().getTime() -
            flushThread.getStartTime()

            < joinTimeoutSeconds * 1000l
          ) continue;

          // interruptCount reaches 4 after interrupts at counts 0 to 3, so up to four interrupts
          // are sent before the thread is dropped without waiting further.
          if (interruptCount > 3) {
            break;
          }
          try {
            flushThread.interrupt();
            interruptCount++;
          } catch (SecurityException e) {
            debug.trace(strings[0], component, proc, e);
          }
        }
        flushThreads.remove(0);
      }
    }
  }

  // Package access for the flush threads

  static File getLogFile() {
    return logFile;
  }

  static byte[] getKeyBytes() {
    return keyBytes;
  }

  static KMSDebug getDebug() {
    return debug;
  }

  static String[] xmlStringsOf(RotatingXmlLog log, Properties[] pending) {
    return log.toXmlStrings(pending);
  }

  static Object lockOf(RotatingXmlLog log) {
    return log.lock;
  }

  static long getCurrentSize() {
    return currentSize;
  }

  static long getMaxFileSize() {
    return maxFileSize;
  }

  /**
   * Returns the size it stored so callers can use the assignment as an expression.
   */
  static long setCurrentSize(long size) {
    currentSize = size;
    return size;
  }

  /**
   * Exposes the private rotate and createFile to package code, acting on the given instance.
   */
  static void rotateFile(RotatingXmlLog log, File f) throws Exception {
    log.rotate(f);
  }

  static void createLogFile(RotatingXmlLog log) throws Exception {
    log.createFile();
  }

  static File setLogFile(File f) {
    logFile = f;
    return f;
  }

  static String getFilePath() {
    return filePath;
  }

    // Strings shorter than two characters get their first character masked
    private static char[] toXorChars(String str) {
        // Empty input returns at once, so the do-while runs a single pass; only a one-character
        // array has its first character XORed with 0x1b.
        char[] arr = str.toCharArray();
        if (arr.length == 0) return arr;
        int length;
        do {
            length = arr.length;
            if (length >= 2) {
                return arr;
            }
        } while (length == 0);
        arr[0] ^= 0x1b;
        return arr;
    }

    // Removes the rolling five-value XOR mask from the string constants
    private static String fromXorChars(char[] arr) {
        // Works in place, so the caller's array is changed. Each character is XORed with a value
        // chosen by its index mod 5; for example, index 6 gives 6 % 5 = 1 and uses 125.
        int length = arr.length;
        int i = 0;
        if (arr.length == 0) return "";
        do {
            char c = arr[i];
            int x;
            switch (i % 5) {
                case 0:
                    x = 104;
                    break;
                case 1:
                    x = 125;
                    break;
                case 2:
                    x = 29;
                    break;
                case 3:
                    x = 47;
                    break;
                default:
                    x = 27;
                    break;
            }
            arr[i] = (char) (c ^ x);
            i++;
        } while (i < length);
        // Interning makes equal decoded constants share one String instance.
        return new String(arr).intern();
    }
}
