/*
 * Builds an "hg -p --repository <source> client -o" command and, after it has run, reads a client
 * root directory out of its output lines. getClientRoot prefers the path on the "Root:" line and
 * falls back to the tab-indented lines under "AltRoots:", returning the first path that exists on
 * the local disk.
 */
package com.norneren.bamboo.plugins.repository;

import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.types.Commandline;

/**
 * Provides access to the Mercurial repository e.g. via Mercurial commands
 */
public class MercurialClientCommand extends AbstractMercurialCommand {
	private static final Logger log = Logger.getLogger(MercurialClientCommand.class);    
	
    public Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet) {
        Commandline command = new Commandline();
		command.setExecutable(getHgExecutable());

        /** hg client */
        command.createArgument().setValue("-p");
        command.createArgument().setValue("--repository");
    	command.createArgument().setValue(getSourceDirectory().getAbsolutePath());
    	
        command.createArgument().setValue("client");
        
        command.createArgument().setValue("-o");
        	
        return command;
    }

    /**	Returns the client root found in the command output.
    	The "Root:" entry is used if it exists on disk, otherwise the first
    	existing tab-indented entry below "AltRoots:". Returns null if none exists.
	*/
    public String getClientRoot() {
        
        String mainClientRoot = getMainClientRoot();
        // A null root, meaning no "Root:" line was found, counts as not existing.
        if (isFileExists(mainClientRoot)) {
            return mainClientRoot;
        }
        
        Collection alternateRoots = getAltRoots();
        Iterator iterator = alternateRoots.iterator();
        while (iterator.hasNext()) {
            String clientRoot = (String) iterator.next();
            if (isFileExists(clientRoot)) {
                return clientRoot;
            }
        }
        
        log.warn("Mercurial client root cannot be found. Returning null;");
        return null;         
    }
    
    public List getAltRoots() {
       List output = getOutput();
       List altRoots = new ArrayList(2);
       // The inner loop consumes lines from this same iterator. It stops at the first line without
       // a leading tab, and the outer loop never checks that line.
       for (Iterator iterator = output.iterator(); iterator.hasNext();) {
            String line = (String)iterator.next();
            if (line.startsWith("AltRoots:")) {
                                
                String possibleAltRoot;                
                while ((possibleAltRoot=nextLineStartsWithTab(iterator)) != null) {
                    // Keeps the text after the first tab, e.g. "\t/alt/root" gives "/alt/root".
                    String altRoot = StringUtils.substringAfter(possibleAltRoot, "\t");
                    altRoots.add(altRoot);
                }
            
            }
        }
        return altRoots;
    }

    private String nextLineStartsWithTab(Iterator iterator) {
        if (iterator.hasNext()) {
            String nextLine = (String) iterator.next();
            if (nextLine.startsWith("\t")) {
                return nextLine;                        
            }
        }
        return null;
    }
    
    private boolean isFileExists(String file) {
        if (file == null) {
            return false;
        }         
        return new File(file).exists();
    }
    
    private String getMainClientRoot() {
        List output = getOutput();
        
        for (int i = 0; i < output.size(); i++) {
            String outputLine = (String) output.get(i);
            if (outputLine.startsWith("Root:")) {
                // substring(6) skips "Root:" and the one separator character after it, so "Root:
                // /work" gives "/work".
                return outputLine.substring(6);
            }
        } 
        return null;        
    }     
}
