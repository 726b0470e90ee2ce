package com.valronor.vtool.rules;

import com.valronor.util.JsonExtractor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class RuleChecker {
	/**
	 * To be passed as parameters.
	 */
	private final Object data;
	/**
	 * Used in specific rule types, it counts the erros found for a rule, it has
	 * no sense for all types.
	 */
	private int errorCount = 0;

	/**
	 * Contructor, load data.
	 * 
	 * @param data
	 *            the data the rules are checked against
	 */
	public RuleChecker(Object data) {
		super();
		this.data = data;
	}

	/**
	 * Receives a <i>List</i> of <i>Map</i> of <i>rules</i> to be checked, and an
	 * operator that indicates if this rules list is an <i>OR</i> of the rules,
	 * or a simple list of conditions.
	 * 
	 * @param rules
	 *            the list of rules to be checked
	 * @param operator
	 *            "OR" if the rules list should be considered as a list of
	 *            <i>OR</i>
	 * @return the <i>OUTCOME</i> of the rules evaluated
	 */
	public final Outcome evaluateAll(List<Map<String, Object>> rules, String operator) {
		final int maxRuleToEvaluate = rules.size();
		// Reset on every call. evaluateNested adds to this count, so getErrorCount reflects only
		// the last evaluateAll call.
		errorCount = 0;

		for (int i = 0; i < maxRuleToEvaluate; i++) {
			final Map<String, Object> rule = rules.get(i);
			final Outcome tempOutcome = evaluateRule(rule, data);

			/**
			 * In case of an OR list you stop as soon as one passes. A noerror
			 * outcome moves on to the next rule, any other outcome is returned.
			 */
			if (operator != null && operator.equals("OR")) {
				// For the last rule of an OR list, any outcome other than pass falls through to
				// the check below and is returned, noerror included.
				if (maxRuleToEvaluate == i + 1) {
					if (tempOutcome.equals(Outcome.pass)) {
						return Outcome.noerror;
					}
				} else if (tempOutcome.equals(Outcome.pass)) {
					return Outcome.noerror;
				} else if (!tempOutcome.equals(Outcome.noerror)) {
					return tempOutcome;
				} else {
					continue;
				}
			}

			// failed
			if (!tempOutcome.equals(Outcome.pass)) {
				return tempOutcome;
			}
		}

		// Reached when every rule passed or the list is empty.
		return Outcome.noerror;
	}

	/**
	 * Method used to check each rule in a list of rules
	 * 
	 * @param rule
	 *            the actual rule to be checked
	 * @param data
	 *            the data to be checked
	 * @return the <i>OUTCOME</i> of the rule evaluated
	 */
	@SuppressWarnings("unchecked")
	private Outcome evaluateRule(Map<String, Object> rule, Object data) {
		Outcome tempOutcome;

		// sub-rule
		if (rule.containsKey("sub-rule")) {
			// A sub-rule guards its rule. The rule is checked only when the sub-rule passes,
			// otherwise the sub-rule's outcome is returned. Sub-rules may nest.
			tempOutcome = evaluateRule((Map<String, Object>) rule.get("sub-rule"), data);
			// jump if is not true the rule
			if (!tempOutcome.equals(Outcome.pass)) {
				return tempOutcome;
			}
		}

		final Object comparisonValue = rule.get("values");
		// An unknown rule-type or condition-type name makes valueOf throw
		// IllegalArgumentException.
		final RuleType ruleType = RuleType.valueOf(rule.get("rule-type").toString());
		final Outcome conditionType = Outcome.valueOf(rule.get("condition-type").toString());
		final Object actualValue = JsonExtractor.read(data, rule.get("json-path").toString());

		// nexted-path
		if (rule.containsKey("nexted-path")) {
			tempOutcome = evaluateNested(rule, actualValue, ruleType, conditionType, comparisonValue);
		} else {
			tempOutcome = ConditionEvaluator.evaluate(ruleType, conditionType, comparisonValue, actualValue);
		}

		return tempOutcome;
	}

	private Outcome evaluateNested(Map<String, Object> rule, Object actualValue, RuleType ruleType,
			Outcome conditionType, Object comparisonValue) {
		Outcome tempOutcome = Outcome.fail;

		if (actualValue instanceof List) {
			final List list = (List) actualValue;
			// Null items are dropped before the nested path is read, so [a, null, b] gives two
			// evaluations.
			list.removeAll(Collections.singleton(null));
			for (Object item : list) {
				final Outcome itemOutcome = ConditionEvaluator.evaluate(ruleType, conditionType, comparisonValue,
						JsonExtractor.read(item, rule.get("nexted-path").toString()));
				// Only error outcomes are kept and counted. Fail and noerror items are ignored, so
				// a list ends as error or noerror.
				if (itemOutcome.equals(Outcome.error)) {
					tempOutcome = itemOutcome;
					errorCount++;
				}
			}
			if (errorCount == 0) {
				tempOutcome = Outcome.noerror;
			}
		} else {
			// A single value is read with the nested path and its outcome is returned unchanged.
			tempOutcome = ConditionEvaluator.evaluate(ruleType, conditionType, comparisonValue,
					JsonExtractor.read(actualValue, rule.get("nexted-path").toString()));
		}

		return tempOutcome;
	}

	/**
	 * @return the errorCount
	 */
	public final int getErrorCount() {
		return errorCount;
	}
}
