/*
 * Declares the dbus-java proxy contract for ConnMan's manager object: three calls that read the
 * service list, the technology list and the manager's own properties. It also declares signal
 * classes that the library builds when the matching signals arrive. Each signal class hands its
 * arguments to the DBusSignal constructor in declaration order and keeps them for its getters.
 * PathWithPropertiesStruct carries the pairs of object path and property dictionary that both list
 * calls return and that ServicesChanged and PeersChanged deliver.
 */
package ch.schiller.services.embedded.net.dbus;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.Position;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

/**
 * The annotation sets the D-Bus interface name directly, so the Java package and type name do not
 * need to match it.
 */
@DBusInterfaceName("net.connman.Manager")
public interface DConnmanManager extends DBusInterface {

	/**
	 * Method names are sent as the D-Bus member names, so their capitalised spelling must stay as
	 * it is; each result element pairs one object path with its properties.
	 */
	public List<PathWithPropertiesStruct> GetServices();
	public List<PathWithPropertiesStruct> GetTechnologies();
	public Map<String,Variant<?>> GetProperties();
	
	/**
	 * The nested class name serves as the signal member name, and the constructor parameters after
	 * path must follow the signal's argument order.
	 */
	public static class PropertyChanged extends DBusSignal {
		private final String name;
		private final Variant<?> value;
		
		public PropertyChanged(String path, String name, Variant<?> value) throws DBusException {
			super(path, name, value);
	
			this.name = name;
			this.value = value;
		}
		
		public String getPropertyName() {
			return name;
		}

		public Variant<?> getPropertyValue() {
			return value;
		}
	}
	
	public static class TechnologyAdded extends DBusSignal {
		private final DBusPath technologyPath;
		private final Map<CharSequence,Variant<?>> properties;
		
		public TechnologyAdded(String path, DBusPath technologyPath, Map<CharSequence,Variant<?>> properties) throws DBusException {
			super(path, technologyPath, properties);
			this.technologyPath = technologyPath;
			this.properties = properties;
		}
		
		public DBusPath getTechnologyPath() {
			return technologyPath;
		}
		
		public Map<CharSequence,Variant<?>> getProperties() {
			return properties;
		}
	}
	
	public static class TechnologyRemoved extends DBusSignal {
		private final DBusPath technologyPath;
		
		public TechnologyRemoved(String path, DBusPath technologyPath) throws DBusException {
			super(path, technologyPath);
			this.technologyPath = technologyPath;
		}
		
		public DBusPath getTechnologyPath() {
			return technologyPath;
		}
	}
	
	public static class ServicesChanged extends DBusSignal {
		private final List<PathWithPropertiesStruct> changed;
		private final List<DBusPath> removed;
		
		public ServicesChanged(String path, List<PathWithPropertiesStruct> changed, List<DBusPath> removed) throws DBusException {
			super(path, changed, removed);
			this.changed = changed;
			this.removed = removed;
		}
		
		public List<PathWithPropertiesStruct> getChanged() {
			return changed;
		}
		
		public List<DBusPath> getRemoved() {
			return removed;
		}
	}
	
	public static class PeersChanged extends DBusSignal {
		private final List<PathWithPropertiesStruct> changed;
		private final List<DBusInterface> removed;
		
		public PeersChanged(String path, List<PathWithPropertiesStruct> changed, List<DBusInterface> removed) throws DBusException {
			super(path, changed, removed);
			this.changed = changed;
			this.removed = removed;
		}
		
		public List<PathWithPropertiesStruct> getChanged() {
			return changed;
		}
		
		public List<DBusInterface> getRemoved() {
			return removed;
		}
	}
	
    public final static class PathWithPropertiesStruct extends  Struct {
        @Position(0) public final DBusPath path;
        @Position(1) public final Map<CharSequence, Variant<?>> properties;

        public PathWithPropertiesStruct(DBusPath path, Map<CharSequence, Variant<?>> properties) {
            this.path = path;
            this.properties = properties;
        }
        
		public DBusPath getPath() {
			return path;
		}
		
		public Map<CharSequence,Variant<?>> getProperties() {
			return properties;
		}
    }
}
