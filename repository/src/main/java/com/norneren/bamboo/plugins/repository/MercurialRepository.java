package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.build.logger.BuildLoggerManager;
import com.atlassian.bamboo.command.CommandException;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The repository the build server calls: it holds what the server configures and runs the hg
 * commands that get the source and collect the changes.
 */
public class MercurialRepository {
	private static final Logger log = Logger.getLogger(MercurialRepository.class);

	/**
	 * How many changes are listed when there was no earlier build.
	 */
	private static final long CHANGES_LIMIT = 100;

	private String myUrl;
	private String myUser;
	private String myEncryptedPassword;
	private String myHgExe = "hg";
	private BuildLoggerManager myBuildLoggerManager;

	/**
	 * Clones the repository into the source directory the first time and pulls after, then updates
	 * it (--clean) to the revision, the tip when that is null. Returns the changeset the working
	 * copy is at.
	 */
	public String retrieveSourceCode(BuildContext buildContext, String planKey, File sourceDirectory, String revision) throws CommandException {
		if (new File(sourceDirectory, ".hg").isDirectory()) {
			execute(new MercurialSyncCommand(), buildContext, planKey, sourceDirectory);
		} else {
			sourceDirectory.mkdirs();
			execute(new MercurialCloneCommand(), buildContext, planKey, sourceDirectory);
		}

		MercurialUpdateCommand update = new MercurialUpdateCommand();
		update.setForceUpdate(true);
		update.setRevision(revision == null ? "tip" : revision);
		execute(update, buildContext, planKey, sourceDirectory);

		MercurialDescribeCommand describe = new MercurialDescribeCommand();
		describe.setChangeListNumber(".");
		execute(describe, buildContext, planKey, sourceDirectory);
		return ((Commit) describe.getChangeLogEntry()).getChangeSet();
	}

	/**
	 * Pulls, then lists the changesets after lastRevision, newest first. With no lastRevision the
	 * latest changes are listed, up to a limit.
	 */
	public List<Commit> collectChangesSinceLastBuild(String planKey, File sourceDirectory, String lastRevision) throws CommandException {
		execute(new MercurialSyncCommand(), null, planKey, sourceDirectory);

		MercurialChangesCommand changes = new MercurialChangesCommand();
		if (lastRevision == null) {
			changes.setNumberOfChanges(CHANGES_LIMIT);
		} else {
			changes.setChangeRange("tip", lastRevision);
		}
		execute(changes, null, planKey, sourceDirectory);

		List<Commit> commits = changes.getChangeLogEntries(lastRevision);
		// the range ends with lastRevision itself, which was built already
		if (lastRevision != null && !commits.isEmpty()) {
			commits.remove(commits.size() - 1);
		}
		return commits;
	}

	/**
	 * Configures a command with this repository's settings and the source directory, which is also
	 * its working directory.
	 */
	public void configure(AbstractMercurialCommand command, File sourceDirectory) {
		command.setRepository(this);
		command.setHgExecutable(myHgExe);
		command.setUrl(myUrl);
		command.setUser(myUser);
		command.setEncryptedPassword(myEncryptedPassword);
		command.setSourceDirectory(sourceDirectory);
		command.setWorkingDirectory(sourceDirectory);
		command.setBuildLoggerManager(myBuildLoggerManager);
	}

	/**
	 * Runs the command; hg's error lines end the call as a CommandException.
	 */
	private void execute(AbstractMercurialCommand command, BuildContext buildContext, String planKey, File sourceDirectory) throws CommandException {
		configure(command, sourceDirectory);
		command.executeCommand(buildContext, planKey, "", null);
		if (command.hasErrors()) {
			log.error(command.getErrorOutput());
			throw new CommandException(StringUtils.join(command.getErrorOutput().iterator(), "\n"));
		}
	}

	public void setUrl(String url) {
		myUrl = url;
	}

	public void setUser(String user) {
		myUser = user;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		myEncryptedPassword = encryptedPassword;
	}

	public void setHgExecutable(String hgExe) {
		myHgExe = hgExe;
	}

	public void setBuildLoggerManager(BuildLoggerManager buildLoggerManager) {
		myBuildLoggerManager = buildLoggerManager;
	}
}
