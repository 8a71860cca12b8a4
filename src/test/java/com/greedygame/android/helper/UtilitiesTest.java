package com.greedygame.android.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 001's helper.Utilities: file checksum and theme folder clean-up. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checksumIsTheHexMd5OfTheFile() throws Exception {
        File f = tmp.newFile("a.txt");
        Files.write(f.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilities.getFileCheckSum(f.getPath()));
        assertNull(Utilities.getFileCheckSum(new File(tmp.getRoot(), "none").getPath()));
    }

    @Test
    public void deleteChildKeepsTheNamedChildAndDebug() throws Exception {
        File root = tmp.newFolder("themes");
        for (String name : new String[] {"old", "keep", "debug"}) {
            new File(root, name + "/sub").mkdirs();
            new File(root, name + "/sub/x.png").createNewFile();
        }
        Utilities.deleteChild(root.getPath(), "KEEP");
        String[] left = root.list();
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[] {"debug", "keep"}, left);
        Utilities.delete(root.getPath());
        assertFalse(root.exists());
        assertTrue(Utilities.isNotNullEmpty("x") && !Utilities.isNotNullEmpty("") && !Utilities.isNotNullEmpty(null));
    }
}
