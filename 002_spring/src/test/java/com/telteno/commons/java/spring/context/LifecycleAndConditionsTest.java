/*
 * Tests lifecycle base classes and conditions inside real annotation contexts. A thread-backed
 * bean is started on refresh and stopped on close, and runnable beans run once at startup unless
 * auto-startup is off. The tests also cover BeansProvider lookups and bean registration driven by
 * a boolean system property and its negation.
 */
package com.telteno.commons.java.spring.context;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

class LifecycleAndConditionsTest {

    /**
     * Records the name of the thread it runs on, then blocks in sleep so that stopping has to
     * interrupt it, which adds a last event.
     */
    static class Worker extends AbstractThreadSmartLifecycle {
        final List<String> events = new CopyOnWriteArrayList<>();

        Worker() {
            super("worker-thread");
        }

        @Override
        public void run() {
            events.add(Thread.currentThread().getName());
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                events.add("interrupted");
            }
        }

        /**
         * Recorded so the test can check that it happens before the interruption.
         */
        @Override
        protected void beforeStop() {
            events.add("beforeStop");
        }
    }

    static class Starter extends AbstractSmartLifecycleRunnable {
        int runs;

        @Override
        public void run() {
            runs++;
        }
    }

    static class StarterProvider extends BeansProvider<Starter> {
        StarterProvider() {
            super(Starter.class);
        }
    }

    @Test
    void lifecycleBeansStartOnRefreshAndStopOnClose() throws Exception {
        Worker worker = new Worker();
        Starter started = new Starter();
        Starter manual = new Starter();
        // With auto-startup off, refresh does not start this bean, so its run count stays 0.
        manual.setAutoStartup(false);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean("worker", Worker.class, () -> worker);
            context.registerBean("started", Starter.class, () -> started);
            context.registerBean("manual", Starter.class, () -> manual);
            context.refresh();
            // The worker thread starts asynchronously, so the test polls up to 500 times at 10 ms,
            // about 5 s, for its first event.
            for (int i = 0; worker.events.isEmpty() && i < 500; i++) {
                Thread.sleep(10);
            }
            assertTrue(worker.isRunning() && started.isRunning());
            assertEquals(1, started.runs);
            assertFalse(manual.isRunning());
            assertEquals(0, manual.runs);
        }
        // After close, the events must show the run on the named thread, then beforeStop, then the
        // interrupt, and the thread must have ended.
        assertEquals(List.of("worker-thread", "beforeStop", "interrupted"), worker.events);
        assertFalse(worker.getThread().isAlive() || worker.isRunning());
    }

    @Test
    void beansProviderGivesTheContextsBean() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Starter.class, StarterProvider.class)) {
            Starter starter = context.getBean(Starter.class);
            // Both the static factory and the registered provider subclass must return the very
            // instance the context holds.
            assertSame(starter, BeansProvider.of(context, Starter.class).get());
            assertSame(starter, context.getBean(StarterProvider.class).get());
        }
    }

    static class FlagSet extends BooleanSystemPropertyCondition {
        FlagSet() {
            super("test.flag");
        }
    }

    static class FlagSetByDefault extends BooleanSystemPropertyCondition {
        FlagSetByDefault() {
            super("test.flag", true);
        }
    }

    static class FlagNotSet extends NegatingCondition {
        FlagNotSet() {
            super(new FlagSet());
        }
    }

    @Configuration
    static class Conditionals {
        @Bean @Conditional(FlagSet.class)
        String set() { return "set"; }

        @Bean @Conditional(FlagSetByDefault.class)
        String setByDefault() { return "setByDefault"; }

        @Bean @Conditional(FlagNotSet.class)
        String notSet() { return "notSet"; }
    }

    /**
     * The property is set only when a value is given, so null tests the unset case; finally clears
     * it so later contexts start without it.
     */
    private static Set<String> beansWithFlag(String value) {
        if (value != null) {
            System.setProperty("test.flag", value);
        }
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Conditionals.class)) {
            return Stream.of("set", "setByDefault", "notSet").filter(context::containsBean).collect(Collectors.toSet());
        } finally {
            System.clearProperty("test.flag");
        }
    }

    @Test
    void conditionsFollowTheSystemProperty() {
        // With "true" both flag conditions match. With "false" only the negation does. With no
        // property, the condition built with default true still matches while FlagSet does not, so
        // notSet is registered.
        assertEquals(Set.of("set", "setByDefault"), beansWithFlag("true"));
        assertEquals(Set.of("notSet"), beansWithFlag("false"));
        assertEquals(Set.of("setByDefault", "notSet"), beansWithFlag(null));
    }
}
