/*
 * Reads physical ids from CSV chunk files in a "chunks" subfolder and logs each one as a custom
 * business-object event on the "AdvancedSearch" event monitor through MQL. main parses the
 * command-line options and builds an instance holding the folder, timing and batch settings. It
 * then takes a single-instance lock through CommandUtils, starts a watchdog thread that ends the
 * process after the timeout, opens a matrix Context and walks the chunk files. Ids go out in
 * batches of phyids_per_batch, optionally waiting before each batch until the queue is at or below
 * a threshold, and sleeping after each full batch. A chunk file is deleted once all its ids were
 * sent without error.
 */
package com.lanvebex.commandOctrees;

import com.matrixone.search.log.Log;

import java.net.MalformedURLException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandSubmitJobsOnPremise {

	/**
	 * Each constant fixes a format code string, a SaveLocation and whether it has the WMS
	 * mechanism, all set once through the private constructor.
	 */
	public static enum ConvertActions {

		TWODTHB("6", SaveLocation.FCS, true),
		NAVREP("4", SaveLocation.FCS, true),
		OCTREE("5", SaveLocation.CONSOBOX, true),
		DOCPDF("7", SaveLocation.CONSOBOX, false),
		XCAD("9", SaveLocation.CONSOBOX, false);

		public enum SaveLocation {
			FCS, CONSOBOX, BOTH
		};

		public final String format;
		public final SaveLocation loc;
		public final boolean hasWMSMechanism;
	
		private ConvertActions(String format, SaveLocation loc, boolean hasWMS) {
			this.format = format;
			this.loc = loc;
			this.hasWMSMechanism = hasWMS;
		}

	};

	/**
	 * -h and -help take no argument and are registered only on Windows, where they print the usage
	 * text.
	 */
	private static final Option WIN_OPT_HELP = Option.builder("h").required(false).hasArg(false).build();
	private static final Option WIN_OPT_HELP1 = Option.builder("help").required(false).hasArg(false).build();

	private static final Option OPT_SLEEP_S = Option.builder("sleepBetweenBatchs").hasArg().build();
	private static final Option OPT_SUIC_M = Option.builder("suicideM").hasArg().build();
	private static final Option OPT_FOLDER = Option.builder("crawlfolder").hasArg().build();
	private static final Option OPT_BLOCK_WHEN_GREATER = Option.builder("maxEventMonitorSize").hasArg().build();
	private static final Option OPT_BATCH_SIZE = Option.builder("batchSize").hasArg().build();
	private static final Option PASSWORD = Option.builder("password").hasArg().build();
	private static final Option FILENAME = Option.builder("filename").hasArg().build();
	private static final Option ROLE = Option.builder("role").hasArg().build();
	private static final Option USER = Option.builder("user").hasArg().build();
	private static final Option MATRIX_URL = Option.builder("matrixurl").hasArg().build();

	public static Options options;

	/**
	 * Computed at class load before the static block, because static initializers run in textual
	 * order and the block reads this flag.
	 */
	private static final boolean isWINOs = CommandUtils.isOSWin();

	static {
		// Both branches register the same ten valued options; only Windows adds the two help
		// flags, so elsewhere -h fails to parse.
		if (isWINOs) {
			options = new Options()
					.addOption(OPT_SLEEP_S)
					.addOption(OPT_SUIC_M)
					.addOption(OPT_FOLDER)
					.addOption(MATRIX_URL)
					.addOption(USER)
					.addOption(PASSWORD)
					.addOption(FILENAME)
					.addOption(ROLE)
					.addOption(OPT_BLOCK_WHEN_GREATER)
					.addOption(OPT_BATCH_SIZE)
					.addOption(WIN_OPT_HELP)
					.addOption(WIN_OPT_HELP1);
		} else {
			options = new Options()
					.addOption(OPT_SLEEP_S)
					.addOption(OPT_SUIC_M)
					.addOption(OPT_FOLDER)
					.addOption(MATRIX_URL)
					.addOption(USER)
					.addOption(PASSWORD)
					.addOption(FILENAME)
					.addOption(ROLE)
					.addOption(OPT_BLOCK_WHEN_GREATER)
					.addOption(OPT_BATCH_SIZE);
		}
	}

	public final long ts = System.currentTimeMillis();

	private final int sleepBetweenSendsInS;

	public final int suicideTimerInMn;

	public final Path folder;
	public final Path chunksFolder;
	public final Log log;

	public final int pid;

	public boolean isBlocking = false;
	/**
	 * Negative means no blocking; the private setter keeps it in step with isBlocking.
	 */
	public int blockWhenEventSizeGreaterThan = -1;

	/**
	 * Default batch size, replaced only by a positive -batchSize value.
	 */
	public int phyids_per_batch = 1_000;

	int totalEventSent = 0;
	int currentChunkIncrement = 0;
	private static void checkArgIsSetAndExitHelpIfNot(Option option, CommandLine line) {
		// The "" default turns an absent option into an empty string, so an absent option and an
		// empty value both count as missing.
		String property = line.getOptionValue(option.getOpt(), "");

		if (property == null || property.isEmpty()) {
			System.out.println("Missing mandatory option : " + option.getOpt());
			System.out.println("-h or -help for help");
			// CommandUtils.exit ends the JVM with status 0, so a missing option ends the run with
			// a normal exit status.
			CommandUtils.exit(null);
		}
	}

	/**
	 * Only user and crawl folder are checked, and main calls this only on Windows.
	 */
	private static void checkMandatoryWinArgsAndExitHelpIfNot(CommandLine csLine) {

		checkArgIsSetAndExitHelpIfNot(USER, csLine);
		checkArgIsSetAndExitHelpIfNot(OPT_FOLDER, csLine);
	}

	private static void printWinScriptHelpResendToEventMonitor() {

		StringBuilder stb = new StringBuilder();
		stb.append("SCRIPT **ON-PREMISE ONLY**")
				.append("== OPTIONS (MANDATORY) : \n")
				.append("\t-user : The matrix user specified\n")
				.append("\t-crawlfolder : The folder CONTAINING (!) the chunks directory outputed by identifyRepWithMissingOctrees.sh\n\n")
				.append("== NON-MANDATORY OPTIONS : \n")
				.append("\t-role : the role of the matrix user\n")
				.append("\t-password : the password of the matrix user specified, default is empty\n")
				.append("\t-filename : the filepath of the file storing the matrix password, default is no file\n")
				.append("\t-maxEventMonitorSize : BLOCKS the script when event-monitor greater than xxx size,\n")
				.append("\t\twait until its below the threshold to submit next *BATCH*, **DEFAULT : NOT BLOCKING**\n")
				.append("\t-batchSize : number of objects send to the event-monitor in a single BATCH. DEFAULT : 1000\n")
				.append("\t-sleepBetweenBatchs : number of seconds to sleep between each Batchs, DEFAULT : 5 seconds\n\n")
				.append("== EXAMPLE USAGE : \n")
				.append("resendToEventMonitor.sh -user creator -crawlfolder C:\\tmp\\crawldir\n\n")
				.append("== NOTES : ")
				.append("This scripts launches a JAR, for that it uses mxmrun.exe found at relative path of installation of this file : \n")
				.append("\tpath is looked for at PATH_OF_SCRIPT..\\bin\\mxmrun.exe\n");

		System.out.println(stb.toString());
	}

	private void setBlockWhenEventSizeGreaterThan(int size) {
		// Any negative size turns blocking off; zero or more turns it on, e.g. 0 waits until the
		// queue is empty.
		if (size < 0) {
			isBlocking = false;
			blockWhenEventSizeGreaterThan = -1;
		} else {
			isBlocking = true;
			blockWhenEventSizeGreaterThan = size;
		}
	}

	public void setBlockWhenEventSizeGreaterThan(String size) {

		// Null or non-numeric input leaves -1, which disables blocking; e.g. "abc" gives -1 and
		// isBlocking false.
		int intsize = -1;
		if (size != null) {
			try {
				intsize = Integer.parseInt(size);
			} catch (NumberFormatException ex) {
				intsize = -1;
			}
		}
		setBlockWhenEventSizeGreaterThan(intsize);
	}

	public void setBatchSize(String batchs) {
		if (batchs == null) {
			return;
		}
		try {
			int numb = Integer.parseInt(batchs);
			// Zero, negative and non-numeric values leave the current batch size (1000 by default)
			// in place.
			if (numb > 0) {
				this.phyids_per_batch = numb;
			}
		} catch (Exception ex) {
			return;
		}
	}

	public int getSleepBetweenSendsInS() {
		return sleepBetweenSendsInS;
	}

	public CommandSubmitJobsOnPremise(String sleepS, String suicideM, String folder)
			throws MalformedURLException {

		// Both values are parsed without a fallback, so a non-numeric -sleepBetweenBatchs or
		// -suicideM throws NumberFormatException here; main passes "5" and 1380 when the options
		// are absent.
		this.sleepBetweenSendsInS = Integer.parseInt(sleepS);

		this.suicideTimerInMn = Integer.parseInt(suicideM);

		this.folder = Paths.get(folder);
		// mkdir creates only the last level, so chunks is made only if the crawl folder already
		// exists; main later lists it with a directory stream.
		this.chunksFolder = this.folder.resolve("chunks");
		if (!chunksFolder.toFile().exists()) {
			this.chunksFolder.toFile().mkdir();
		}

		// submit.log is written into the crawl folder itself, not into chunks.
		this.log = new Log("submit.log", folder, CommandSubmitJobsOnPremise.class, true, true);

		this.pid = CommandUtils.getPid();
	}

	public static String runCommand(Context ctx, String mql, String... params) throws MatrixException {

		MQLCommand cmd = new MQLCommand();

		// A failed call throws only when it also reports error text; a failure with empty error
		// falls through and returns the trimmed result.
		if (!cmd.executeCommand(ctx, mql, params) && cmd.getError().length() > 0) {
			throw new MatrixException(cmd.getError());
		}

		return cmd.getResult().trim();
	}

	int getEventMonitorQueueSize(Context context) {

		// -1 stands for an unknown size; the wait loop ends on it and main skips logging it.
		int headCountToReturn = -1;
		try {

			String monitorQueueCountResponse = runCommand(context,
					"print eventmonitor $1 select $2", "AdvancedSearch",
					"count");
			if (monitorQueueCountResponse == null || monitorQueueCountResponse.isEmpty()) {
				return -1;
			}

			monitorQueueCountResponse = monitorQueueCountResponse.replace(" ", "");
			String countString = null;

			// Spaces are stripped first and the count is the text after the last '=', e.g. "count
			// = 42" becomes "count=42" and yields 42; a missing or trailing '=' or non-numeric
			// text returns -1.
			int lastIndexOfEquals = monitorQueueCountResponse.lastIndexOf('=');
			if (lastIndexOfEquals != -1 && lastIndexOfEquals < monitorQueueCountResponse.length() - 1) {
				countString = monitorQueueCountResponse.substring(lastIndexOfEquals + 1);
			}

			if (countString != null) {
				try {
					headCountToReturn = Integer.parseInt(countString);
				} catch (NumberFormatException e) {
					headCountToReturn = -1;
				}
			}

		} catch (MatrixException e) {
			// MQL errors are logged and swallowed, leaving -1.
			log.logger.error("Error while retrieving the size of the eventmonitor : ", e);
			e.printStackTrace();
		}
		return headCountToReturn;
	}

	public void waitUntilEventMonitorIsBelowMaxSize(Context context) throws InterruptedException {

		// A negative threshold means blocking is off, so there is nothing to wait for.
		if (blockWhenEventSizeGreaterThan < 0) {
			return;
		} else {
			System.out.println("Waiting until event-monitor size is below " + blockWhenEventSizeGreaterThan);
			log.logger.info("Waiting until event-monitor size is below {}", blockWhenEventSizeGreaterThan);
		}

		int eventmonitorSize = -1;

		// Polls every 20 seconds while the size exceeds the threshold; with threshold 500, size
		// 800 sleeps and polls again, while 500 or 300 resumes. An unreadable size (-1) also ends
		// the loop, so a failing size query never blocks.
		do {
			eventmonitorSize = getEventMonitorQueueSize(context);

			try {
				if (eventmonitorSize > blockWhenEventSizeGreaterThan && eventmonitorSize >= 0) {
					log.logger.info("waiting (every 20 seconds) until event-monitor size is below {} (current size : {})...", blockWhenEventSizeGreaterThan, eventmonitorSize);
					Thread.sleep(20000);
				} else {
					log.logger.info("event monitor currently is of size : {}, resuming ..", eventmonitorSize);
				}
			} catch (InterruptedException ex) {
				System.out.println("Interrupted while waiting for event monitor size ! stopping the waiting.");
				log.logger.info("Interrupted while waiting for event monitor size ! {}", ex);
				// Rethrown so main's per-chunk catch logs it and moves on to the next chunk.
				throw ex;
			}

		} while (eventmonitorSize >= 0 && eventmonitorSize > blockWhenEventSizeGreaterThan);
	}

	private void sendPhyIDToEventMonitor(String physid, Context context) throws MatrixException {

		// Null or empty ids, such as an empty second column, are skipped without a call.
		if (physid != null && !physid.isEmpty()) {

            try {
                runCommand(context, "log eventmonitor $1 physicalid $2 event businessobject custom", "AdvancedSearch", physid);
            } catch (MatrixException ex) {
                ex.printStackTrace();
                log.logger.error("Error while sending phyID {} to eventmonitor : ", physid, ex);
                // Rethrown after logging, so the first failing id aborts the rest of its batch and
                // of its chunk.
                throw ex;
            }
        }
    }

	/**
	 * Sends ids one MQL call at a time in list order.
	 */
	private void sendToEventMonitor(List<String> phyids, Context context) throws MatrixException {

		for(String phyid : phyids) {
			sendPhyIDToEventMonitor(phyid, context);
		}
	}

	/**
	 *  null url = use the one set by default by mxmrun
	 */
	public static Context createCtx(String url, String username, String password, String role, String filename) throws MatrixException {

		Context ctx = null;
		try
		{
			if (url != null) {
				ctx = new Context(url);
			} else {
				ctx = new Context("");
			}
			ctx.setUser(username);

			if (password != null && !password.isEmpty()) {
				ctx.setPassword(password);
			}
			if (role != null && !role.isEmpty()) {
				ctx.setRole(role);
			}

			// A non-empty password wins: the filename is passed to connect only when no password
			// was given.
			if (filename != null && !filename.isEmpty() && (password == null || password.isEmpty())) {
				ctx.connect(filename);
			} else {
				ctx.connect();
			}
		}
		catch(MatrixException e)
		{
			e.printStackTrace();
			throw(e);
		}
		return ctx;
	}

	public static void main(String[] args) throws ParseException, MalformedURLException, MatrixException {

		DefaultParser parser = new DefaultParser();

		// With stopAtNonOption false, an unknown option throws ParseException out of main.
		CommandLine csLine = parser.parse(options, args, false);


		// Help and mandatory checks run only on Windows; elsewhere a missing -crawlfolder reaches
		// the constructor as null.
		if (isWINOs) {
            if (csLine.hasOption(WIN_OPT_HELP.getOpt()) || csLine.hasOption(WIN_OPT_HELP1.getOpt())) {
                printWinScriptHelpResendToEventMonitor();
                CommandUtils.exit(null);
            }

            checkMandatoryWinArgsAndExitHelpIfNot(csLine);

            System.out.println("logs will be output to " + csLine.getOptionValue(OPT_FOLDER.getOpt()) + "\\submit.log");
        }

		// The default timeout is 24*60-60 = 1380 minutes, i.e. 23 hours.
		CommandSubmitJobsOnPremise conversion = new CommandSubmitJobsOnPremise(
				csLine.getOptionValue(OPT_SLEEP_S.getOpt(), "5"),
				csLine.getOptionValue(OPT_SUIC_M.getOpt(), Integer.toString(24 * 60 - 60)),
				csLine.getOptionValue(OPT_FOLDER.getOpt()));

		conversion.setBlockWhenEventSizeGreaterThan(csLine.getOptionValue(OPT_BLOCK_WHEN_GREATER.getOpt()));
		conversion.setBatchSize(csLine.getOptionValue(OPT_BATCH_SIZE.getOpt()));
		
		conversion.log.logger.info("\n====== CONFIGURATION =====");
		conversion.log.logger.info("* chunks folder set to {}", conversion.chunksFolder);
		conversion.log.logger.info("* suicideTimerInMn set to {} minutes : program will abort if not finished after {} minutes", conversion.suicideTimerInMn, conversion.suicideTimerInMn);
		conversion.log.logger.info("* sleepBetweenSendsInS is set to {} seconds.", conversion.sleepBetweenSendsInS);
		conversion.log.logger.info("* batchSize (number of phyid send per batch) is set to : {}", conversion.phyids_per_batch);
		if (conversion.isBlocking) {
			conversion.log.logger.info("* submitting the events will stop when event-monitor size is bigger than : {}", conversion.blockWhenEventSizeGreaterThan);
		} else {
			conversion.log.logger.info("* NO limit on event-monitor size was set, it will keep on adding to the event-monitor until all "
					+ "objects specified are added.");
		}

		conversion.log.logger.info("\nStarting submit batch with pid {}...\n######################################################################################\n", conversion.pid);

		try {

			// Exits the JVM if another instance holds the lock, before the watchdog or any context
			// is started.
			CommandUtils.checkAlreadyRunning("submit", conversion.log.logger);

			// Watchdog: sleeps the timeout, e.g. 1380 × 60 × 1000 = 82,800,000 ms, and its finally
			// calls exit on both paths, so an interrupt also ends the process.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(conversion.suicideTimerInMn * 60 * 1_000);

						conversion.log.logger.warn("Timeout of {} mins reached, suiciding submit batch of pid {}.",
								conversion.suicideTimerInMn, conversion.pid);

					} catch (InterruptedException e) {
						// Exit
						return;
					} finally {
						CommandUtils.exit(null);
					}
				}
			}).start();

			if (csLine.getOptionValue(MATRIX_URL.getOpt()) == null || csLine.getOptionValue(MATRIX_URL.getOpt()).isEmpty()) {
				conversion.log.logger.info("No context URL, we are most likely run from mxmrun");
			} else {
				conversion.log.logger.info("Context URL that will be used : {}", csLine.getOptionValue(MATRIX_URL.getOpt()));
			}

			int eventMonitorsize = -1;
			// try-with-resources closes the Context after all chunks, before the outer finally
			// exits.
			try(Context ctx = createCtx(csLine.getOptionValue(MATRIX_URL.getOpt()),
					csLine.getOptionValue(USER.getOpt()),
					csLine.getOptionValue(PASSWORD.getOpt()),
					csLine.getOptionValue(ROLE.getOpt()),
					csLine.getOptionValue(FILENAME.getOpt()))) {

				conversion.log.logger.info("Context created");

				int eventMonitorQueueSize = conversion.getEventMonitorQueueSize(ctx);
				conversion.log.logger.info("At start of program, event-monitor is of size : {}", eventMonitorQueueSize);

				conversion.log.logger.info("Chunks directory is {}", conversion.chunksFolder);
				// The directory stream is not sorted, so chunk files are processed in whatever
				// order the file system lists them.
				try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(conversion.chunksFolder)) {

					for (Path chunkfile : newDirectoryStream) {

						conversion.log.logger.info("Found chunk file {}", chunkfile);
						List<String> phyIdsToSend = new ArrayList<>();

						try {
							// The whole file is read and split on commas; column 1 holds the id,
							// so a line without a comma throws ArrayIndexOutOfBoundsException,
							// caught per chunk.
							Iterator<String[]> lines = Files.readAllLines(chunkfile).stream()
									.map(line -> line.split(","))
									.collect(Collectors.toList()).iterator();
							while (lines.hasNext()) {
								String[] objProps = lines.next();
								phyIdsToSend.add(objProps[1]); // 1 id column

								// Equality suffices because the list is cleared after each send;
								// e.g. 2,500 ids at batch size 1000 give two full batches here and
								// 500 in the remainder below.
								if (phyIdsToSend.size() == conversion.phyids_per_batch) {

									if (conversion.isBlocking) {
										conversion.waitUntilEventMonitorIsBelowMaxSize(ctx);
									}
									conversion.log.logger.info("main : Sending {} tasks to the event monitor", phyIdsToSend.size());
									conversion.sendToEventMonitor(phyIdsToSend, ctx);
									phyIdsToSend.clear();

									eventMonitorsize = conversion.getEventMonitorQueueSize(ctx);
									if (eventMonitorsize != -1) {
										conversion.log.logger.info("Event-monitor is currently of size : {}", eventMonitorsize);
										System.out.println("Event-monitor is currently of size : " + eventMonitorsize);
									}

									conversion.log.logger.info("Sleeping {} before next batch to send to the event-monitor ...", conversion.getSleepBetweenSendsInS());
									Thread.sleep(conversion.getSleepBetweenSendsInS() * 1_000);
								}
							}
							// The remainder is sent without the sleep that follows full batches.
							if (!phyIdsToSend.isEmpty()) {
								if (conversion.isBlocking) {
									conversion.waitUntilEventMonitorIsBelowMaxSize(ctx);
								}
								conversion.log.logger.info("main : Sending remaining {} tasks", phyIdsToSend.size());
								conversion.sendToEventMonitor(phyIdsToSend, ctx);
							}

							// Reached only when every batch went through, so a chunk that hit an
							// exception stays on disk and is read again by a later run, including
							// ids already sent from it.
							Files.deleteIfExists(chunkfile);
						} catch (Exception ex) {
							// One failing chunk is logged and the loop goes on to the next file.
							conversion.log.logger.error("Received exception while sending : ", ex);
						}
					}
				}
			}
		} catch (Exception ex) {
			conversion.log.logger.error("Received exception : ", ex);
		} finally {

			conversion.log.logger.info("Submit batch {} done.\n######################################################################################", conversion.pid);
			// Always exits here, which also ends the still-sleeping watchdog thread.
			CommandUtils.exit(conversion.log.logger);
		}
	}

}
