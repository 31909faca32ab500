package com.wellania.htccprm;

import android.os.FileObserver;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

/**
 * FileObserver on one watch service for the whole test run, as Android shares one inotify instance
 * per process: Robolectric's own opens one per observer and never closes it, and a user may have
 * only 128. It watches folders, as the app's observers do.
 */
@Implements(FileObserver.class)
public class SharedFileObserver {
    private static WatchService sService;
    private static final Map<WatchKey, Set<SharedFileObserver>> sObservers = new ConcurrentHashMap<>();

    @RealObject
    private FileObserver mReal;
    private Path mPath;
    private int mMask;
    private WatchKey mKey;

    @Implementation
    protected void __constructor__(String path, int mask) {
        mPath = Paths.get(path);
        mMask = mask;
    }

    @Implementation
    protected void startWatching() throws IOException {
        synchronized (SharedFileObserver.class) {
            if (sService == null) {
                sService = FileSystems.getDefault().newWatchService();
                Thread thread = new Thread(SharedFileObserver::dispatch, "SharedFileObserver");
                thread.setDaemon(true);
                thread.start();
            }
        }
        mKey = mPath.register(sService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
        sObservers.computeIfAbsent(mKey, key -> ConcurrentHashMap.newKeySet()).add(this);
    }

    @Implementation
    protected void stopWatching() {
        if (mKey != null) {
            sObservers.get(mKey).remove(this);
        }
    }

    private static void dispatch() {
        try {
            while (true) {
                WatchKey key = sService.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    int type = event.kind() == ENTRY_CREATE ? FileObserver.CREATE
                            : event.kind() == ENTRY_DELETE ? FileObserver.DELETE : event.kind() == ENTRY_MODIFY ? FileObserver.MODIFY : 0;
                    for (SharedFileObserver observer : sObservers.getOrDefault(key, Set.of())) {
                        if ((observer.mMask & type) != 0) {
                            observer.mReal.onEvent(type, String.valueOf(event.context()));
                        }
                    }
                }
                key.reset();
            }
        } catch (InterruptedException e) {
            // the run is over
        }
    }
}
