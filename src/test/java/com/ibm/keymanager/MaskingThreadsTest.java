package com.ibm.keymanager;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class MaskingThreadsTest {

    @Test
    void thePromptMaskerEndsWhenTold() {
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            PasswordMasker masker = new PasswordMasker(null);
            masker.start();
            masker.setMasking(true);
            masker.setMasking(false);
            masker.setFinished(true);
            while (masker.isAlive());

        });
    }
}
