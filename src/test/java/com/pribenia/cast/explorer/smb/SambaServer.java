/*
 * Runs a real smbd for the tests. start() writes a read-only share holding one clip of CLIP bytes
 * and picks a free loopback port. It writes a standalone config that keeps every state, lock,
 * cache and password file inside one temp folder, registers USER through smbpasswd, and launches
 * smbd. It then polls the port until a connection succeeds. Each call owns its own process and
 * folder, and a JVM shutdown hook removes both.
 */
package com.pribenia.cast.explorer.smb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Debian's smbd on 127.0.0.1 at a free port with its own config in a temp folder: share "videos" (needs
 * USER / PASSWORD) holding Movies/clip.mp4; guests may list the shares.
 */
public final class SambaServer {
    /**
     * The name of the account running the JVM; both the config's valid users line and smbpasswd
     * use it.
     */
    public static final String USER = System.getProperty("user.name");
    public static final String PASSWORD = "s3cret";
    public static final byte[] CLIP = new byte[3000];

    static {
        // Each byte is the index times 7, wrapped to a byte, so the file is not uniform. For
        // example, CLIP[40] = (byte) 280 = 24.
        for (int i = 0; i < CLIP.length; i++) CLIP[i] = (byte) (i * 7);
    }

    /** Starts a server and gives its host:port; it stops, and its folder goes, when the JVM exits. */
    public static String start() throws Exception {
        File dir = Files.createTempDirectory("samba").toFile();
        File movies = new File(dir, "videos/Movies");
        movies.mkdirs();
        Files.write(new File(movies, "clip.mp4").toPath(), CLIP);
        int port;
        // Port 0 makes the OS choose a free port. The probe socket closes at once so smbd can bind
        // the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String d = dir.getAbsolutePath();
        File conf = new File(dir, "smb.conf");
        // Every path smbd writes to points into the temp folder, so no system directory is needed.
        // With map to guest = bad user, an unknown name is let in as a guest, which lets shares be
        // listed without a password while [videos] admits only USER.
        Files.write(conf.toPath(), ("[global]\nserver role = standalone server\nserver min protocol = NT1\n"
                + "smb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                + "disable netbios = yes\nload printers = no\nprintcap name = /dev/null\nmap to guest = bad user\n"
                + "private dir = " + d + "\nlock directory = " + d + "\nstate directory = " + d + "\n"
                + "cache directory = " + d + "\npid directory = " + d + "\nncalrpc dir = " + d + "/rpc\n"
                + "passdb backend = tdbsam:" + d + "/passdb.tdb\nlog file = " + d + "/log\n"
                + "[videos]\npath = " + d + "/videos\nvalid users = " + USER + "\nread only = yes\n")
                .getBytes(StandardCharsets.UTF_8));
        // With -a -s, smbpasswd reads the new password twice from stdin. Its output goes to a file
        // in the folder that the failure message names.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", USER)
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.out")).start();
        // Closing stdin after the two lines ends the input, so smbpasswd does not wait for more.
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (passwd.waitFor() != 0) throw new IOException("smbpasswd failed, see " + dir);
        // With --foreground smbd stays this child process, so destroy() and isAlive() act on the
        // server itself.
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // The hook stops smbd and waits up to 5 s for it to exit. It then deletes the tree in
        // reverse path order, so children go before their parent and each directory is empty when
        // deleted. Errors are ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            smbd.destroy();
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                smbd.waitFor(5, TimeUnit.SECONDS);
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (Exception ignored) {
            }
        }));
        // Retries every 100 ms. It fails as soon as smbd has exited, or on the 101st refused
        // attempt (i == 100), which is about 10 s.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (!smbd.isAlive() || i == 100) throw new IOException("smbd did not start, see " + dir, e);
                TimeUnit.MILLISECONDS.sleep(100);
            }
        }
        return "127.0.0.1:" + port;
    }
}
