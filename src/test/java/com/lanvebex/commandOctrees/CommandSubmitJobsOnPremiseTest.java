/*
 * Tests the submit command on two chunk files holding four physical ids. It runs the command in a
 * child JVM, whose event monitor AdvancedSearch.eventmonitor is a text file in the temp folder
 * with one id a line. The tests check that every id reaches the monitor once and in chunk order,
 * and that chunks are deleted after success and kept after failure. They also check that the child
 * waits while the monitor is too full, and the Windows help and option checks.
 */
package com.lanvebex.commandOctrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandSubmitJobsOnPremiseTest {

	@TempDir
	Path dir;

	private Path eventMonitor;

	@BeforeEach
	void writeChunks() throws Exception {
		eventMonitor = dir.resolve("AdvancedSearch.eventmonitor");
		Files.createDirectories(dir.resolve("chunks"));
		// Lines read tenant,physicalid,5; file a holds P1 to P3 in the order that
		// assertSentInOrder expects.
		Files.write(dir.resolve("chunks").resolve("a.attempt0"), List.of("T1,P1,5", "T1,P2,5", "T1,P3,5"));
		Files.write(dir.resolve("chunks").resolve("b.attempt0"), List.of("T2,P4,5"));
	}

	private static void assertSentInOrder(List<String> sent) {
		// Comparing the sorted list checks that each id was sent exactly once, whatever order the
		// two chunks were sent in. The next line checks only that ids from one chunk keep their
		// file order.
		assertEquals(List.of("P1", "P2", "P3", "P4"), sent.stream().sorted().toList());
		assertTrue(sent.indexOf("P1") < sent.indexOf("P2") && sent.indexOf("P2") < sent.indexOf("P3"), sent.toString());
	}

	@Test
	void resendsEveryPhysicalIdAndDeletesTheChunks() throws Exception {
		ChildJvm.Result r = ChildJvm.run(dir, List.of(), CommandSubmitJobsOnPremise.class, "-crawlfolder", dir.toString(),
				"-user", "creator", "-batchSize", "2", "-sleepBetweenBatchs", "0");

		// With batchSize 2, the log must show a batch of 2 tasks, and a successful run leaves no
		// chunk file.
		assertEquals(0, r.exit());
		assertSentInOrder(Files.readAllLines(eventMonitor));
		assertEquals(0, dir.resolve("chunks").toFile().list().length);
		assertTrue(Files.readString(dir.resolve("submit.log")).contains("Sending 2 tasks to the event monitor"));
	}

	@Test
	void waitsWhileTheEventMonitorIsAboveMaxSize() throws Exception {
		// Three old ids exceed -maxEventMonitorSize 1, so the child must wait before it sends
		// anything.
		Files.write(eventMonitor, List.of("OLD1", "OLD2", "OLD3"));
		Process p = ChildJvm.start(dir, List.of(), CommandSubmitJobsOnPremise.class, "-crawlfolder", dir.toString(),
				"-user", "creator", "-sleepBetweenBatchs", "0", "-maxEventMonitorSize", "1", "-suicideM", "2");

		Path log = dir.resolve("submit.log");
		// Polls the log for up to 100 × 200 ms, about 20 seconds, for the waiting message. The
		// loop ends either way, and the next assertion shows that nothing was sent meanwhile.
		for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains("waiting (every 20 seconds)")); i++) {
			Thread.sleep(200);
		}
		assertEquals(List.of("OLD1", "OLD2", "OLD3"), Files.readAllLines(eventMonitor));
		// Emptying the monitor lets the child's next size check pass, after which finish waits
		// until it has sent all four ids.
		Files.write(eventMonitor, List.of());

		ChildJvm.finish(p);
		assertSentInOrder(Files.readAllLines(eventMonitor));
	}

	@Test
	void noUserLogsTheErrorAndKeepsTheChunks() throws Exception {
		// Without -user, the connection is refused with an exception, so nothing reaches the
		// monitor and both chunks stay.
		ChildJvm.Result r = ChildJvm.run(dir, List.of(), CommandSubmitJobsOnPremise.class, "-crawlfolder", dir.toString());

		assertTrue(r.output().contains("Received exception"), r.output());
		assertFalse(Files.exists(eventMonitor));
		assertEquals(2, dir.resolve("chunks").toFile().list().length);
	}

	@Test
	void windowsModePrintsHelpAndNamesMissingOption() throws Exception {
		List<String> windows = List.of("-Dos.name=Windows");

		assertTrue(ChildJvm.run(dir, windows, CommandSubmitJobsOnPremise.class, "-h").output()
				.contains("-user : The matrix user specified"));
		// A crawl folder given without -user must fail on the missing user option.
		assertTrue(ChildJvm.run(dir, windows, CommandSubmitJobsOnPremise.class, "-crawlfolder", dir.toString()).output()
				.contains("Missing mandatory option : user"));
	}
}
