package support;

import mail.Folder;

import java.io.IOException;

/** Reading a message body failed because its folder was closed; raised from InputStream.read. */
public class FetchException extends IOException {
    private final Folder folder;

    public FetchException(Folder folder, String message) {
        super(message);
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }
}
