package com.teldebex.yyzdwristband;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import stubserver.SharedServer;

/**
 * Robolectric runner that starts the server stand-in and keeps it (and fastjson, the type of its
 * records) outside the sandboxes, so one server serves every test class of the run; each test's
 * HTTP calls end before its application is torn down (UserFixture.settle).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The shared server is started when the runner is built, before any sandbox exists.
        SharedServer.get();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // These packages load from the runner's class loader, so every sandbox sees the one server
        // and the same fastjson classes for its records.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("com.alibaba.fastjson")
                .build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // UserFixture must be loaded through the test's sandbox loader; a copy from the
            // runner's loader would have its own statics.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(UserFixture.class.getName())
                    .getMethod("settle").invoke(null);
        } catch (InvocationTargetException e) {
            // The test then fails with settle's own error.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // The sandbox is torn down even when settle fails.
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
