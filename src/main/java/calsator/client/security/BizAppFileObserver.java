/*
 * Watches a directory tree and raises the security failure alert when a file anywhere in it is
 * modified, created or deleted. Because one FileObserver covers only one directory, startWatching
 * builds a SubFileObserver for the root and one for every nested directory that FileListing finds,
 * and each sub-observer forwards its events to the outer onEvent with a full path. stopWatching
 * stops and discards those sub-observers. The outer observer never calls super.startWatching
 * itself.
 */
package calsator.client.security;

import android.os.FileObserver;

import calsator.client.core.CalsaTor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizAppFileObserver extends FileObserver {
    private static final Logger mLog = LoggerFactory.getLogger(BizAppFileObserver.class);

    private String mPath;
    private int mMask;
    private List<SubFileObserver> mFileObservers;

    public BizAppFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public void startWatching() {
        // Rebuilt on every start, so directories created since the previous start are included.
        mFileObservers = new ArrayList<>();
        try {
            // The root gets its own sub-observer. If the root does not exist, the listing throws,
            // the list keeps only this root entry and the error is printed.
            mFileObservers.add(new SubFileObserver(new File(mPath).getAbsolutePath(), mMask));

            FileListing fileListing = new FileListing();
            for (File file : fileListing.getFileListing(new File(mPath))) {
                mFileObservers.add(new SubFileObserver(file.getAbsolutePath(), mMask));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        for (SubFileObserver sfo : mFileObservers) {
            sfo.startWatching();
        }

        if (mLog.isDebugEnabled())
            mLog.debug("Watching mPath count : " + mFileObservers.size());
    }

    @Override
    public void stopWatching() {

        // Nothing to do if watching was never started or has already stopped.
        if (mFileObservers == null)
            return;

        for (SubFileObserver sfo : mFileObservers) {
            sfo.stopWatching();
        }
        mFileObservers.clear();
        mFileObservers = null;
        if (mLog.isDebugEnabled())
            mLog.debug("File watching stopped.");
    }

    @Override
    public void onEvent(int event, String path) {
        // Masking drops flag bits such as the directory marker, so creating a directory still
        // matches CREATE; other kinds, such as opens and moves, are ignored.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.MODIFY:
                mLog.error("ERROR: DETECT PATH (MODIFY) : " + path);
                CalsaTor.get().window().showSecurityFailAlert();
                break;
            case FileObserver.CREATE:
                mLog.error("ERROR: DETECT PATH (CREATE) : " + path);
                CalsaTor.get().window().showSecurityFailAlert();
                break;
            case FileObserver.DELETE:
                mLog.error("ERROR: DETECT PATH (DELETE) : " + path);
                CalsaTor.get().window().showSecurityFailAlert();
                break;
        }
    }

    private class SubFileObserver extends FileObserver {
        private String mPath;

        public SubFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // A null path means the event concerns the watched directory itself; otherwise the
            // relative name is joined on, so "a.js" under "/root/www" becomes "/root/www/a.js".
            if (path == null) {
                path = mPath;
            } else {
                path = mPath + "/" + path;
            }
            BizAppFileObserver.this.onEvent(event, path);
        }
    }

    public final class FileListing {
        private final FileFilter mFileFilter;

        FileListing() {
            // Accepts only directories, so the listing holds folders and never plain files.
            mFileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };
        }

        public List<File> getFileListing(File aStartingDir) throws FileNotFoundException {
            validateDirectory(aStartingDir);
            return getFileListingNoSort(aStartingDir);
        }

        /**
         * Works depth-first, adding each directory before its own subdirectories; under this
         * filter the isFile test is never true, so every entry is descended into.
         */
        private List<File> getFileListingNoSort(File aStartingDir) {
            List<File> result = new ArrayList<File>();
            File[] filesAndDirs = aStartingDir.listFiles(mFileFilter);
            for (File file : filesAndDirs) {
                result.add(file);
                if (!file.isFile()) {
                    List<File> deeperList = getFileListingNoSort(file);
                    result.addAll(deeperList);
                }
            }
            return result;
        }

        /**
         * A null, non-directory or unreadable argument raises IllegalArgumentException, which
         * startWatching does not catch; only a missing directory raises the caught
         * FileNotFoundException.
         */
        private void validateDirectory(File aDirectory) throws FileNotFoundException {
            if (aDirectory == null) {
                throw new IllegalArgumentException("Directory should not be null.");
            }
            if (!aDirectory.exists()) {
                throw new FileNotFoundException("Directory does not exist: " + aDirectory);
            }
            if (!aDirectory.isDirectory()) {
                throw new IllegalArgumentException("Is not a directory: " + aDirectory);
            }
            if (!aDirectory.canRead()) {
                throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
            }
        }
    }
}
