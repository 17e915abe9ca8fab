package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.build.logger.BuildLoggerManager;
import com.atlassian.bamboo.command.CommandException;
import com.atlassian.bamboo.commit.Commit;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MercurialRepositoryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private MercurialRepository repository = new MercurialRepository();
	private File upstream;
	private File source;

	@Before
	public void makeUpstream() throws Exception {
		upstream = Hg.init(temp.newFolder("upstream"));
		Hg.commit(upstream, "a.txt", "one", "jdoe@host", "first");
		repository.setUrl(upstream.getAbsolutePath());
		repository.setBuildLoggerManager(new BuildLoggerManager());
		source = new File(temp.getRoot(), "build/source");
	}

	@Test
	public void checksOutThenCollectsChangesSinceARevision() throws Exception {
		String first = repository.retrieveSourceCode(null, "PLAN", source, null);
		assertTrue(new File(source, "a.txt").exists());
		assertTrue(repository.collectChangesSinceLastBuild("PLAN", source, first).isEmpty());

		Hg.commit(upstream, "b.txt", "two", "asmith@host", "second");
		Hg.commit(upstream, "c.txt", "three", "jdoe@host", "third");
		List<Commit> changes = repository.collectChangesSinceLastBuild("PLAN", source, first);
		assertEquals(2, changes.size());
		assertEquals("third", changes.get(0).getComment());
		assertEquals("second", changes.get(1).getComment());
		assertEquals(3, repository.collectChangesSinceLastBuild("PLAN", source, null).size());

		String latest = repository.retrieveSourceCode(null, "PLAN", source, null);
		assertEquals(changes.get(0).getChangeSet(), latest);
		assertTrue(new File(source, "c.txt").exists());
		assertEquals(first, repository.retrieveSourceCode(null, "PLAN", source, first));
		assertFalse(new File(source, "c.txt").exists());
	}

	@Test(expected = CommandException.class)
	public void badUrlEndsInCommandException() throws Exception {
		repository.setUrl(new File(temp.getRoot(), "no-such-repository").getAbsolutePath());
		repository.retrieveSourceCode(null, "PLAN", source, null);
	}
}
