package com.valronor.vtool.rules;

/**
 * Outcome of an evaluation, in this case to check if data pass or fail some
 * rule.
 */
public enum Outcome {
	/**
	 * Only pass is a success. Error and noerror also serve as condition types, naming what a
	 * failed check returns.
	 */
	error, // fail -> error
	noerror, // fail -> ok
	pass, // valid -> ok
	fail // fail with any other condition
}
