// Stand-in for the maker's commons library (ch.schiller.commons.lookup.ServiceLookup): the application's registry of
// service instances, built on the NetBeans Lookup.
package ch.schiller.commons.lookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.openide.util.Lookup;
import org.openide.util.LookupListener;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

import ch.schiller.commons.service.EServiceType;
import ch.schiller.commons.service.IService;

public final class ServiceLookup {

    private static final InstanceContent CONTENT = new InstanceContent();
    private static final Lookup LOOKUP = new AbstractLookup(CONTENT);
    /** Results with listeners are kept here, a Lookup.Result only fires while it is referenced. */
    private static final List<Lookup.Result<?>> RESULTS = new ArrayList<>();

    private ServiceLookup() {
    }

    public static void add(final Object instance) {
        CONTENT.add(instance);
    }

    public static void remove(final Object instance) {
        CONTENT.remove(instance);
    }

    /**
     * @throws IllegalStateException when no instance of the type is registered
     */
    public static <T> T lookup(final Class<T> type) {
        return lookupOptional(type)
                .orElseThrow(() -> new IllegalStateException("No instance registered for " + type.getName()));
    }

    public static <T> Optional<T> lookupOptional(final Class<T> type) {
        return Optional.ofNullable(LOOKUP.lookup(type));
    }

    public static <T> List<T> lookupAll(final Class<T> type) {
        return new ArrayList<>(LOOKUP.lookupAll(type));
    }

    /**
     * @throws IllegalStateException when no instance of the type works on the given service type
     */
    public static <T> T lookupService(final Class<T> type, final EServiceType serviceType) {
        return lookupAll(type).stream()
                .filter(service -> service instanceof IService && ((IService) service).getServiceType() == serviceType)
                .findFirst().orElseThrow(() -> new IllegalStateException(
                        "No " + serviceType + " instance registered for " + type.getName()));
    }

    /**
     * Adds a listener for registrations of the type and calls it once right away.
     */
    public static <T> void addAndNotifyLookupListener(final Class<T> type, final LookupListener listener) {
        final Lookup.Result<T> result = LOOKUP.lookupResult(type);
        result.allInstances();
        result.addLookupListener(listener);
        synchronized (RESULTS) {
            RESULTS.add(result);
        }
        listener.resultChanged(new org.openide.util.LookupEvent(result));
    }
}
