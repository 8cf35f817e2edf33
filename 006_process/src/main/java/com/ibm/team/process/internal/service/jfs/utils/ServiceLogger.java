/*
 * Wraps a commons-logging Log so that an HTTP request or response passed as the message is logged
 * as a readable dump: the request or status line, each header, then the body when it can be read
 * again. For HttpMessage input each level method checks whether that level is enabled before
 * building the dump, since the dump walks every header and may read the entity; any other message
 * goes straight to the Log. logHttpMessage writes each part as a separate entry through log, which
 * chooses the Log method from the private int level constants.
 */
package com.ibm.team.process.internal.service.jfs.utils;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class ServiceLogger {
	
	private Log fLogger = null;
	
	public ServiceLogger(Log logger) {
		fLogger = logger;
	}
	
	public void trace(Object message) {
		trace(message, null);
	}
	
	public void trace(Object message, Throwable t) {
		if (message != null && message instanceof HttpMessage) {
			if (fLogger.isTraceEnabled()) {
				logHttpMessage(TRACE, (HttpMessage)message, t);
			}
		} else {
			fLogger.trace(message, t);
		}
	}
	
	public void debug(Object message) {
		debug(message, null);
	}
	
	public void debug(Object message, Throwable t) {
		if (message != null && message instanceof HttpMessage) {
			if (fLogger.isDebugEnabled()) {
				logHttpMessage(DEBUG, (HttpMessage)message, t);
			}
		} else {
			fLogger.debug(message, t);
		}
	}
	
	public void info(Object message) {
		info(message, null);
	}
	
	public void info(Object message, Throwable t) {
		if (message != null && message instanceof HttpMessage) {
			if (fLogger.isInfoEnabled()) {
				logHttpMessage(INFO, (HttpMessage)message, t);
			}
		} else {
			fLogger.info(message, t);
		}
	}
	
	public void warn(Object message) {
		warn(message, null);
	}
	
	public void warn(Object message, Throwable t) {
		if (message != null && message instanceof HttpMessage) {
			if (fLogger.isWarnEnabled()) {
				logHttpMessage(WARN, (HttpMessage)message, t);
			}
		} else {
			fLogger.warn(message, t);
		}
	}
	
	public void error(Object message) {
		error(message, null);
	}
	
	public void error(Object message, Throwable t) {
		if (message != null && message instanceof HttpMessage) {
			if (fLogger.isErrorEnabled()) {
				logHttpMessage(ERROR, (HttpMessage)message, t);
			}
		} else {
			fLogger.error(message, t);
		}
	}

	public void fatal(Object message) {
		fatal(message, null);
	}
	
	public void fatal(Object message, Throwable t) {
		if (message != null && message instanceof HttpMessage) {
			if (fLogger.isFatalEnabled()) {
				logHttpMessage(FATAL, (HttpMessage)message, t);
			}
		} else {
			fLogger.fatal(message, t);
		}
	}
	
	/**
	 * A message that is neither a request nor a response still has its headers logged, but no
	 * first line and no body. The Throwable is passed with every entry, so it is attached once per
	 * header line as well as to the first and body lines.
	 */
	private void logHttpMessage(int level, HttpMessage message, Throwable t) {
		if (message != null) {
			HttpEntity entity = null;
			if (message instanceof HttpRequest) {
				HttpRequest request = (HttpRequest)message;
				log(level, request.getRequestLine().toString(), t);
				if (request instanceof HttpEntityEnclosingRequest) {
					entity = ((HttpEntityEnclosingRequest)request).getEntity();
				}
			} else if (message instanceof HttpResponse) {
				HttpResponse response = (HttpResponse)message;
				log(level, response.getStatusLine().toString(), t);
				entity = response.getEntity();
			}
			// Each header gets its own indented entry; a message with no headers gets a single
			// "<no headers>" entry instead.
			if (message.getAllHeaders().length > 0) {
				for (Header header : message.getAllHeaders()) {
					log(level, String.format("     %s: %s", header.getName(), header.getValue()), t);
				}
			} else {
				log(level, "     <no headers>", t);
			}
			// Only repeatable entities are read, because EntityUtils.toString consumes the content
			// stream, and reading a non-repeatable entity would leave nothing for whoever sends or
			// processes the message afterwards.
			if (entity != null && entity.isRepeatable())  {
				try {
					log(level, EntityUtils.toString(entity), t);
				} catch (Exception e) {
					// the entity body is optional in the log output, so read failures are ignored
				}
			}
		}
	}
	
	/**
	 * Every caller in this class passes one of the six constants below; an unknown value falls
	 * back to debug.
	 */
	private void log(int level, String message, Throwable t) {
		switch (level) {
		case TRACE:
			fLogger.trace(message, t);
			break;
		case DEBUG:
			fLogger.debug(message, t);
			break;
		case INFO:
			fLogger.info(message, t);
			break;
		case WARN:
			fLogger.warn(message, t);
			break;
		case ERROR:
			fLogger.error(message, t);
			break;
		case FATAL:
			fLogger.fatal(message, t);
			break;
		default:
			fLogger.debug(message, t);
		}
	}
	
	/**
	 * These values only need to be distinct for the switch in log; nothing compares them by order.
	 */
	private static final int TRACE = 1;
	private static final int DEBUG = 2;
	private static final int INFO = 3;
	private static final int WARN = 4;
	private static final int ERROR = 5;
	private static final int FATAL = 6;

}
