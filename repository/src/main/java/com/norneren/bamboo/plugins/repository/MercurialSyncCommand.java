package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.tools.ant.types.Commandline;

public class MercurialSyncCommand extends AbstractMercurialCommand {

	private boolean myForceUpdate = true;

	/**
	 * Pulls from the URL, given as the hg path "source", into the source directory, with credentials
	 * folded in by Utils.wrapUrlWithUser. --force, left out only when forceUpdate is set false, lets
	 * the pull go ahead even when the remote repository is unrelated.
	 */
	public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
		Commandline command = new Commandline();
		command.setExecutable(getHgExecutable());
		
		command.createArgument().setValue("pull");
		if (myForceUpdate) {
			command.createArgument().setValue("--force");
		}
		command.createArgument().setValue("--repository");
		command.createArgument().setValue(getSourceDirectory().getAbsolutePath()); 
        command.createArgument().setValue("--config");
        command.createArgument().setValue("paths.source=" + Utils.wrapUrlWithUser(getUser(), getPassword(), getUrl()));
        command.createArgument().setValue("source");

        return command;        
    }

	public void setForceUpdate(boolean forceUpdate) {
        myForceUpdate = forceUpdate;
    }
}
