// STAND-IN: a small working replacement for the Classmexer java agent, which no package registry
// serves. It holds only what ZipSnapNG calls; see the README.
package com.javamex.classmexer;

import java.lang.instrument.Instrumentation;

/**
 * The java agent: started with -javaagent:<path>/...classmexer.jar, it keeps the JVM's
 * Instrumentation for MemoryUtil.
 */
public class Agent {
	private static Instrumentation instrumentation = null;

	public static void premain(String agentArgs, Instrumentation inst) {
		instrumentation = inst;
	}

	static Instrumentation getInstrumentation() {
		if (instrumentation == null) {
			throw new IllegalStateException("The classmexer agent is not loaded: start the JVM with -javaagent:<path>/classmexer.jar");
		}
		return instrumentation;
	}
}
