package com.taltetor.kumpulansholawatterbaik2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: creates and starts the services the app asks for,
 * runs an IntentService's intents on its worker thread, and hands bound services' binders to
 * their connections. Shared by the tests and the start command.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service (once) and lets bindService calls for it reach its binder. */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        ComponentName name = new ComponentName(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app(), serviceClass)));
        return service;
    }

    /** The running instance of a service, created when it isn't running. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Runs every service start the app has asked for, and what those lead to, until all is idle. */
    public static void run() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            Service service;
            try {
                service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (service instanceof IntentService) {
                handle((IntentService) service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass().getName()).destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands an intent to a running IntentService, as a start does, and runs its queue. */
    public static void handle(IntentService service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(workerLooper(service)).idle();
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops every service, as the end of the process would. */
    public static void reset() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }
}
