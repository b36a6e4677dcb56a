/*
 * Mirrors the Connman manager object on the D-Bus system bus as JavaFX state: the global State and
 * OfflineMode values plus observable lists of ConnmanService and ConnmanTechnology wrappers. The
 * constructor first installs handlers for four manager signals, then reads the current properties,
 * services and technologies, and both paths feed the same update methods. Additions and removals
 * go through synchronized methods that skip paths already listed, which keeps one wrapper per
 * D-Bus path when a signal and the initial read report the same object. Callers get unmodifiable
 * list views, and destroy detaches the four handlers.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.Strings;
import ch.schiller.services.embedded.dbus.FilteredSignalHandler;
import ch.schiller.services.embedded.net.dbus.DConnmanManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.types.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Object for communication with the Connman D-Bus interface.
 *
 */
public final class ConnmanManager {
    public static final String BUSNAME = "net.connman";
    private static final DBusPath DBUS_OBJECT_PATH = new DBusPath("/");
    private static final Logger LOG = LoggerFactory.getLogger(ConnmanManager.class);


    private final DBusConnection dbusConn;
    private final ObjectProperty<String> state = new SimpleObjectProperty<>();
    private final ObjectProperty<Boolean> offlineMode = new SimpleObjectProperty<>();

    // List of connman services, observed for state changes.
    private final ObservableList<ConnmanService> services =
            FXCollections.observableArrayList(s -> new Observable[]{s.stateProperty() });
    /**
     * Read-only view handed out by getServices; it still reflects changes, including the update
     * events the extractor on services raises when a service state changes.
     */
    private final ObservableList<ConnmanService> readOnlyServices =
            FXCollections.unmodifiableObservableList(services);
    
    // List of connman technologies.
    private final ObservableList<ConnmanTechnology> technologies = FXCollections.observableArrayList();
    private final ObservableList<ConnmanTechnology> readOnlyTechnologies =
            FXCollections.unmodifiableObservableList(technologies);
    
    /**
     * Kept so destroy can remove each handler with the same signal class and remote object used to
     * install it.
     */
    private final FilteredSignalHandler<DConnmanManager.PropertyChanged> propertyChangeHandler;
    private final FilteredSignalHandler<DConnmanManager.ServicesChanged> serviceChangeHandler;
    private final FilteredSignalHandler<DConnmanManager.TechnologyAdded> techAddedChangeHandler;
    private final FilteredSignalHandler<DConnmanManager.TechnologyRemoved> techRemovedChangeHandler;
    
    private final DConnmanManager connmanAPI;

    public ConnmanManager() throws DBusException {
        dbusConn = DBusConnection.getConnection(DBusConnection.DBusBusType.SYSTEM);
        // Proxy for the manager object at path / of net.connman; the constructor reads initial
        // data through it and passes it to each signal handler.
        connmanAPI = dbusConn.getRemoteObject(BUSNAME, DBUS_OBJECT_PATH.getPath(), DConnmanManager.class);
        
        propertyChangeHandler = FilteredSignalHandler.installFXHandler(dbusConn,
        		DConnmanManager.PropertyChanged.class, connmanAPI,
				s -> propertyChanged(s.getPropertyName(), s.getPropertyValue()));
        serviceChangeHandler = FilteredSignalHandler.installFXHandler(dbusConn,
                DConnmanManager.ServicesChanged.class, connmanAPI, this::servicesChanged);
        techAddedChangeHandler = FilteredSignalHandler.installFXHandler(dbusConn,
				DConnmanManager.TechnologyAdded.class, connmanAPI,
				s -> technologyAdded(s.getTechnologyPath(), s.getProperties()));
        techRemovedChangeHandler = FilteredSignalHandler.installFXHandler(dbusConn,
				DConnmanManager.TechnologyRemoved.class, connmanAPI,
				s -> technologyRemoved(s.getTechnologyPath()));

		// Read initial data
		connmanAPI.GetProperties().entrySet().forEach(entry -> propertyChanged(entry.getKey(), entry.getValue()));
        // Services are read after the handlers are installed, so one announced in between may
        // arrive both ways; serviceAdded drops the second.
        connmanAPI.GetServices().forEach(service -> serviceAdded(service.getPath(), service.getProperties()));
        connmanAPI.GetTechnologies().forEach(technology -> technologyAdded(technology.getPath(), technology.getProperties()));
    }

    
	/**
	 * Only State and OfflineMode are kept and other names are ignored. The value is cast to String
	 * or Boolean, so a Variant holding another type throws ClassCastException.
	 */
	private void propertyChanged(String name, Variant<?> value) {
		Object obj = value.getValue();
		if (Objects.equals("State", name)) {
			state.setValue((String) obj);
		} else if (Objects.equals("OfflineMode", name)) {
			offlineMode.setValue((Boolean) obj);
		}
	}
	
    private void servicesChanged(DConnmanManager.ServicesChanged signal) {
        // New or changed services
        signal.getChanged().forEach(service -> {
            // Known paths are skipped here, so a changed signal never replaces an existing
            // wrapper. This check runs without the lock, and serviceAdded checks again under it.
            if (!isServiceRegistered(service.getPath())) {
                serviceAdded(service.getPath(), service.getProperties());
            }
        });
        // Removed services
        signal.getRemoved().forEach(this::serviceRemoved);
    }

    private boolean isServiceRegistered(DBusPath servicePath) {
        return services.stream()
                .map(ConnmanService::getServicePath)
                .anyMatch(path -> Objects.equals(path, servicePath));
    }

