/*
 * Tests advisors built on the library's root-check and parameter-check advisor bases, plus the
 * helpers that swap the thread's authentication. One annotation-config context is built per class
 * run, with a class-proxying auto proxy creator that wraps the test Service in the three advisor
 * subclasses declared here. The advisors and the service bodies all append to the shared static
 * events list, so each test proves a check ran before a method body by the order of entries.
 * Because events is cleared before every test and deny is reset in a finally block, state from one
 * test does not reach the next.
 */
package com.telteno.commons.java.spring.security;

import static java.lang.annotation.RetentionPolicy.RUNTIME;
import static org.junit.jupiter.api.Assertions.*;

import com.telteno.commons.java.spring.OtherPackageService;

import java.lang.annotation.Retention;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;

class SecurityTest {

    private static final String PACKAGE = "com.telteno.commons.java.spring.security";

    /**
     * Shared by the advisors, the service bodies and the assertions; a CopyOnWriteArrayList keeps
     * appends from reactive callbacks visible to the asserting thread.
     */
    static final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * When true, RootAdvisor rejects every call; volatile so a change made by the test thread is
     * seen by whichever thread runs the advice.
     */
    static volatile boolean deny;

    /**
     * Limited to PACKAGE, so the call on OtherPackageService in the first test adds no event.
     */
    static class RootAdvisor extends AdminIsRootAnnotationAdvisor {
        RootAdvisor() {
            super(PACKAGE);
        }

        /**
         * Records "check" before deciding, so a denied call still leaves a "check" entry but no
         * entry from the method body.
         */
        @Override
        protected void checkUserIsRoot() {
            events.add("check");
            if (deny) {
                throw new AccessDeniedException("not root");
            }
        }
    }

    static class ReactiveRootAdvisor extends AdminIsRootAnnotationReactiveAdvisor {
        ReactiveRootAdvisor() {
            super(PACKAGE);
        }

        /**
         * Grants access only to an authentication named "root"; the reactive test also expects
         * AccessDeniedException for "user" and for a subscription with no authentication at all.
         */
        @Override
        protected Mono<Boolean> checkUserIsRoot(Authentication authentication) {
            return Mono.just("root".equals(authentication.getName()));
        }
    }

    @Retention(RUNTIME)
    @interface Checked {
    }

    static class ParameterAdvisor extends ParameterAnnotationAdvisor {
        ParameterAdvisor() {
            super(PACKAGE, Checked.class);
        }

        @Override
        protected void checkParameter(Object parameter) {
            events.add(parameter);
            if ("bad".equals(parameter)) {
                throw new AccessDeniedException("bad parameter");
            }
        }
    }

    /**
     * Service re-declares these methods without annotations, so the tests show that annotations
     * placed on the interface still apply.
     */
    public interface Api {
        @AdminIsRoot
        String viaInterface();

        /**
         * Only a and c are checked; the test calling save("x", "y", null) records just "x", so a
         * null c is not passed to checkParameter.
         */
        void save(@Checked String a, String b, @Checked Integer c);
    }

    /**
     * Service overrides viaSuperclass without the annotation, yet the first test still expects a
     * "check" before it.
     */
    public static class Base {
        @AdminIsRoot
        public String viaSuperclass() {
            return "base";
        }
    }

    public static class Service extends Base implements Api {
        @AdminIsRoot
        public String direct() {
            events.add("direct");
            return "direct";
        }

        public String plain() {
            events.add("plain");
            return "plain";
        }

        public String viaInterface() {
            events.add("interface");
            return "interface";
        }

        @Override
        public String viaSuperclass() {
            events.add("superclass");
            return "superclass";
        }

        /**
         * The body records "mono" only when subscribed after the check passes; calling mono()
         * alone leaves events empty.
         */
        @AdminIsRoot
        public Mono<String> mono() {
            events.add("mono");
            return Mono.just("mono");
        }

        @AdminIsRoot
        public Flux<String> flux() {
            events.add("flux");
            return Flux.just("a", "b");
        }

        public void save(String a, String b, Integer c) {
            events.add("save");
        }

        public void note(@Checked String note) {
            events.add("note");
        }
    }

    private static AnnotationConfigApplicationContext context;
    private static Service service;

