package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.types.Commandline;

/**
 * Lists changesets with hg log in the HG_TEMPLATE format, optionally limited by count and by
 * revision range.
 */
public class MercurialChangesCommand extends AbstractMercurialCommand {

    /**
     * Maximum number of changes to list; no limit is passed when it is not positive.
     */
    private long numberOfChanges;
    private String startChange;
	private String endChange;

    
    @Override
    public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
        Commandline command = new Commandline();

        command.setExecutable(getHgExecutable());

        /**  hg log -l numberOfChanges */
        command.createArgument().setValue("log");
        command.createArgument().setValue("--verbose");
        if (numberOfChanges > 0) {
        	command.createArgument().setValue("--limit");
        	command.createArgument().setValue(Long.toString(numberOfChanges));
        }
        
        // Setting either bound enables the range. A missing start defaults to tip and a missing
        // end to 0, e.g. start "abc" alone gives "abc:0".
        if ((null != startChange) || (null != endChange)) {
        	command.createArgument().setValue("--rev");
            String start = (null == startChange) ? "tip" : startChange;
            String end   = (null == endChange) ? "0" : endChange;
            command.createArgument().setValue(start + ":" + end);
        }
        
        if (null != endChange) {
        }
        
        command.createArgument().setValue("--template");
        command.createArgument().setValue(HG_TEMPLATE);
         
        command.createArgument().setValue("--repository");
        // The source directory must be set before the command line is built.
        command.createArgument().setValue(getSourceDirectory().getAbsolutePath());

        return command;
    }
    
    /**
     * Returns the text between the first '#' and the next space, e.g. "foo.c#3 edit" gives "3".
     * Returns null when there is none or it is empty.
     */
    private String getRevisionNumber(String fileName) {
    	String revisionNumber = StringUtils.substringBetween(fileName, "#", " ");
    	
    	if (StringUtils.isNotEmpty(revisionNumber)) {
    		return  revisionNumber;
    	}
    	 
    	return null;
    }

    /**
     * Set the start and end commit hash for command 
     *
     * @param start the start commit of hash
     * @param end the end commit hash
     */
    public void setChangeRange(String start, String end) {
        startChange = start;
        endChange = end;
    }
    
    public long getNumberOfChanges() {
        return numberOfChanges;
    }

    /**
     * Sets the number of most recent changes to check for in the source code repository
     *
     * @param newCount the new default for the number of changes
     */
    public void setNumberOfChanges(long newCount) {
        numberOfChanges = newCount;
    }

}
