package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.build.logger.BuildLoggerManager;
import com.atlassian.bamboo.command.CommandException;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.repository.ChangeLogFile;

import java.io.File;
import java.util.List;

/**
 * Plays the build server's part: points a MercurialRepository at a local hg repository made here,
 * gets the source, collects the changes and runs the other commands once each.
 */
public class MercurialExample {

	public static void main(String[] args) throws Exception {
		File root = File.createTempFile("mercurial-example", "");
		root.delete();
		File upstream = Hg.init(new File(root, "upstream"));
		Hg.commit(upstream, "README", "hello", "jdoe@example.com", "Add README");
		Hg.commit(upstream, "build.xml", "<project/>", "asmith@example.com", "Add build file");

		BuildLoggerManager buildLoggerManager = new BuildLoggerManager();
		MercurialRepository repository = new MercurialRepository();
		repository.setUrl(upstream.getAbsolutePath());
		repository.setBuildLoggerManager(buildLoggerManager);
		File source = new File(root, "agent/source");

		String revision = repository.retrieveSourceCode(null, "PLAN-1", source, null);
		System.out.println("working copy at " + revision);
		print(repository.collectChangesSinceLastBuild("PLAN-1", source, null));

		Hg.commit(upstream, "README", "hello again", "jdoe@example.com", "Change README\nsecond line");
		List<Commit> changes = repository.collectChangesSinceLastBuild("PLAN-1", source, revision);
		System.out.println("changes since " + revision + ":");
		print(changes);
		System.out.println("working copy at " + repository.retrieveSourceCode(null, "PLAN-1", source, null));

		AbstractMercurialCommand[] commands = {new MercurialFilesCommand(), new MercurialInfoCommand(), new MercurialClientCommand(), new MercurialUsersCommand()};
		for (AbstractMercurialCommand command : commands) {
			repository.configure(command, source);
			command.executeCommand(null, "PLAN-1", "", null);
			System.out.println(command.getClass().getSimpleName() + " output " + command.getOutput() + " errors " + command.getErrorOutput());
		}
		System.out.println("client root: " + ((MercurialClientCommand) commands[2]).getClientRoot());

		try {
			repository.setUrl(new File(root, "missing").getAbsolutePath());
			repository.retrieveSourceCode(null, "PLAN-2", new File(root, "agent/other"), null);
		} catch (CommandException e) {
			System.out.println("bad URL: CommandException " + e.getMessage());
		}
		System.out.println("build log of PLAN-1: " + buildLoggerManager.getBuildLogger("PLAN-1").getBuildLog().size() + " lines");
	}

	private static void print(List<Commit> commits) {
		for (Commit commit : commits) {
			System.out.print("  revision " + commit.getRevision() + ":" + commit.getChangeSet() + " by " + commit.getAuthor().getName()
					+ " on " + commit.getDate() + ": " + commit.getComment() + "; files");
			for (ChangeLogFile file : commit.getFiles()) {
				System.out.print(" " + file.getName() + "@" + file.getRevision());
			}
			System.out.println();
		}
	}
}
