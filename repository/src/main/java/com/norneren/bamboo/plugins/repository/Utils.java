package com.norneren.bamboo.plugins.repository;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers shared by the Mercurial commands.
 */
public class Utils {

	/**
	 * Folds the user, and when there is a password the reference ${HGPASSWD} to it, into the URL
	 * before its host, e.g. "http://host/repo" gives "http://jdoe:${HGPASSWD}@host/repo". hg fills
	 * that in from the environment when the URL is given as a configured path, so the password
	 * stays off the command line. With no user, and for a local path, the URL is returned as it is.
	 */
	public static String wrapUrlWithUser(String user, String password, String url) {
		int hostStart = url.indexOf("://") + 3;
		if (StringUtils.isEmpty(user) || hostStart < 3 || url.startsWith("file:")) {
			return url;
		}
		String credentials = StringUtils.isEmpty(password) ? user : user + ":${HGPASSWD}";
		return url.substring(0, hostStart) + credentials + "@" + url.substring(hostStart);
	}

	/**
	 * Gives the environment as "NAME=value" strings, as Runtime.exec takes it.
	 */
	public static String[] getStringArrayFromMap(Map<String, String> map) {
		String[] result = new String[map.size()];
		int index = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			result[index++] = entry.getKey() + "=" + entry.getValue();
		}
		return result;
	}
}
