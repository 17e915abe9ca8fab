/*
 * Builds "hg info --repository <source>". Nothing here parses the result, so it is read as raw
 * lines through getOutput and getErrorOutput after executeCommand.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.log4j.Logger;
import org.apache.tools.ant.types.Commandline;

public class MercurialInfoCommand extends AbstractMercurialCommand {
	private static final Logger log = Logger.getLogger(MercurialInfoCommand.class);

	public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
		Commandline command = new Commandline();
		command.setExecutable(getHgExecutable());
		command.createArgument().setValue("info");
		command.createArgument().setValue("--repository");
		command.createArgument().setValue(getSourceDirectory().getAbsolutePath());

		return command;
	}
}
