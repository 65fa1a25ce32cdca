package com.pribenia.cast.explorer.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmbClientTest {
    private static String address;

    @BeforeClass
    public static void startSamba() throws Exception {
        address = SambaServer.start();
    }

    private static List<SmbNode> list(SmbFile file) {
        return SmbClient.getInstance().listFiles(file).toBlocking().single();
    }

    private static SmbNode find(List<SmbNode> nodes, String name) {
        List<String> names = new ArrayList<>();
        for (SmbNode n : nodes) {
            if (n.getName().equals(name)) return n;
            names.add(n.getName());
        }
        throw new AssertionError(name + " not in " + names);
    }

    @Test
    public void listsTheServersSharesAndWalksIntoFolders() throws Exception {
        System.setProperty("smb.servers", address);
        SmbNode server = SmbClient.getInstance().discoverServers().toBlocking().single();
        assertEquals("smb://" + address + "/", server.getPath());

        SmbNode share = find(list(server.getFile()), "public/");
        SmbNode movies = find(list(share.getFile()), "Movies/");
        assertFalse(movies.isFile());
        SmbNode clip = find(list(movies.getFile()), "clip.mp4");
        assertTrue(clip.isFile());
        assertEquals(SambaServer.CLIP.length, clip.getFile().length());
    }

    @Test
    public void aPasswordShareAsksUntilTheRightCredentialsAreGiven() throws Exception {
        // As SmbListFragment does: a new SmbFile from the path, its login dialog sets credentials.
        SmbFile share = new SmbFile("smb://" + address + "/videos/");
        assertAuthFails(share);
        SmbClient.getInstance().setCredentials(share, new SmbCredentials(SambaServer.USER, "wrong"));
        assertAuthFails(share);
        SmbClient.getInstance().setCredentials(share, new SmbCredentials(SambaServer.USER, SambaServer.PASSWORD));
        assertFalse(find(list(new SmbFile(share.getPath())), "Movies/").isFile());
    }

    private static void assertAuthFails(SmbFile share) {
        try {
            list(share);
            fail("listed without the right password");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SmbAuthException);
        }
    }
}
