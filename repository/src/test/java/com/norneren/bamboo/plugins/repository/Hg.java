package com.norneren.bamboo.plugins.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes small hg repositories with the real hg, for the tests and the example.
 */
public class Hg {

	public static void run(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("hg");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		InputStream output = process.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int read; (read = output.read()) != -1;) {
			text.write(read);
		}
		if (process.waitFor() != 0) {
			throw new IllegalStateException(command + ": " + text);
		}
	}

	public static File init(File dir) throws Exception {
		dir.mkdirs();
		run(dir, "init");
		return dir;
	}

	public static void commit(File repository, String fileName, String content, String user, String message, String... options) throws Exception {
		FileWriter writer = new FileWriter(new File(repository, fileName));
		writer.write(content);
		writer.close();
		List<String> args = new ArrayList<String>(Arrays.asList("commit", "--addremove", "-u", user, "-m", message));
		args.addAll(Arrays.asList(options));
		run(repository, args.toArray(new String[args.size()]));
	}
}
