/*
 * Field-level Bean Validation constraint, kept at runtime and checked by NotBlankAfterTrimImpl;
 * its only members are the standard message, groups and payload, all with defaults, so it can be
 * written with no arguments.
 */
package com.velralio.device.log.collector.validator;

import com.velralio.device.log.collector.validator.impl.NotBlankAfterTrimImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 検証はNotBlankAfterTrimImplで行う
 */
@Constraint(validatedBy = NotBlankAfterTrimImpl.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NotBlankAfterTrim {
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
