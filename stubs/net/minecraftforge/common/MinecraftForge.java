// Stand-in for Forge's game event bus: calls the static @SubscribeEvent methods of registered
// classes whose parameter accepts the posted event.
package net.minecraftforge.common;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new IEventBus() {
        private final List<Method> listeners = new CopyOnWriteArrayList<>();

        // Only a Class is accepted, and only its static methods; Forge's bus also registers an
        // object's instance methods.
        @Override public void register(Object target) {
            for (Method method : ((Class<?>) target).getDeclaredMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1) listeners.add(method);
            }
        }

        @Override public boolean post(Event event) {
            for (Method method : listeners) {
                if (!method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("event listener failed: " + method, failure.getCause());
                }
            }
            return false;
        }
    };

    private MinecraftForge() {
    }
}
