package com.selneria.util;

public class AppConfig {
	// false: the login answer names the web and socket servers
	public static final boolean fixedServer = false;

	// keys of the contact groups, named after the friendList.800 sections that fill them
	public static final String VISITOR_GROUP_KEY = "visitor";
	public static final String INTERNAL_CHAT_GROUP_KEY = "company";
	public static final String OFFLINE_VISITOR_GROUP_KEY = "offlineVisitor";
}
