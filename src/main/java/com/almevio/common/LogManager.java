/*
 * Wraps one java.util.logging Logger that writes timestamped messages to a file. init must run
 * first; until then addLog drops messages without error, and dispose closes the file handler so
 * later messages no longer reach that file.
 */
package com.almevio.common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogManager {
	static Logger logger = null;
	static FileHandler fileHandler = null;
	
	/*
	 * Initial
	 */
	public static void init(String app, String path) {
		// Logger.getLogger returns the same logger for the same name, so each call to init adds
		// another file handler to it and every message is then written through all of them.
		logger = Logger.getLogger(app);
		try {
			// If the file cannot be opened, the logger is still set but has no file handler, so
			// addLog calls succeed while nothing reaches the file.
			fileHandler = new FileHandler(path);
			fileHandler.setFormatter(new TableFormatter());
			logger.addHandler(fileHandler);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Tag the time of log
	 */
	public static class TableFormatter extends Formatter{
        @Override
        public String format(LogRecord rec) {
            // The timestamp is taken when the record is formatted, not from the record, and the
            // message is used as is, so the newline appended by addLog is what separates entries.
            SimpleDateFormat sdf = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss] ");
            String currentDateandTime = sdf.format(new Date());
            return currentDateandTime+rec.getMessage();
        }
    }

	/*
	 * Add log info
	 */
	public static void addLog(String log) {
		if (logger != null)
			logger.info(log+"\n");
	}
	
	/*
	 * Dispose log system
	 */
	public static void dispose() {
		if (fileHandler != null) {
			fileHandler.close();
		}
	}
}
