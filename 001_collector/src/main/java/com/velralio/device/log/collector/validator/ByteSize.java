/*
 * Field-level Bean Validation constraint, kept at runtime and checked by ByteSizeImpl; every use
 * must state max, while min defaults to 0 and message, groups and payload also have defaults.
 */
package com.velralio.device.log.collector.validator;

import com.velralio.device.log.collector.validator.impl.ByteSizeImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 検証はByteSizeImplで行う
 */
@Constraint(validatedBy = ByteSizeImpl.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ByteSize {
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	int max();

	int min() default 0;
}
