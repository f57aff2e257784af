/*
 * Rewrites a properties file so that each password listed by ConfigImpl.smudgedKeys is stored
 * smudged under its second key instead of in clear text under its first. getInstance makes the
 * object and runs the rewrite at once, so the file has already changed when it returns.
 */
package com.ibm.keymanager.util;

import com.ibm.keymanager.config.ConfigImpl;
import com.ibm.keymanager.logic.Logic;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Secures the passwords of a configuration file before it is loaded: every
 * password still written in clear text is replaced by its smudged hex form,
 * under the key that {@link ConfigImpl} reads it back from, and the file is
 * written again.
 */
public class SecureAndSmudgePWs {

    private final String configFile;

    private SecureAndSmudgePWs(String configFile) {
        this.configFile = configFile;
    }

    /**
     * Smudges the clear-text passwords of the configuration file.
     *
     * @param configFile path of the configuration file
     * @param isServer   whether the server (true) or the admin client (false) asks
     * @return the object that secured the file
     * @throws IOException when the file can't be read or written
     */
    public static SecureAndSmudgePWs getInstance(String configFile, boolean isServer) throws IOException {
        SecureAndSmudgePWs secure = new SecureAndSmudgePWs(configFile);
        secure.smudgeFile();
        return secure;
    }

    private void smudgeFile() throws IOException {
        Properties props = new Properties();
        // The input stream is closed in finally even when load throws.
        InputStream in = new FileInputStream(configFile);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        boolean changed = false;
        // Each pair is read as the clear-text key first and the smudged key second.
        String[][] keys = ConfigImpl.smudgedKeys();
        for (int i = 0; i < keys.length; i++) {
            String clear = props.getProperty(keys[i][0]);
            // Missing or blank entries are skipped, so a file that is already smudged is left
            // alone, and a second run changes nothing.
            if (clear == null || clear.trim().length() == 0)
                continue;
            // The clear entry is removed so no clear text stays in the file; the value is trimmed
            // before smudging, so leading and trailing spaces are lost.
            props.remove(keys[i][0]);
            props.setProperty(keys[i][1], Logic.byteArrayToHexString(SmudgedBytes.smudge(clear.trim())));
            changed = true;
        }
        // The file is written only when a password was replaced; Properties writes its own layout,
        // so the file's former comments and order of entries are not kept.
        if (changed) {
            OutputStream out = new FileOutputStream(configFile);
            try {
                props.store(out, null);
            } finally {
                out.close();
            }
        }
    }
}
