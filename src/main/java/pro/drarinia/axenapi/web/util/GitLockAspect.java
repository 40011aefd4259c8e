package pro.drarinia.axenapi.web.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

@Slf4j
@Aspect
@Component
public class GitLockAspect {

    /**
     * Entries are keyed by target instance and never removed, so each guarded bean holds one lock
     * for the life of the aspect.
     */
    private final Map<Object, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Pointcut to match any public method inside classes annotated with @WithGitLock.
     * Using `within` expression targets all join points within types annotated with the custom annotation.
     */
    @Around("execution(public * *(..)) && @within(pro.drarinia.axenapi.web.util.WithGitLock)")
    public Object aroundPublicMethods(ProceedingJoinPoint pjp) throws Throwable {
        Object target = pjp.getTarget();
        if (target == null) {
            // cannot guard static-like execution; proceed without lock
            return pjp.proceed();
        }

        // A fair lock grants waiting callers in arrival order; reentrancy lets a guarded method
        // call another public method on the same instance without deadlock.
        ReentrantLock lock = locks.computeIfAbsent(target, k -> new ReentrantLock(true));
        lock.lock();
        try {
            return pjp.proceed();
        } finally {
            try {
                // Unlock follows a successful lock on the same thread, so the catch only logs and
                // never hides the proceed exception.
                lock.unlock();
            } catch (IllegalMonitorStateException e) {
                log.warn("GitLockAspect: unlock called without ownership for {}", target, e);
            }
        }
    }
}
