/*
 * Checks StepsPlanner.executeCommand by capturing what it logs through a logback ListAppender
 * attached to its logger. The appender is attached before each test and detached after, so
 * appenders do not pile up on the shared logger between tests. planLines keeps only the numbered
 * plan lines, dropping the other log output.
 */
package com.vmware.sso.planner;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class StepsPlannerTest {
    private final ListAppender<ILoggingEvent> out = new ListAppender<>();
    private final Logger logger = (Logger) LoggerFactory.getLogger(StepsPlanner.class);

    @BeforeEach
    void capture() {
        out.start();
        logger.addAppender(out);
    }

    @AfterEach
    void release() {
        logger.detachAppender(out);
    }

    private List<String> planLines() {
        // A plan line is one or more digits, a dot, a space and then text, such as "1. SSO".
        return out.list.stream().map(ILoggingEvent::getFormattedMessage)
                .filter(m -> m.matches("\\d+\\. .*")).collect(Collectors.toList());
    }

    @Test
    void printsTheNumberedPlanForTheChosenServices() {
        // The argument is a comma-separated list of service numbers; choosing 1 and 3 yields a
        // 12-step plan from SSO to VUM_VC.
        assertEquals(0, StepsPlanner.executeCommand("1,3"));
        assertTrue(out.list.stream().anyMatch(e -> e.getFormattedMessage()
                .equals("Selected services: Single Sign-On, vCenter Server")));
        List<String> plan = planLines();
        assertEquals(12, plan.size());
        assertEquals("1. " + Step.SSO, plan.get(0));
        assertEquals("12. " + Step.VUM_VC, plan.get(11));
    }

    @Test
    void theNumberAfterTheLastServiceMeansAllOfThem() {
        // 8 selects every service, so each Step value is printed once.
        StepsPlanner.executeCommand("8");
        assertEquals(Step.values().length, planLines().size());
    }

    @Test
    void refusesUnknownServiceNumbers() {
        // Each bad entry is reported in input order, joined by ", ", and 0 is refused just like 9
        // and x.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> StepsPlanner.executeCommand("9,x,0"));
        assertEquals("One or more invalid entries were supplied: 9, x, 0", e.getMessage());
    }
}
