/*
 * Builds an hg command line that runs the users subcommand through -c against the source
 * repository, adding -u with the configured user when one is set. Nothing here parses the result;
 * the output is read as raw lines after executeCommand.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.types.Commandline;

/**
 * Provides access to the Mercurial repository 
 */
public class MercurialUsersCommand extends AbstractMercurialCommand {
	private static final Log log = LogFactory.getLog(MercurialUsersCommand.class);    
	
    public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
        Commandline command = new Commandline();
		command.setExecutable(getHgExecutable());

		// A null or empty user leaves -u out entirely rather than passing an empty value.
		if (StringUtils.isNotEmpty(getUser())) {
			command.createArgument().setValue("-u");
            command.createArgument().setValue(getUser());
		}
		command.createArgument().setValue("--repository");
    	command.createArgument().setValue(getSourceDirectory().getAbsolutePath());
    	command.createArgument().setValue("-c");
    	command.createArgument().setValue("users");
    	
        return command;
    }

}
