/*
 * Turns the creation of marker files in a working-directory folder named .cmd into stop, reload
 * and status callbacks on registered CommandListener objects. A single lazily created instance
 * owns a background thread. The constructor prepares the folder, clears leftover files, registers
 * a watch for new entries and starts the thread. The thread blocks on the watch service, matches
 * each new file name against the three command names, notifies every listener, then deletes the
 * file. The stop command also shuts the watcher down, which ends the thread.
 */
package com.jalrato.appmodel;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandListenerService extends Thread {

    private static final String CMD_DIRECTORY = ".cmd";
    public static final String STOP_FILE_NAME = "cmd.stop";
    public static final String RELOAD_FILE_NAME = "cmd.reload";
    public static final String STATUS_FILE_NAME = "cmd.status";
    static Logger logger = LogManager
            .getLogger(CommandListenerService.class);
    /**
     * Loop flag for run; stopService clears it, and it is volatile so the watcher thread sees the
     * change.
     */
    volatile boolean running;
    /**
     * Listeners notified on each command. As a Vector, its add and remove calls are synchronized;
     * run iterates over array snapshots, so a callback may change the list safely.
     */
    public Vector<CommandListener> cmdListnerList;

    /**
     * Singleton slot; volatile so the unsynchronized null check in getInstance sees a fully built
     * instance.
     */
    private static volatile CommandListenerService cmdListnerService = null;
    private WatchService service;

    /**
     * Listen to the cmd.* files.
     *
     * @throws java.io.IOException
     */
    private CommandListenerService() throws IOException {

        // Stale command files are removed before the watch is registered, so a command left over
        // from an earlier run is never acted on.
        Path directory = checkDir(CMD_DIRECTORY);
        cleanDirectory();
        service = registerDir(directory);

        cmdListnerList = new Vector<CommandListener>();
        running = true;
        // The thread starts inside the constructor, before any listener can be added, so a command
        // file created in that gap is consumed with nobody notified.
        start();
    }

    /**
     * Deletes plain files in the folder and leaves subdirectories in place; failed deletes are
     * ignored.
     */
    private void cleanDirectory() {
        File cmdDir = new File(CMD_DIRECTORY);
        for (File file : cmdDir.listFiles()) {
            if (file.isDirectory()) {
                continue;
            }
            file.delete();
        }
    }

    /**
     * Double-checked lazy creation: once the instance exists, the fast path skips locking. An
     * IOException from preparing the folder or the watch propagates and leaves the slot null, so a
     * later call tries again.
     */
    public static CommandListenerService getInstance() throws IOException {
        if (cmdListnerService == null) {
            createCommandListener();
        }
        return cmdListnerService;
    }

    private static synchronized void createCommandListener() throws IOException {
        if (cmdListnerService == null) {
            cmdListnerService = new CommandListenerService();
        }
    }

    public void addCommandListener(CommandListener sdl) {
        cmdListnerList.add(sdl);
    }

    public void removeCommandListener(CommandListener sdl) {
        cmdListnerList.remove(sdl);
    }

    public void removeAllCommandListener() {
        cmdListnerList.removeAllElements();
    }

    private Path checkDir(String path) throws IOException {
        Path dir = Paths.get(path);
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }
        // Checked without following links, so a symbolic link that points at a directory is
        // rejected as not a folder.
        Boolean isFolder = (Boolean) Files.getAttribute(dir, "basic:isDirectory", LinkOption.NOFOLLOW_LINKS);
        if (!isFolder) {
            throw new IllegalArgumentException("Path: " + path + " is not a folder");
        }
        logger.trace("Listening for commands on : " + path);
        return dir;
    }

    private WatchService registerDir(Path path) throws IOException {
        FileSystem fs = path.getFileSystem();
        WatchService service = fs.newWatchService();
        // Only creations are watched; modifying or deleting a file raises no event.
        path.register(service, StandardWatchEventKinds.ENTRY_CREATE);
        return service;
    }

    @Override
    public void run() {
        while (running) {
            WatchKey key;
            try {
                // Blocks until a key is signalled. Closing the service in stopService makes this
                // throw ClosedWatchServiceException, which ends the thread. An interrupt just goes
                // back to the running check.
                key = service.take();
            } catch (ClosedWatchServiceException e) {
                logger.trace("Wather has been closed", e);
                return;
            } catch (InterruptedException x) {
                logger.trace("Wather has been closed", x);
                continue;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // OVERFLOW means events were lost and carries no file name, so it is skipped.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }

                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                Path filename = ev.context();
                System.out.format("File created %s%n",
                        filename);

                // Path.endsWith compares whole name elements, so only a file named exactly
                // cmd.stop matches, not one named xcmd.stop.
                if (filename.endsWith(STOP_FILE_NAME)) {
                    logger.info("Going To stop At:" + new Date());
                    // The service is shut down before listeners are told, so no further key is
                    // taken after Stop runs; the remaining events of this key are still processed.
                    stopService();
                    for (CommandListener cdl : cmdListnerList.toArray(new CommandListener[0])) {
                        cdl.Stop();
                    }
                }

                if (filename.endsWith(RELOAD_FILE_NAME)) {
                    logger.debug("Going To Reload At:" + new Date());
                    for (CommandListener cdl : cmdListnerList.toArray(new CommandListener[0])) {
                        cdl.Reload();
                    }
                }

                if (filename.endsWith(STATUS_FILE_NAME)) {
                    for (CommandListener cdl : cmdListnerList.toArray(new CommandListener[0])) {
                        cdl.Status();
                    }
                }
                // the event context is relative to the watched directory
                Path cmdFile = Paths.get(CMD_DIRECTORY).resolve(filename);
                // For the stop command cleanDirectory has usually deleted the file already, so
                // delete fails and deleteOnExit is registered instead.
                if (!cmdFile.toFile().delete()) {
                    cmdFile.toFile().deleteOnExit();
                }
            }

            // reset re-arms the key. It returns false once the service is closed or the folder is
            // gone, which ends the loop.
            boolean valid = key.reset();
            if (!valid) {
                break;
            }
        }
    }

    /**
     * Callable from any thread. It clears the folder, lowers the flag and closes the watcher so
     * that a blocked take in run wakes up; errors while closing are ignored.
     */
    public void stopService() {
        cleanDirectory();
        running = false;
        try {
            service.close();
        } catch (IOException e) {
        }
    }
}
