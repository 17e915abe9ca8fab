/*
 * Runs an hg command line as a child process and keeps its standard output and error lines for
 * later parsing. Subclasses supply the arguments through getCommandLine. executeCommand starts hg
 * in the working directory with the parent environment, plus HGPASSWD when a password decrypts,
 * hands the process streams to a MercurialCommandExecuteStreamHandler, and waits for the exit
 * code. The captured lines replace myCommandOutput and myCommandErrors, so getOutput, hasErrors
 * and getChangeLogEntries only reflect a run after executeCommand has returned. Change log output
 * in the HG_TEMPLATE record format is turned into Commit objects by the inner ChangeLogParser.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.author.AuthorImpl;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.command.Command;
import com.atlassian.bamboo.command.CommandException;
import com.atlassian.bamboo.command.CommandExecuteStreamHandler;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.commit.CommitImpl;
import com.atlassian.bamboo.repository.ChangeLogFile;
import com.atlassian.bamboo.security.EncryptionException;
import com.atlassian.bamboo.security.StringEncrypter;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for MercurialCommands that access Mercurial repositories.
 * Uses command line access via the Bamboo Command class.
 */
public abstract class AbstractMercurialCommand extends Command {
	private static final Logger log = Logger.getLogger(AbstractMercurialCommand.class);
	
	/**
	 * Matches the text hg prints for {date|date}: weekday, month name, day, time, year and a
	 * numeric zone offset.
	 */
	private static final SimpleDateFormat HG_CHANGE_DATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z");	
	
	private MercurialRepository myRepository;
	private String myUrl;
	private String myHgExe;
	private String myUser;
	/**
	 * Stored encrypted; getPassword decrypts it on every call.
	 */
	private String myPassword;
	/**
	 * Directory the hg process runs in, while subclasses pass mySourceDirectory to --repository.
	 */
	private File myWorkingDirectory;
	private File mySourceDirectory;

    
    /**
     * Each changeset is printed between begin-record: and end-record: markers with labels in a
     * fixed order. ChangeLogParser cuts each field out between its own label and the following
     * label, so adding or reordering labels needs matching parser changes.
     */
    public static final String HG_TEMPLATE =
    	"begin-record:\n" +
    	"revision: {rev}\n" +
    	"changeset: {node|short}\n" + 
    	"user: {author}\n" + 
    	"date: {date|date}\n" +
    	"files: {files}\n" +
    	"begin-description:\n" + 
    	"{desc}\n" + 
    	"end-description:\n" +
    	"end-record:\n";
	

    private String latestChangeNumber;

    private final transient StringEncrypter stringEncrypter = new StringEncrypter();
    
    /**
     * Both lists start empty so getOutput and hasErrors work before any run, and each
     * executeCommand call replaces them rather than appending.
     */
    protected transient List<String> myCommandOutput = new ArrayList<String>();
    protected transient List<String> myCommandErrors = new ArrayList<String>();
    
    /**
     * A CommandException from the run is not rethrown: its message becomes the only error line and
     * the return value stays 0. Callers must therefore check hasErrors as well as the returned
     * exit code.
     */
    public int executeCommand(BuildContext buildContext, String planKey, String vmParams, String javaHome, Map<String, String> customBuildData) throws CommandException {

    	if (StringUtils.isNotEmpty(getPassword())) {
    		vmParams += " " + "-DHGPASSWD=" + getPassword();
    	}

    	BuildLogger buildLogger = buildLoggerManager.getBuildLogger(planKey);
        MercurialCommandExecuteStreamHandler commandExecuteStreamHandler = new MercurialCommandExecuteStreamHandler(buildLogger, planKey);
        int returnResult = 0;
        try {
			// Blocks until both stream pumps have finished and hg has exited.
			returnResult = executeCommand(buildContext, commandExecuteStreamHandler, vmParams, javaHome, null);

			myCommandOutput = commandExecuteStreamHandler.getCommandOutputLines();
			myCommandErrors = commandExecuteStreamHandler.getErrorOutputLines();
			
		} catch (CommandException e) {
			myCommandErrors = new ArrayList<String>();
			myCommandErrors.add(e.getMessage());
		}
		// Runs on both the success and failure paths, so a lone up-to-date message never counts as
		// an error.
		filterOutInformationErrors();
    	
		if (log.isDebugEnabled() && myCommandOutput != null && !myCommandOutput.isEmpty() ) {
			 log.debug("Start debugging Mercurial command output:");
			 
			 for (String outputLine : myCommandOutput) {
			     log.debug(outputLine);
			 }
			 log.debug("End debugging Mercurial command output.");
		}
		
		return returnResult;
    }
    
