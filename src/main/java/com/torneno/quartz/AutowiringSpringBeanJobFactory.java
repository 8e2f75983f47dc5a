package com.torneno.quartz;

import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Once given the ApplicationContext, Spring's job factory creates each job instance through the
 * context's bean factory, which fills its @Autowired fields.
 */
public class AutowiringSpringBeanJobFactory extends SpringBeanJobFactory {
}
