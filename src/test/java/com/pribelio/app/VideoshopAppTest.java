/*
 * Checks that the app's start-up logs an activation event that a flush writes to the logger's file
 * in the app's files directory.
 */
package com.pribelio.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.EventLogger;

@RunWith(RobolectricTestRunner.class)
public class VideoshopAppTest {

    @Test
    public void startLogsAppActivationThatAFlushKeeps() throws Exception {
        EventLogger.flushAll();

        File persisted = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AppEventsLogger.persistedevents");
        // ISO-8859-1 maps each byte to one character, so the event name is found even among
        // non-text bytes.
        String content = new String(Files.readAllBytes(persisted.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.contains("fb_mobile_activate_app"));
    }
}