    /**
     * streamHandler is cast, so only a MercurialCommandExecuteStreamHandler may be passed. Returns
     * hg's exit code and turns an IO failure or an interrupt into a CommandException after
     * destroying the process.
     */
    public int executeCommand(@NotNull BuildContext buildContext,
            @NotNull CommandExecuteStreamHandler streamHandler, String vmParams, String javaHome, ReadOnlyCapabilitySet readOnlyCapabilitySet)
            throws CommandException {
    	
    	MercurialCommandExecuteStreamHandler commandExecuteStreamHandler = (MercurialCommandExecuteStreamHandler) streamHandler;
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;

		// The agent's environment is copied so the child sees the same PATH and settings; HGPASSWD
		// is added only to this copy.
		Map<String, String> env = new HashMap<String, String>(System.getenv());
		if (StringUtils.isNotEmpty(getPassword())) {
			env.put("HGPASSWD", getPassword());
		}
		
		// A null directory makes Runtime.exec use the JVM's current directory.
		File dir = getWorkingDirectory();

		if (dir != null) {
			log.debug("execute( ... ): running in '" + dir.getPath() + "'");
		}

		try {
			proc = runtime.exec(getCommandLine(readOnlyCapabilitySet).getCommandline(),
					Utils.getStringArrayFromMap(env), dir);
			
			// The Process names are from the JVM's side: getOutputStream feeds hg's standard input
			// and getInputStream reads hg's standard output, hence the crossed setter names.
			commandExecuteStreamHandler.setProcessErrorStream(proc.getErrorStream());
	        commandExecuteStreamHandler.setProcessInputStream(proc.getOutputStream());
	        commandExecuteStreamHandler.setProcessOutputStream(proc.getInputStream());
	        // Starts both pump threads and joins them, so every line is collected before waitFor.
	        commandExecuteStreamHandler.writeResult();

		} catch (IOException e) {
			log.error("", e);
			if (proc != null) {
				proc.destroy();
			}
			throw new CommandException(e.getMessage());
		} catch (InterruptedException e) {
			log.error("", e);
			// Only writeResult throws this, so proc is already assigned here.
			proc.destroy();
			Thread.currentThread().interrupt();
			throw new CommandException(e.getMessage());
		}
		
		// An interrupt while waiting stops hg, keeps the thread's interrupt status and fails the run.
		int exitCode = 0;
		try {
			exitCode = proc.waitFor();
		} catch (InterruptedException e) {
			log.error("", e);
			proc.destroy();
			Thread.currentThread().interrupt();
			throw new CommandException(e.getMessage());
		}
		
		return exitCode;
	}
        
    /**
     * Drops a single informational "file(s) up-to-date." line from the error output.
     */
    private void filterOutInformationErrors() {
		// Only a one-line error list is filtered. For example, ["3 file(s) up-to-date."] becomes
		// empty, but ["x", "3 file(s) up-to-date."] is left as it is.
		if (myCommandErrors.size() == 1) {
			String errorMessage = myCommandErrors.get(0);
			if (errorMessage.endsWith("file(s) up-to-date.")) {
				myCommandErrors.clear();
			}
			
		}
		
	}

    /**
     * Same as the five-argument form with no custom build data.
     */
    public int executeCommand(BuildContext buildContext, String planKey, String vmParams, String javaHome) throws CommandException {
    	return executeCommand(buildContext, planKey, vmParams, javaHome, null);
    }
    
    public String getUser() {
        return myUser;
    }

	public void setUser(String user) {
        myUser = user;
    }

    public MercurialRepository getRepository() {
        return myRepository;
    }

    public void setRepository(MercurialRepository rep) {
        myRepository = rep;
    }

    public void setHgExecutable(String hgExe) {
        myHgExe = hgExe;
    }

    public String getHgExecutable() {
    	return myHgExe;
    }

    public void setUrl(String url) {
        myUrl = url;
    }

    public String getUrl() {
        return myUrl;
    }

    /**
     * Returns the working directory
     */
    public File getWorkingDirectory() {
        return myWorkingDirectory;
    }

    public void setWorkingDirectory(File workingDirectory) {
        myWorkingDirectory = workingDirectory;
    }

    /**
     * Returns the directory path of code to be built
     */
    public File getSourceDirectory() {
        return mySourceDirectory;
    }

    public void setSourceDirectory(File sourceDirectory) {
        mySourceDirectory = sourceDirectory;
    }

