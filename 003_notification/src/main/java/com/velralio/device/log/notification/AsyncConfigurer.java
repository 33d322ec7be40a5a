package com.velralio.device.log.notification;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Spring configuration that enables asynchronous method execution
 * with the default async settings.
 */
@Configuration
@EnableAsync
class AsyncConfigurer extends AsyncConfigurerSupport {

}
