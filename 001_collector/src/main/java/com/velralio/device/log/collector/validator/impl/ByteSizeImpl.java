/*
 * Bean Validation check that a string's UTF-8 length in bytes lies between the min and max given
 * on its ByteSize annotation.
 */
package com.velralio.device.log.collector.validator.impl;

import com.velralio.device.log.collector.validator.ByteSize;

import java.nio.charset.Charset;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ByteSizeImpl implements ConstraintValidator<ByteSize, String>{
	
	private ByteSize byteSize;

	public void initialize(ByteSize constraintAnnotation) {
		byteSize = constraintAnnotation;
	}

	public boolean isValid(String value, ConstraintValidatorContext context) {
		// Null passes, so whether a value is required is left to other constraints.
		if (value == null) {
			return true;
		}
		
		// Bytes are counted, not characters: "é" is one character but two UTF-8 bytes, so max 1
		// rejects it.
		if(value.getBytes(Charset.forName("UTF-8")).length > byteSize.max())	{
			return false;
		}
		
		if(value.getBytes(Charset.forName("UTF-8")).length < byteSize.min())	{
			return false;
		}
		
		return true;
	}
}
