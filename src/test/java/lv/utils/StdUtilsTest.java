package lv.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StdUtilsTest {

    @Test
    void filteredDirectoryListsOnlyExactSuffixesInOrder(@TempDir Path dir) throws Exception {
        // SchemaOps reads *.schema and then *.schemax; ConnectUtils reads *.profile
        for (String name : new String[] { "b.schema", "a.schema", "c.schemax", "d.schema.bak", "schema", "e.profile" })
            Files.createFile(dir.resolve(name));
        assertArrayEquals(new String[] { "a.schema", "b.schema" }, StdUtils.readFilteredDirectory(dir.toString(), "schema"));
        assertArrayEquals(new String[] { "c.schemax" }, StdUtils.readFilteredDirectory(dir.toString(), "schemax"));
        assertNull(StdUtils.readFilteredDirectory(dir.resolve("missing").toString(), "profile"));
    }

    @Test
    void quotedSplitKeepsQuotedDelimitersAndJoinsBack() {
        // ReplEditor shows one part per line and saves the lines joined with commas
        String syncrepl = "{0}rid=001 provider=ldap://127.0.0.1:10389 binddn=\"cn=admin,dc=example,dc=com\" searchbase=\"dc=example,dc=com\"";
        assertArrayEquals(new String[] { syncrepl }, StdUtils.splitQuotedStrings(syncrepl, ","));
        String stored = "a,\"b,c\",,d";
        String[] parts = StdUtils.splitQuotedStrings(stored, ",");
        assertArrayEquals(new String[] { "a", "\"b,c\"", "", "d" }, parts);
        assertEquals(stored, String.join(",", parts));
    }
}