    /**
     * Synchronized with the other add and remove methods, so the duplicate check and the add act
     * as one step. A DBusException while building the wrapper is logged and the service is left
     * out.
     */
    private synchronized void serviceAdded(DBusPath servicePath, Map<CharSequence, Variant<?>> properties) {
        try {
            if (isServiceRegistered(servicePath)) {
                LOG.info("Connman service {} already in list", servicePath);
                return;
            }
            ConnmanService service = new ConnmanService(dbusConn, servicePath, properties);
            LOG.debug("Added connman service '{}' ({})", service.nameProperty().get(), servicePath);
            services.add(service);
        } catch (DBusException ex) {
            LOG.error("Error while adding connman service {}. Current service count {}",
                    servicePath, services.size(), ex);
        }
    }

    /**
     * Removes every entry with the given path and calls destroy on each after taking it out of the
     * list. A DBusException from destroy ends the loop and is logged; the failing entry is already
     * removed.
     */
    public synchronized void serviceRemoved(DBusPath servicePath) {
        try {
            final Iterator<ConnmanService> iterator = services.iterator();
            while (iterator.hasNext()) {
                final ConnmanService service = iterator.next();
                if (Objects.equals(service.getServicePath(), servicePath)) {
                    LOG.debug("Removed connman service '{}' ({})", service.nameProperty().get(), servicePath);
                    iterator.remove();
                    service.destroy();
                }
            }
        } catch (DBusException ex) {
            LOG.error("Error while removing connman service {}", servicePath, ex);
        }
    }

	private boolean isTechnologyRegistered(DBusPath technologyPath) {
		return technologies.stream()
				.anyMatch(technology -> Objects.equals(technology.getTechnologyPath(), technologyPath));
	}

	/**
	 * Same rules as serviceAdded: a path already listed is ignored, and a DBusException while
	 * building the wrapper is only logged. The debug line is written before the duplicate check,
	 * so ignored paths are logged as added too.
	 */
	private synchronized void technologyAdded(DBusPath technologyPath, Map<CharSequence, Variant<?>> properties) {
		try {
			LOG.debug("Added connman technology {}", technologyPath);
			if (isTechnologyRegistered(technologyPath)) {
				LOG.info("Connman technology {} already in list", technologyPath);
				return;
			}
			technologies.add(new ConnmanTechnology(dbusConn, technologyPath, properties));
		} catch (DBusException ex) {
			LOG.error("Error while adding connman technology {}", technologyPath, ex);
		}
	}

	/**
	 * Counterpart of serviceRemoved for technologies, called by the TechnologyRemoved handler and
	 * also public.
	 */
	public synchronized void technologyRemoved(DBusPath technologyPath) {
		try {
			LOG.debug("Removed connman technology {}", technologyPath);
			final Iterator<ConnmanTechnology> iterator = technologies.iterator();
			while (iterator.hasNext()) {
				final ConnmanTechnology technology = iterator.next();
				if (Objects.equals(technology.getTechnologyPath(), technologyPath)) {
					iterator.remove();
					technology.destroy();
				}
			}
		} catch (DBusException ex) {
			LOG.error("Error while removing connman technology {}", technologyPath, ex);
		}
	}

    public ReadOnlyObjectProperty<String> stateProperty() {
        return state;
    }
    
    /**
     * Writable property, updated whenever Connman reports OfflineMode, which overwrites any value
     * set through it.
     */
    public ObjectProperty<Boolean> offlineMode() {
		return offlineMode;
	}

    public ObservableList<ConnmanService> getServices() {
        return readOnlyServices;
    }
    
    /**
     * Searches the full list by getName; if several services share a name, any one of them may be
     * returned, and empty means none matched.
     */
    public Optional<ConnmanService> getServiceByName(String name) {
        return services.stream().filter(service -> Objects.equals(service.getName(), name)).findAny();
    }

    
    public ObservableList<ConnmanTechnology> getTechnologies() {
        return readOnlyTechnologies;
    }

    /**
     * Matches on the name property; getTechnologyByType below does the same on the type property.
     */
    public Optional<ConnmanTechnology> getTechnology(String name) {
        return technologies.stream().filter(t -> Objects.equals(t.nameProperty().get(), name)).findAny();
    }

    public Optional<ConnmanTechnology> getTechnologyByType(String type) {
        return technologies.stream().filter(t -> Objects.equals(t.typeProperty().get(), type)).findAny();
    }

    /**
     * Calls clearError only on services that pass the filter and hold a non-blank error, logging
     * each one. Synchronized, so the synchronized add and remove methods cannot change the list
     * mid-loop.
     */
    public synchronized void clearServiceErrors(Predicate<ConnmanService> serviceFilter) {
        for (ConnmanService service : services) {
            if (serviceFilter.test(service) && Strings.isNotBlank(service.errorProperty().get())) {
                LOG.info("Clear error of service {}: {}", service.nameProperty().get(), service.errorProperty().get());
                service.clearError();
            }
        }
    }

    /**
     * After this, signals no longer update the properties or the lists.
     */
    public void destroy() throws DBusException {
        dbusConn.removeSigHandler(DConnmanManager.PropertyChanged.class, connmanAPI, propertyChangeHandler);
        dbusConn.removeSigHandler(DConnmanManager.ServicesChanged.class, connmanAPI, serviceChangeHandler);
		dbusConn.removeSigHandler(DConnmanManager.TechnologyAdded.class, connmanAPI, techAddedChangeHandler);
		dbusConn.removeSigHandler(DConnmanManager.TechnologyRemoved.class, connmanAPI, techRemovedChangeHandler);
    }

}
