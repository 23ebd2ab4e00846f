package com.zenvevia.zipsnap.ng;

/**
 * This class is not part of ZipSnapNG, it's intended to test specific functions without the need to adapt each other one to skip other options, etc.
 */
public class Test
{
	/**
	 * Empty entry point, so calling it has no effect on anything.
	 */
	public static void runTest()
	{
	}
}
