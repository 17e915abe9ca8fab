/*
 * Builds an "hg update" command for the source repository that can discard local changes and can
 * target one revision. Both options are read when getCommandLine runs, so the setters must be
 * called before the command executes.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.tools.ant.types.Commandline;

public class MercurialUpdateCommand extends AbstractMercurialCommand {

	private boolean myForceUpdate;
	private String myRevision;

	public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
		Commandline command = new Commandline();
		command.setExecutable(getHgExecutable());
		
		command.createArgument().setValue("update");
		
		if (myForceUpdate) {
			// --clean makes hg overwrite uncommitted changes in the working copy.
			command.createArgument().setValue("--clean");    	
		}
    	
		// With no revision set, --rev is left out and hg picks its default update target.
		if (null != myRevision) {
			command.createArgument().setValue("--rev");
			command.createArgument().setValue(myRevision);
		}
		
		command.createArgument().setValue("--repository");
		command.createArgument().setValue(getSourceDirectory().getAbsolutePath());

        return command;        
    }

	public void setForceUpdate(boolean forceUpdate) {
        myForceUpdate = forceUpdate;
    }
	
	public void setRevision(String rev) {
		myRevision = rev;
	}
	
}
