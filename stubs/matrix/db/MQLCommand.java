// Stand-in for the ENOVIA/MatrixOne ADK, which no registry serves: the 3DSpace server is not rebuilt. Only the members that CommandSubmitJobsOnPremise calls.
// Runs the two commands that the program sends, on a text file an event monitor (NAME.eventmonitor, an id a line).
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQLCommand {

	private static final Pattern LOG = Pattern.compile("log eventmonitor (\\S+) physicalid (\\S+) event businessobject custom");
	private static final Pattern COUNT = Pattern.compile("print eventmonitor (\\S+) select count");

	private String result = "";
	private String error = "";

	public boolean executeCommand(Context context, String mql, String... args) {
		for (int i = args.length; i > 0; i--) {
			mql = mql.replace("$" + i, args[i - 1]);
		}
		result = "";
		error = "";
		try {
			Matcher m;
			if ((m = LOG.matcher(mql)).matches()) {
				Files.write(monitor(context, m.group(1)), (m.group(2) + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} else if ((m = COUNT.matcher(mql)).matches()) {
				Path file = monitor(context, m.group(1));
				long count = Files.exists(file) ? Files.readAllLines(file).stream().filter(l -> !l.isBlank()).count() : 0;
				result = "eventmonitor " + m.group(1) + "\n    count = " + count;
			} else {
				error = "Unknown command : " + mql;
			}
		} catch (IOException e) {
			error = "Error on event monitor : " + e;
		}
		return error.isEmpty();
	}

	private static Path monitor(Context context, String name) {
		return context.folder.resolve(name + ".eventmonitor");
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}
}
