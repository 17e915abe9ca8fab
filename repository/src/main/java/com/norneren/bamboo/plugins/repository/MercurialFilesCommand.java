/*
 * Builds "hg status --all --repository <source>", which lists every file in the source repository
 * with its status code; the lines can be read through getOutput after the command runs.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.tools.ant.types.Commandline;

public class MercurialFilesCommand extends AbstractMercurialCommand {

	public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
		Commandline command = new Commandline();
		command.setExecutable(getHgExecutable());
		//      hg status --all
		command.createArgument().setValue("status");
		command.createArgument().setValue("--all");

		command.createArgument().setValue("--repository");
		command.createArgument().setValue(getSourceDirectory().getAbsolutePath());

		return command;
	}

}
