package com.jalrato.appmodel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Process-wide helpers for an application run from its working directory.
 */
public class AppUtil {

    public static final String LOCK_FILE_NAME = "app.lock";
    public static final String SUCCESS_FILE_NAME = "app.success";

    // Held while the process lives, so the OS lock stays in force.
    private static FileLock lock;

    /**
     * Takes an OS file lock on app.lock in the working directory. True when another process holds it.
     */
    public static boolean isApplicationAlreadyRunning() throws IOException {
        // tryLock gives null only when another process holds the lock; a second call in this same
        // JVM throws OverlappingFileLockException instead.
        lock = FileChannel.open(Paths.get(LOCK_FILE_NAME), StandardOpenOption.CREATE, StandardOpenOption.WRITE).tryLock();
        return lock == null;
    }

    public static String getCWD() {
        // An empty path resolves against the working directory, so this is the absolute working
        // directory.
        return new File("").getAbsolutePath();
    }

    /**
     * Writes the message to app.success in the working directory, replacing an older one.
     */
    public static void createSuccessFile(String message) throws IOException {
        // false truncates, so only the latest message is kept.
        try (FileWriter writer = new FileWriter(SUCCESS_FILE_NAME, false)) {
            writer.write(message + System.lineSeparator());
        }
    }
}
