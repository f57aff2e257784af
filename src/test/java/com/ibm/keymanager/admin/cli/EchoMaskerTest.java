package com.ibm.keymanager.admin.cli;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class EchoMaskerTest {

    @Test
    void theConsolePromptsMaskerEndsWhenStopped() {
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            EchoMasker echo = new EchoMasker(null);
            echo.start();
            echo.setMasking(true);
            echo.setMasking(false);
            echo.setStopped(true);
            while (echo.isAlive());
        });
    }
}