    public String getPassword() {
    	try {
    		// Returns null both for a missing password and for one that fails to decrypt, so in
    		// either case hg runs without HGPASSWD.
    		return (!StringUtils.isNotEmpty(myPassword)) ? null : stringEncrypter.decrypt(myPassword);
    	} catch (EncryptionException e) {
    		log.warn("Could not decrypt password", e);
    		return null;
    	}
    }

    /**
     * Sets the encrypted password
     */
    public void setEncryptedPassword(String encryptedPassword) {
        myPassword = encryptedPassword;
    }

    public String getEncryptedPassword() {
        return myPassword;
    }

	/**
	 * Removes the "revision:" label, e.g. "revision: 42" gives "42"; any line without that prefix
	 * is returned unchanged.
	 */
	public String getChangeNumberFromLog(String line) {
		if ( line.startsWith("revision:")) {
			line = line.replace("revision:","").trim();
		}
		return line;
	}
    
	public List<Commit> getChangeLogEntries(String lastChangeNumber) throws CommandException {	
		
		// The result comes only from the stored output of the last run, so the command must have
		// been executed first; empty output gives an empty list.
		if (getOutput().isEmpty()) {
			return new ArrayList<Commit>();
		}
		
		// Lines are joined with single spaces, so markers and labels are found across line breaks,
		// but the description loses its line breaks.
		ChangeLogParser parser = new ChangeLogParser(getOutputInSingleString());
		
		return parser.parse();
	}
	
	private void setLogDate(CommitImpl changeLogEntry, String mercurialDateString) {
		// Parsing with a ParsePosition returns null instead of throwing when the text does not
		// match, which leaves the commit with a null date.
		changeLogEntry.setDate(HG_CHANGE_DATE.parse(mercurialDateString.trim(), new ParsePosition(0)));
	}

	private void setLogAuthor(CommitImpl changeLogEntry, String authorAndServer) {
		// For example, "name@host" gives "name", and text without '@' is kept whole.
		String[] strings = authorAndServer.trim().split("@");
		
		// Only the part before '@' is used as the author name
		AuthorImpl author = new AuthorImpl(); 
		author.setName(strings[0]);
		changeLogEntry.setAuthor(author);
	}


	/**
	 * Hook to allow converting of file names from differing source environments.
	 * By default only trims whitespace.
	 */
	protected String getFileName(String fileName) {
		return fileName.trim();
	}
	
	public List<String> getErrorOutput() {
		return myCommandErrors;
	}

	public boolean hasErrors() {
		return !myCommandErrors.isEmpty();
	}
    
	public List<String> getOutput() {
		return myCommandOutput;
	}

	public String getOutputInSingleString() {
		// Each line is prefixed with one space, so lines ["a", "b"] give " a b".
		String out = "";
		for (String outStr : myCommandOutput) {
			out += " " + outStr;
		}
		return out;
	}

	/**
	 * Parses the HG_TEMPLATE records of getOutputInSingleString()'s text into commits, with this
	 * command's helpers for the revision, author, date and file names.
	 */
	class ChangeLogParser {
		private final String text;

		ChangeLogParser(String text) {
			this.text = text;
		}

		List<Commit> parse() {
			List<Commit> commits = new ArrayList<Commit>();
			// substringsBetween returns null when no complete begin and end pair exists, and that
			// case gives an empty list.
			String[] records = StringUtils.substringsBetween(text, "begin-record:", "end-record:");
			if (records == null) {
				return commits;
			}
			for (String record : records) {
				CommitImpl commit = new CommitImpl();
				// The revision is the text before "changeset:": " revision: 42 " is trimmed and
				// then loses its label, giving "42".
				commit.setRevision(getChangeNumberFromLog(StringUtils.substringBefore(record, "changeset:").trim()));
				// The short node hash becomes both the commit's change set and the revision of
				// each of its files.
				String changeSet = StringUtils.substringBetween(record, "changeset:", "user:").trim();
				commit.setChangeSet(changeSet);
				setLogAuthor(commit, StringUtils.substringBetween(record, "user:", "date:"));
				setLogDate(commit, StringUtils.substringBetween(record, "date:", "files:"));
				// The joined text can hold repeated spaces, so blank pieces from the split are
				// skipped.
				for (String fileName : StringUtils.substringBetween(record, "files:", "begin-description:").split(" ")) {
					if (StringUtils.isNotBlank(fileName)) {
						ChangeLogFile file = new ChangeLogFile(getFileName(fileName));
						file.setRevision(changeSet);
						commit.addFile(file);
					}
				}
				// Trimming removes the spaces added around the description when the lines were
				// joined.
				commit.setComment(StringUtils.substringBetween(record, "begin-description:", "end-description:").trim());
				commits.add(commit);
			}
			return commits;
		}
	}
	
}
