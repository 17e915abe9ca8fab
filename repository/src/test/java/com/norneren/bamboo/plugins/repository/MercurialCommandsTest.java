package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.build.logger.BuildLoggerManager;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.commit.CommitImpl;
import com.atlassian.bamboo.security.StringEncrypter;
import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.apache.tools.ant.types.Commandline;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MercurialCommandsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private MercurialRepository repository = new MercurialRepository();
	private File upstream;
	private File clone;

	@Before
	public void makeUpstream() throws Exception {
		upstream = Hg.init(temp.newFolder("upstream"));
		Hg.commit(upstream, "a.txt", "one", "jdoe@host", "first");
		Hg.commit(upstream, "b.txt", "two", "asmith@example.com", "second\nof two lines");
		repository.setUrl(upstream.getAbsolutePath());
		repository.setBuildLoggerManager(new BuildLoggerManager());
		clone = new File(temp.getRoot(), "clone");
		clone.mkdirs();
	}

	private <T extends AbstractMercurialCommand> T run(T command, File sourceDirectory) throws Exception {
		repository.configure(command, sourceDirectory);
		command.executeCommand(null, "PLAN", "", null);
		return command;
	}

	private static String read(File file) throws Exception {
		Scanner scanner = new Scanner(file);
		String text = scanner.nextLine();
		scanner.close();
		return text;
	}

	@Test
	public void clonesThenPullsAndUpdates() throws Exception {
		assertFalse(run(new MercurialCloneCommand(), clone).hasErrors());
		assertEquals("two", read(new File(clone, "b.txt")));

		Hg.commit(upstream, "a.txt", "three", "jdoe@host", "third");
		assertFalse(run(new MercurialSyncCommand(), clone).hasErrors());
		FileWriter writer = new FileWriter(new File(clone, "a.txt"));
		writer.write("local change");
		writer.close();
		MercurialUpdateCommand update = new MercurialUpdateCommand();
		update.setForceUpdate(true);
		assertFalse(run(update, clone).hasErrors());
		assertEquals("three", read(new File(clone, "a.txt")));

		update.setRevision("0");
		assertFalse(run(update, clone).hasErrors());
		assertEquals("one", read(new File(clone, "a.txt")));
		assertFalse(new File(clone, "b.txt").exists());
	}

	@Test
	public void parsesChangesWithLimitAndRange() throws Exception {
		Hg.commit(upstream, "c.txt", "x", "jdoe@host", "third", "--date", "1577934245 0");
		Hg.run(upstream, "rm", "a.txt");
		Hg.commit(upstream, "d.txt", "y", "jdoe", "fourth");

		MercurialChangesCommand changes = new MercurialChangesCommand();
		changes.setNumberOfChanges(2);
		List<Commit> commits = run(changes, upstream).getChangeLogEntries(null);
		assertEquals(2, commits.size());
		Commit fourth = commits.get(0);
		assertEquals("3", fourth.getRevision());
		assertEquals("jdoe", fourth.getAuthor().getName());
		assertEquals("fourth", fourth.getComment());
		assertEquals(2, fourth.getFiles().size());
		assertEquals("a.txt", fourth.getFiles().get(0).getName());
		assertEquals(fourth.getChangeSet(), fourth.getFiles().get(1).getRevision());
		assertEquals(12, fourth.getChangeSet().length());
		Commit third = commits.get(1);
		assertEquals("jdoe", third.getAuthor().getName());
		assertEquals(new Date(1577934245000L), third.getDate());

		changes = new MercurialChangesCommand();
		changes.setChangeRange("1", null);
		commits = run(changes, upstream).getChangeLogEntries(null);
		assertEquals(2, commits.size());
		assertEquals("1", commits.get(0).getRevision());
		assertEquals("asmith", commits.get(0).getAuthor().getName());
		assertEquals("second of two lines", commits.get(0).getComment());
		assertEquals("0", commits.get(1).getRevision());
	}

	@Test
	public void describesOneChangeset() throws Exception {
		MercurialDescribeCommand describe = new MercurialDescribeCommand();
		describe.setChangeListNumber("0");
		CommitImpl entry = (CommitImpl) run(describe, upstream).getChangeLogEntry();
		assertEquals("0", entry.getRevision());
		assertEquals("first", entry.getComment());
		assertEquals("a.txt", entry.getFiles().get(0).getName());
	}

	@Test
	public void listsFilesAndReportsHgRefusingInfo() throws Exception {
		new File(upstream, "new.txt").createNewFile();
		List<String> files = run(new MercurialFilesCommand(), upstream).getOutput();
		assertEquals(Arrays.asList("? new.txt", "C a.txt", "C b.txt"), files);

		MercurialInfoCommand info = run(new MercurialInfoCommand(), upstream);
		assertTrue(info.hasErrors());
		assertEquals("hg: unknown command 'info'", info.getErrorOutput().get(0));
	}

	@Test
	public void findsClientRootOrAlternateRoot() throws Exception {
		MercurialClientCommand client = new MercurialClientCommand();
		String existing = upstream.getAbsolutePath();
		client.myCommandOutput = Arrays.asList("Client: ws", "Root: /no/such/root", "AltRoots:", "\t/no/such/alt", "\t" + existing, "Owner: jdoe");
		assertEquals(Arrays.asList("/no/such/alt", existing), client.getAltRoots());
		assertEquals(existing, client.getClientRoot());

		client.myCommandOutput = Arrays.asList("Root: " + existing);
		assertEquals(existing, client.getClientRoot());
		client.myCommandOutput = Arrays.asList("Root: /no/such/root", "AltRoots:", "\t/no/such/alt");
		assertNull(client.getClientRoot());
	}

	@Test
	public void usersCommandLineWithAndWithoutUser() throws Exception {
		MercurialUsersCommand users = new MercurialUsersCommand();
		repository.configure(users, upstream);
		assertEquals(Arrays.asList("hg", "--repository", upstream.getAbsolutePath(), "-c", "users"),
				Arrays.asList(users.getCommandLine(null).getCommandline()));
		users.setUser("jdoe");
		assertEquals(Arrays.asList("hg", "-u", "jdoe", "--repository", upstream.getAbsolutePath(), "-c", "users"),
				Arrays.asList(users.getCommandLine(null).getCommandline()));
	}

	@Test
	public void decryptsPasswordIntoEnvironmentNotCommandLine() throws Exception {
		MercurialCloneCommand command = new MercurialCloneCommand();
		repository.setUrl("https://hg.example.com/repo");
		repository.setUser("jdoe");
		repository.setEncryptedPassword(new StringEncrypter().encrypt("secret"));
		repository.configure(command, clone);
		assertEquals("secret", command.getPassword());
		assertFalse(command.getCommandLine(null).toString().contains("secret"));
		assertTrue(Arrays.asList(command.getCommandLine(null).getCommandline()).contains("paths.source=https://jdoe:${HGPASSWD}@hg.example.com/repo"));
		repository.setHgExecutable("sh");
		assertEquals(Arrays.asList("secret"), run(shell("echo $HGPASSWD"), upstream).getOutput());

		command.setEncryptedPassword("not encrypted");
		assertNull(command.getPassword());
		command.setEncryptedPassword(null);
		assertTrue(Arrays.asList(command.getCommandLine(null).getCommandline()).contains("paths.source=https://jdoe@hg.example.com/repo"));

		assertEquals("/local/repo", Utils.wrapUrlWithUser("jdoe", "secret", "/local/repo"));
		assertEquals("https://host/repo", Utils.wrapUrlWithUser(null, "secret", "https://host/repo"));
	}

	/**
	 * Runs "sh -c script" in place of hg.
	 */
	private static AbstractMercurialCommand shell(final String script) {
		return new AbstractMercurialCommand() {
			public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
				Commandline command = new Commandline();
				command.setExecutable(getHgExecutable());
				command.createArgument().setValue("-c");
				command.createArgument().setValue(script);
				return command;
			}
		};
	}

	@Test
	public void keepsErrorLinesButDropsLoneUpToDateLine() throws Exception {
		repository.setHgExecutable("sh");
		AbstractMercurialCommand command = run(shell("echo out; echo '3 file(s) up-to-date.' >&2"), upstream);
		assertEquals(Arrays.asList("out"), command.getOutput());
		assertFalse(command.hasErrors());

		command = run(shell("echo 'abort: failed' >&2; echo '3 file(s) up-to-date.' >&2"), upstream);
		assertEquals(Arrays.asList("abort: failed", "3 file(s) up-to-date."), command.getErrorOutput());

		repository.setHgExecutable("/no/such/hg");
		command = run(new MercurialFilesCommand(), upstream);
		assertEquals(1, command.getErrorOutput().size());
		assertTrue(command.getErrorOutput().get(0).contains("/no/such/hg"));
	}
}
