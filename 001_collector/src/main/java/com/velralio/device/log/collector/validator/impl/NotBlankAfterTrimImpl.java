/*
 * Bean Validation check that a string holds at least one character above U+0020, so it is not made
 * only of spaces and control characters.
 */
package com.velralio.device.log.collector.validator.impl;

import com.velralio.device.log.collector.validator.NotBlankAfterTrim;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NotBlankAfterTrimImpl implements ConstraintValidator<NotBlankAfterTrim, String>{
	/**
	 * The lookahead fails when every character is in 0x00 to 0x20: " \t" is rejected and " a"
	 * passes.
	 */
	private static final String regex = "^(?![\\x00-\\x20]*$).+$"; 

	public void initialize(NotBlankAfterTrim constraintAnnotation) {
		// NOP
	}

	public boolean isValid(String input, ConstraintValidatorContext context) {
		// Null and empty strings pass, so they are left to other constraints.
		if (input == null || input.length() == 0) {
			return true;
		}
		
		// The pattern is compiled again on every call. DOTALL lets ".+" run over line breaks.
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		return pattern.matcher(input).find();
	}

}
