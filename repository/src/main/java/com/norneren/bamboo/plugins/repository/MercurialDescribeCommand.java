/*
 * Runs "hg log" for a single revision with HG_TEMPLATE and returns that changeset as a change log
 * entry. setChangeListNumber must be called before the command line is built and run.
 * getChangeLogEntry then reads the parsed output of that run.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.command.CommandException;
import com.atlassian.bamboo.repository.ChangeLogEntry;
import com.atlassian.bamboo.repository.ChangeLogFile;
import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.types.Commandline;

public class MercurialDescribeCommand extends AbstractMercurialCommand {
	private static final Logger log = Logger.getLogger(MercurialDescribeCommand.class);
	private static final SimpleDateFormat HG_CHANGE_DATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z");

	private String myChangeListNumber;

    public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
        Commandline command = new Commandline();
        command.setExecutable(getHgExecutable());

        /**
         hg log --verbose --rev x
         */
        command.createArgument().setValue("log");
        command.createArgument().setValue("--verbose");
        command.createArgument().setValue("--rev");
        // The revision is passed as given, so it may be a number, a hash or any other form hg
        // accepts for --rev.
        command.createArgument().setValue(myChangeListNumber);
        
        command.createArgument().setValue("--template");
        command.createArgument().setValue(HG_TEMPLATE);
     
    	command.createArgument().setValue("--repository");
    	command.createArgument().setValue(getSourceDirectory().getAbsolutePath());

    	return command;
    }

    public ChangeLogEntry getChangeLogEntry() throws CommandException {
		// Takes the first parsed commit; with empty output the list is empty and get(0) throws
		// IndexOutOfBoundsException.
		return (ChangeLogEntry) getChangeLogEntries(myChangeListNumber).get(0);
	}

	private void setFiles(ChangeLogEntry changeLogEntry, String fileList) {
		// {files} separates names with spaces, so blank pieces from repeated spaces are skipped
		// below.
		String[] fileNames = fileList.split(" ");

		for (int index = 0; index < fileNames.length; index++) {
			String fileName = fileNames[index];

			if (StringUtils.isNotBlank(fileName)) {
				log.info("HgDescribe: " + fileName);

				String parsedFileName = getFileName(fileName);
				// The blank check is repeated because an overriding getFileName may turn a name
				// into blank text.
				if (StringUtils.isNotBlank(parsedFileName)) {
					ChangeLogFile modifiedFile = new ChangeLogFile(parsedFileName);
					if (myChangeListNumber != null) {
						// Each file gets the revision that was requested, not the hash hg printed.
						modifiedFile.setRevision(myChangeListNumber);
					}        
					changeLogEntry.addFile(modifiedFile);
				}
			}
		}
	}

	/**
	 * Hook to allow converting of file names from differing source environments.
	 * By default only trims whitespace.
	 */
	protected String getFileName(String fileName) {
		return fileName.trim();
	}

	private String getRevisionNumber(String fileName) {
		String revisionNumber = StringUtils.substringBetween(fileName, "#", " ");

		if (StringUtils.isNotEmpty(revisionNumber)) {
			return  revisionNumber;
		}

		return null;
	}

	private void setLogDate(ChangeLogEntry changeLogEntry, String mercurialDateString) {
		// Parsing with a ParsePosition returns null instead of throwing when the text does not
		// match.
		changeLogEntry.setDate(HG_CHANGE_DATE.parse(mercurialDateString.trim(), new ParsePosition(0)));
	}

	private void setLogAuthor(ChangeLogEntry changeLogEntry, String authorAndServer) {
		// Only the part before '@' is kept, so "name@host" gives "name".
		String[] strings = authorAndServer.trim().split("@");
		changeLogEntry.setAuthor(strings[0]);
	}

	public void setChangeListNumber(String changeListNumber) {
		myChangeListNumber = changeListNumber;
	}
}
