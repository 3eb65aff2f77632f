/*
 * Launches a main class in a separate JVM that uses this JVM's java executable and class path,
 * then collects its exit code and its stdout and stderr merged into one text. start and finish are
 * split so that a test can act while the child runs; run does both at once.
 */
package com.lanvebex.commandOctrees;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

// Both programs end in System.exit: their tests run main in a child JVM with this JVM's class path.
final class ChildJvm {

	record Result(int exit, String output) {
	}

	static Process start(Path workDir, List<String> jvmOptions, Class<?> main, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		// Options placed before the class name are read by the JVM, not by main, so
		// -Dos.name=Windows sets a system property of the child.
		command.addAll(jvmOptions);
		command.add(main.getName());
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
	}

	static Result finish(Process process) throws IOException, InterruptedException {
		// The output is read to its end before waitFor, so a child that writes a lot cannot block
		// on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(process.waitFor(), output);
	}

	static Result run(Path workDir, List<String> jvmOptions, Class<?> main, String... args)
			throws IOException, InterruptedException {
		return finish(start(workDir, jvmOptions, main, args));
	}
}
