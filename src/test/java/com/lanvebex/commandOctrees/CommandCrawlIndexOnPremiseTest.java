/*
 * Tests the crawl command end to end. A search-api server started once by SearchApiStandIn in this
 * JVM, on a free port, serves a sample index. Each test runs CommandCrawlIndexOnPremise in a child
 * JVM whose working and output folder is a fresh temp folder. The tests then read the chunk files
 * the child wrote under chunks, its crawl.log and its console output.
 */
package com.lanvebex.commandOctrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cloudview.SearchApiStandIn;

class CommandCrawlIndexOnPremiseTest {

    private static String crawlUrl;

    @TempDir
    Path dir;

    @BeforeAll
    static void startSearchApiStandIn() throws IOException {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed again so that the
        // server can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The index path is relative, so it resolves against the test JVM's working folder. The
        // server this starts is never stopped here and answers every test in the class.
        SearchApiStandIn.main(new String[] { Integer.toString(port), "stubs/sample-index.jsonl" });
        crawlUrl = "http://localhost:" + port;
    }

    private ChildJvm.Result crawl(String... options) throws Exception {
        // Every crawl reads 2 hits a request and does not sleep between batches; each test's extra
        // options are appended after these.
        List<String> args = new ArrayList<>(List.of("-crawlUrl", crawlUrl, "-outfolder", dir.toString(),
                "-crawlChunkSize", "2", "-sleepBetweenBatchs", "0"));
        args.addAll(List.of(options));
        // The child's working folder is dir, which is where the tests look for crawl.log.
        return ChildJvm.run(dir, List.of(), CommandCrawlIndexOnPremise.class, args.toArray(new String[0]));
    }

    // chunk files by "<tenant>_<index>", with their lines
    private Map<String, List<String>> chunks() throws IOException {
        Map<String, List<String>> chunks = new TreeMap<>();
        try (Stream<Path> files = Files.list(dir.resolve("chunks"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                // Splitting at most three times keeps the underscore inside tenant_index. For
                // example, a name such as a_b_T1_2.attempt0 gives a, b and T1_2.attempt0, hence
                // the key T1_2. A name with fewer than two underscores throws.
                chunks.put(name.split("_", 3)[2].replace(".attempt0", ""), Files.readAllLines(f));
            }
        }
        return chunks;
    }

    private void clearChunks() {
        // Only the files go; the folder stays. Chunks left from the previous run would stop the
        // next crawl early, as leftoverChunksStopTheCrawlBeforeAsking shows.
        for (File f : dir.resolve("chunks").toFile().listFiles()) {
            f.delete();
        }
    }

    @Test
    void identifyWritesEachTenantsRepsInChunks() throws Exception {
        assertEquals(0, crawl().exit());

        // With a chunk size of 2, T1's three reps land in T1_0 and T1_2, so each suffix is the
        // offset of the chunk's first hit. T2 has one rep.
        assertEquals(Map.of("T1_0", List.of("T1,REP-T1-1,5", "T1,REP-T1-2,5"),
                "T1_2", List.of("T1,REP-T1-3,5"),
                "T2_0", List.of("T2,REP-T2-1,5")), chunks());
        assertTrue(Files.readString(dir.resolve("crawl.log")).contains("Wrote 2 hits for tenant T1"));
    }

    @Test
    void ignoreOptionsLeaveOutEmptyCGRsAndNoTriangles() throws Exception {
        ChildJvm.Result both = crawl("-ignoreEmptyCGRsOrNoTriangles");

        // With both filters, two reps are left out: REP-T1-2 and REP-T1-3. T1_2 is still written,
        // but empty.
        assertTrue(both.output().contains("In total, 2 were filtered"), both.output());
        assertEquals(Map.of("T1_0", List.of("T1,REP-T1-1,5"), "T1_2", List.of(),
                "T2_0", List.of("T2,REP-T2-1,5", "T2,REP-T2-2,5")), chunks());

        clearChunks();
        // Each filter alone removes one rep: -ignoreEmptyCGRs drops REP-T1-2, and
        // -ignoreCGRsWithNoTriangles below drops REP-T1-3, emptying T1_2.
        crawl("-ignoreEmptyCGRs");
        assertEquals(List.of("T1,REP-T1-1,5"), chunks().get("T1_0"));
        assertEquals(List.of("T1,REP-T1-3,5"), chunks().get("T1_2"));

        clearChunks();
        crawl("-ignoreCGRsWithNoTriangles");
        assertEquals(List.of("T1,REP-T1-1,5", "T1,REP-T1-2,5"), chunks().get("T1_0"));
        assertEquals(List.of(), chunks().get("T1_2"));
    }

    @Test
    void onlyShowMissingCountsAndWritesNoChunk() throws Exception {
        // Run without the crawl helper, so no chunk size or sleep option is given. Counts are
        // printed per tenant and summed, 3 plus 1 giving 4, and no chunk folder is created.
        ChildJvm.Result r = ChildJvm.run(dir, List.of(), CommandCrawlIndexOnPremise.class, "-crawlUrl", crawlUrl,
                "-outfolder", dir.toString(), "-onlyShowMissing");

        assertTrue(r.output().contains("T1 : 3 items\nT2 : 1 items"), r.output());
        assertTrue(r.output().contains("==== RESULT: 4 Reps potentially have missing octrees."), r.output());
        assertFalse(Files.exists(dir.resolve("chunks")));
    }

    @Test
    void windowsModePrintsHelpAndNamesMissingOption() throws Exception {
        // Overriding os.name in the child makes the program use its Windows form, whose help names
        // -cloudviewPort and the .bat script.
        List<String> windows = List.of("-Dos.name=Windows");

        assertTrue(ChildJvm.run(dir, windows, CommandCrawlIndexOnPremise.class, "-h").output()
                .contains("-cloudviewPort : The port of the search-api of cloudview"));
        assertTrue(ChildJvm.run(dir, windows, CommandCrawlIndexOnPremise.class, "-onlyShowMissing", "-help").output()
                .contains("estimateNumberOfMissingOctrees.bat"));
        // A port given with no host must fail on the missing host option.
        assertTrue(ChildJvm.run(dir, windows, CommandCrawlIndexOnPremise.class, "-cloudviewPort", "19010",
                "-outfolder", dir.toString()).output().contains("Missing mandatory option : host"));
    }

    @Test
    void leftoverChunksStopTheCrawlBeforeAsking() throws Exception {
        // A file left from an earlier crawl must make the child stop before it asks for tenants,
        // and the file must stay untouched.
        Files.createDirectories(dir.resolve("chunks"));
        Files.write(dir.resolve("chunks").resolve("old.attempt0"), List.of("T1,OLD,5"));

        ChildJvm.Result r = crawl();

        assertTrue(r.output().contains("Leftover from previous crawl detected"), r.output());
        assertFalse(r.output().contains("Tenant retrieval start"), r.output());
        assertEquals(List.of("old.attempt0"), List.of(dir.resolve("chunks").toFile().list()));
    }
}
