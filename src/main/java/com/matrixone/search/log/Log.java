/*
 * Builds an SLF4J logger for a class and, in the five-argument form, also writes that class's log
 * lines to a file in the given folder, either alone or alongside the console.
 */
package com.matrixone.search.log;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

	public final Logger logger;

	public Log(Class<?> clazz) {
		this.logger = LoggerFactory.getLogger(clazz);
	}

	public Log(String fileName, String folder, Class<?> clazz, boolean append, boolean console) {
		this(clazz);
		// slf4j-jdk14 hands every line to the JUL logger of the same name
		java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(clazz.getName());
		try {
			FileHandler fileHandler = new FileHandler(Paths.get(folder, fileName).toString(), append);
			fileHandler.setFormatter(new SimpleFormatter());
			julLogger.addHandler(fileHandler);
			// With console false, records stop reaching the parent JUL handlers, so lines go only
			// to the file.
			julLogger.setUseParentHandlers(console);
		} catch (IOException ex) {
			// Neither the handler nor the parent setting is applied here, so logging stays on the
			// default handlers.
			logger.error("Cannot open log file {} in {}, logging to the console only", fileName, folder, ex);
		}
	}
}
