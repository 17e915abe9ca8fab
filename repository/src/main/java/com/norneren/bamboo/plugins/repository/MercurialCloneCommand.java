package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.tools.ant.types.Commandline;

public class MercurialCloneCommand  extends AbstractMercurialCommand {

	/**
	 * Clones the URL, given as the hg path "source", into the source directory, with credentials
	 * folded into the URL by Utils.wrapUrlWithUser. --noninteractive keeps hg from waiting on a
	 * prompt.
	 */
	public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
		Commandline command = new Commandline();
		command.setExecutable(getHgExecutable());
		        
        command.createArgument().setValue("clone");
        command.createArgument().setValue("--pull");
        command.createArgument().setValue("--noninteractive");
        command.createArgument().setValue("--config");
        command.createArgument().setValue("paths.source=" + Utils.wrapUrlWithUser(getUser(), getPassword(), getUrl()));
        command.createArgument().setValue("source");
        command.createArgument().setValue(getSourceDirectory().getAbsolutePath());
        
        return command;        
    }
}
