// Stand-in for the ad SDK's stats: a shared counter, nothing is sent.
package com.makeb.stats;

public class AdStats {
	public static int count;
}
