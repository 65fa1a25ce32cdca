package com.pribenia.cast.explorer.smb;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/** One entry of an SMB listing: a server, share, folder or file. */
public class SmbNode {
    private final SmbFile file;

    public SmbNode(SmbFile file) {
        this.file = file;
    }

    /** Asks the server, so it must not run on the main thread. */
    public boolean isFile() throws SmbException {
        return file.isFile();
    }

    public SmbFile getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }
}
