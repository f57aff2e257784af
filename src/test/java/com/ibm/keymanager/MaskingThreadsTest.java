/*
 * Checks that the two password-masking threads stop once told to. Each test starts a thread, flips
 * its flags through the thread's own setters, and waits with a time bound, so a thread that never
 * ends fails the test instead of hanging the run.
 */
package com.ibm.keymanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;

import com.ibm.keymanager.datacollection.EKMSymmetricKeyManager;

import org.junit.jupiter.api.Test;

class MaskingThreadsTest {

    @Test
    void thePromptMaskerEndsWhenTold() {
        // The body runs in another thread and is abandoned after five seconds, so the busy wait on
        // isAlive below cannot hang the run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            PasswordMasker masker = new PasswordMasker(null);
            masker.start();
            masker.setMasking(true);
            masker.setMasking(false);
            masker.setFinished(true);
            while (masker.isAlive());

        });
    }

    @Test
    void theKeyValidationMaskEndsWhenTold() throws Exception {
        // The nested mask class is not public, so it is reached by reflection; setAccessible must
        // be called on both the constructor and setDone before either is used.
        Class type = Class.forName("com.ibm.keymanager.datacollection.EKMSymmetricKeyManager$PasswordMask");
        Constructor make = type.getDeclaredConstructor(EKMSymmetricKeyManager.class);
        Method setDone = type.getDeclaredMethod("setDone", boolean.class);
        make.setAccessible(true);
        setDone.setAccessible(true);
        // The null enclosing EKMSymmetricKeyManager is wrapped in an array so that newInstance
        // does not take the null as its whole argument list.
        Thread mask = (Thread) make.newInstance(new Object[] { null });
        // Daemon, so a thread still running after a failed assertion does not keep the JVM alive.
        mask.setDaemon(true);
        mask.start();
        Thread.sleep(500);
        setDone.invoke(mask, true);
        mask.join(5000);
        assertFalse(mask.isAlive());
    }
}
