/*
 * Collects a child process's standard output and error into in-memory line lists while also
 * passing them to the build logger, using one pump thread per stream. The caller sets the error
 * and output streams and then calls writeResult, which starts both threads and waits for them.
 * Only after that do the line getters return complete results.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.command.CommandExecuteStreamHandler;
import com.atlassian.bamboo.command.ErrorStreamToListPumper;
import com.atlassian.bamboo.command.StreamToListPumper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class MercurialCommandExecuteStreamHandler extends CommandExecuteStreamHandler {
    private static final int MAX_LOG_LIMIT = 20000;
	/**
	 * The buffer keeps only the newest 20000 lines and drops older ones once full, so very long hg
	 * output loses its beginning.
	 */
	private Collection<String> outputStreamLines = new CircularFifoBuffer(MAX_LOG_LIMIT);
    private Collection<String> errorStreamLines = new CircularFifoBuffer(MAX_LOG_LIMIT);
	
	public MercurialCommandExecuteStreamHandler(BuildLogger buildLogger, String planKey) {
		super(buildLogger, planKey);
	}

	public void setProcessErrorStream(InputStream inputStream) throws IOException {
        errorThread = new Thread(
            new ErrorStreamToListPumper(inputStream, errorStreamLines, buildLogger, planKey), planKey + ":Error Pump");
        // Daemon threads do not keep the JVM alive if a pump is still blocked.
        errorThread.setDaemon(true);
    }

    public void setProcessOutputStream(InputStream inputStream) throws IOException {
        outputThread = new Thread(
            new StreamToListPumper(inputStream, outputStreamLines, buildLogger, planKey), planKey + ":Output Pump");
        outputThread.setDaemon(true);
    }
    
    /**
     * Returns a copy, so a caller can change it, as AbstractMercurialCommand does when it clears
     * errors, without touching the buffer.
     */
    public List<String> getErrorOutputLines() {
        return new ArrayList<String>(errorStreamLines);
    }

    public List<String> getCommandOutputLines() {
        return new ArrayList<String>(outputStreamLines);
    }
    
    /**
     * Both stream setters must have been called first, since they create the threads started here.
     */
    public void writeResult() throws InterruptedException {
        outputThread.start();
        errorThread.start();      
        outputThread.join();
        errorThread.join();
    }
}