    /**
     * setProxyTargetClass(true) makes subclass proxies, so getBean(Service.class) returns a
     * Service even though it implements Api, and methods missing from Api such as direct and note
     * are intercepted too.
     */
    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(DefaultAdvisorAutoProxyCreator.class, () -> {
            DefaultAdvisorAutoProxyCreator creator = new DefaultAdvisorAutoProxyCreator();
            creator.setProxyTargetClass(true);
            return creator;
        });
        // The advisor beans are registered next to the beans they advise; the auto proxy creator
        // picks them up during refresh.
        context.register(RootAdvisor.class, ReactiveRootAdvisor.class, ParameterAdvisor.class, Service.class, OtherPackageService.class);
        context.refresh();
        service = context.getBean(Service.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void clear() {
        events.clear();
    }

    /**
     * Builds a Reactor context carrying a TestingAuthenticationToken with the given name, for use
     * with contextWrite at subscription.
     */
    private static Context as(String name) {
        return ReactiveSecurityContextHolder.withAuthentication(new TestingAuthenticationToken(name, null));
    }

    @Test
    void adminIsRootIsCheckedBeforeAnnotatedMethods() {
        assertEquals("other", context.getBean(OtherPackageService.class).admin());
        assertEquals("mono", service.mono().contextWrite(as("root")).block());
        assertEquals(List.of("direct", "interface", "superclass", "plain"),
                List.of(service.direct(), service.viaInterface(), service.viaSuperclass(), service.plain()));
        // The reactive advisor adds nothing to events, so "mono" comes first; "plain" has no
        // "check" before it because it is not annotated.
        assertEquals(List.of("mono", "check", "direct", "check", "interface", "check", "superclass", "plain"), events);

        events.clear();
        // Reset in finally so a failed assertThrows cannot leave every later call denied.
        deny = true;
        try {
            assertThrows(AccessDeniedException.class, service::direct);
            assertThrows(AccessDeniedException.class, service::viaInterface);
            assertThrows(AccessDeniedException.class, service::viaSuperclass);
        } finally {
            deny = false;
        }
        // Three checks and no body events: each denial happened before the method ran.
        assertEquals(List.of("check", "check", "check"), events);
    }

    @Test
    void reactiveAdminIsRootChecksTheAuthenticationOnSubscription() {
        Mono<String> mono = service.mono();
        Flux<String> flux = service.flux();
        // Nothing runs when the publishers are created; the check and the bodies wait for
        // subscription.
        assertEquals(List.of(), events);

        assertEquals("mono", mono.contextWrite(as("root")).block());
        assertEquals(List.of("a", "b"), flux.contextWrite(as("root")).collectList().block());
        assertThrows(AccessDeniedException.class, () -> mono.contextWrite(as("user")).block());
        assertThrows(AccessDeniedException.class, () -> flux.contextWrite(as("user")).blockLast());
        // Subscribing without any authentication in the context is denied as well.
        assertThrows(AccessDeniedException.class, mono::block);
        // Only the two permitted subscriptions ran a body; the three denied ones added nothing.
        assertEquals(List.of("mono", "flux"), events);
    }

    @Test
    void annotatedParametersAreCheckedBeforeTheCall() {
        service.save("x", "y", null);
        service.note("n");
        assertEquals(List.of("x", "save", "n", "note"), events);

        assertThrows(AccessDeniedException.class, () -> service.save("bad", "y", 7));
        assertEquals(List.of("x", "save", "n", "note", "bad"), events);
    }

    /**
     * The thread's authentication is set to previous first, so each helper call can be shown to
     * put it back, after normal return and after an exception alike.
     */
    @Test
    void runAsAndGetAsRestoreThePreviousAuthentication() {
        Authentication previous = new TestingAuthenticationToken("previous", null);
        Authentication other = new TestingAuthenticationToken("other", null);
        SecurityContextHolder.getContext().setAuthentication(previous);
        try {
            SecurityContextUtils.runAs(other, () -> assertSame(other, current()));
            assertSame(other, SecurityContextUtils.getAs(other, SecurityTest::current));
            assertThrows(IllegalStateException.class, () -> SecurityContextUtils.runAs(other, () -> {
                throw new IllegalStateException();
            }));
            assertSame(previous, current());

            AtomicInteger supplied = new AtomicInteger();
            Supplier<Authentication> supplier = () -> {
                supplied.incrementAndGet();
                return other;
            };
            // With a supplier, runAs with an empty body is expected not to call it (count stays
            // 0), while getAs calls it once.
            SecurityContextUtils.runAs(supplier, () -> { });
            assertEquals(0, supplied.get());
            assertSame(other, SecurityContextUtils.getAs(supplier, SecurityTest::current));
            assertEquals(1, supplied.get());
            // The body itself sets previous again and getAs returns it; the later check shows the
            // context still holds previous afterwards.
            assertSame(previous, SecurityContextUtils.getAs(supplier, () -> {
                SecurityContextHolder.getContext().setAuthentication(previous);
                return current();
            }));
            assertThrows(IllegalStateException.class, () -> SecurityContextUtils.getAs(supplier, () -> {
                throw new IllegalStateException();
            }));
            assertSame(previous, current());
        } finally {
            // Clears the thread's context so this authentication does not leak into other tests
            // run on the same thread.
            SecurityContextHolder.clearContext();
        }
    }

    private static Authentication current() {
        return SecurityContextHolder.getContext().getAuthentication();
    }
}
