package pelsavel.service;

import java.lang.instrument.Instrumentation;

public class Agent {

	public static Instrumentation instrumentation;

	public static void premain(String args, Instrumentation inst) {
		instrumentation = inst;
	}

}
