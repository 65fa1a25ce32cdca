package com.pribenia.cast.explorer.smb;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbFile;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Lists SMB servers, shares and folders with jcifs. The servers are those named by the setting
 * "smb.servers" (Java system property: host or host:port, comma-separated), by default this
 * machine; nothing else on the network is probed.
 */
public class SmbClient {
    public static final String TAG = "SmbClient";
    private static SmbClient instance;

    /** Credentials by server (host:port). */
    private final Map<String, SmbCredentials> credentials = new HashMap<>();

    public static synchronized SmbClient getInstance() {
        if (instance == null) {
            instance = new SmbClient();
        }
        return instance;
    }

    public Observable<SmbNode> discoverServers() {
        return Observable.from(System.getProperty("smb.servers", "127.0.0.1").split(","))
                .map(host -> {
                    try {
                        return new SmbNode(new SmbFile("smb://" + host.trim() + "/"));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /** Emits the entries of a server, share or folder once; an SmbAuthException asks for credentials. */
    public Observable<List<SmbNode>> listFiles(final SmbFile file) {
        return Observable.fromCallable(() -> {
            List<SmbNode> nodes = new ArrayList<>();
            for (SmbFile child : withCredentials(file).listFiles()) {
                nodes.add(new SmbNode(child));
            }
            return nodes;
        }).subscribeOn(Schedulers.io());
    }

    public synchronized void setCredentials(SmbFile file, SmbCredentials smbCredentials) {
        credentials.put(server(file), smbCredentials);
    }

    /**
     * The credentials go into the URL (smb://login:pass@host/...), so every file listed from it,
     * and every path given on (e.g. to SmbVideoServer), carries them.
     */
    private synchronized SmbFile withCredentials(SmbFile file) throws Exception {
        SmbCredentials c = credentials.get(server(file));
        if (c == null) {
            return file;
        }
        String rest = file.getPath().substring(("smb://" + file.getURL().getAuthority()).length());
        return new SmbFile("smb://" + escape(c.login) + ":" + escape(c.pass) + "@" + server(file) + rest);
    }

    private static String escape(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String server(SmbFile file) {
        int port = file.getURL().getPort();
        return file.getServer() + (port == -1 ? "" : ":" + port);
    }
}
