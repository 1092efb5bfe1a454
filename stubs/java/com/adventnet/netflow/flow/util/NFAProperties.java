// Stand-in for the host flow-analysis server's NFAProperties class; not the host's code.
// The host's server properties are read from the JVM's system properties here.
package com.adventnet.netflow.flow.util;

public class NFAProperties
{
	private static final NFAProperties INSTANCE = new NFAProperties();

	public static NFAProperties getInstance()
	{
		return INSTANCE;
	}

	public String getProperty(String key)
	{
		return System.getProperty(key);
	}
}
