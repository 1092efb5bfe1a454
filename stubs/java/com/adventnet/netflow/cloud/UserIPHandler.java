// Stand-in for the host flow-analysis server's UserIPHandler class; not the host's code.
package com.adventnet.netflow.cloud;

public class UserIPHandler
{
	/** The resolvedBy value (a byte number as text) marking an address resolved by the cloud lookup. */
	public static String resolvedByCloud = "3";
}
