package com.valronor.vtool.rules;

/**
 * Enum with the rule types
 * 
 *
 */
public enum RuleType {
	/**
	 * equal condition type let you obtain a matching data value of the selected json-path
	 */
	equals, 
    
        /**
         * contains condition type let you obtain a contained data value of the selected json-path
         */
        contains, 
	
        /**
         * list-equals condition type let you compare the elements of two lists 
         * (check if both contain the same elements). 
         */
        listequals, 
        
        /**
         * contains-value condition type let you verify if a value is present in a list. 
         */
        containsvalue, 
        
        /**
         * ends-with condition type let you check if there is, on the right side, 
         * the second object present in first object.
         */
        endswith;
	
}
