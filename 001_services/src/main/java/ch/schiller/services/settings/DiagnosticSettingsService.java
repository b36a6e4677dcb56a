/*
 * Combines a local and a remote ISettingsService. Every store goes only to the remote service.
 * Every load first asks ServerConnectionUtil whether the server is reachable with a valid version.
 * If it is, the load reads from the remote service and submits a copy of the result to the local
 * service as a sequential TaskScheduler task; otherwise it reads from the local service.
 */
package ch.schiller.services.settings;

import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.TaskScheduler;
import ch.schiller.settings.model.SettingsMap;

/**
 * {@link ISettingsService} implementation which stores the settings on a remote service.
 *
 * Settings are loaded from the remote service when the server is reachable and copied to the
 * local service; otherwise they are loaded from the local service.
 */
public class DiagnosticSettingsService implements ISettingsService {

  private final ISettingsService localService;
  private final ISettingsService remoteService;

  public DiagnosticSettingsService(ISettingsService localService,
      ISettingsService remoteService) {
    this.localService = localService;
    this.remoteService = remoteService;
  }

  @Override
  public void storeGlobalSettings(SettingsMap settings) {
    // Stores never touch the local service, which is refreshed only by later successful remote
    // loads.
    this.remoteService.storeGlobalSettings(settings);
  }

  @Override
  public void storeDeviceSettings(SettingsMap settings, String hostName) {
    this.remoteService.storeDeviceSettings(settings, hostName);
  }

  @Override
  public void storeUserSettings(SettingsMap settings, String userName) {
    this.remoteService.storeUserSettings(settings, userName);
  }

  @Override
  public SettingsMap loadGlobalSettings() {

    // Reachability is checked on each load, so the source can switch between calls.
    if (ServerConnectionUtil.isServerReachableAndVersionValid()) {
      SettingsMap map = this.remoteService.loadGlobalSettings();
      // The local copy is submitted as a task rather than written inline, and the same map
      // instance is returned to the caller.
      TaskScheduler.getInstance().
          submitSequentialTask(() -> this.localService.storeGlobalSettings(map));
      return map;
    }

    return this.localService.loadGlobalSettings();
  }

  @Override
  public SettingsMap loadDeviceSettings(String hostName) {
    
    if (ServerConnectionUtil.isServerReachableAndVersionValid()) {
      SettingsMap map = this.remoteService.loadDeviceSettings(hostName);
      TaskScheduler.getInstance().
          submitSequentialTask(() -> this.localService.storeDeviceSettings(map, hostName));
      return map;
    }
    
    // Offline reads return whatever the last remote load copied locally, or the local service's
    // own data.
    return this.localService.loadDeviceSettings(hostName);
  }

  @Override
  public SettingsMap loadUserSettings(String userName) {
    
    if (ServerConnectionUtil.isServerReachableAndVersionValid()) {
      SettingsMap map = this.remoteService.loadUserSettings(userName);
      TaskScheduler.getInstance().
          submitSequentialTask(() -> this.localService.storeUserSettings(map, userName));
      return map;
    }
    
    return this.localService.loadUserSettings(userName);
  }

}
