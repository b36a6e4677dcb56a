/*
 * Runs a DeviceStatisticsTask in the background with the reset date read at each start; a null
 * date makes the task count from its fixed overall start.
 */
package ch.schiller.services.auditmessage;

import java.time.ZonedDateTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class DeviceStatisticsService extends Service<DeviceStatistics> {
  private final ObjectProperty<ZonedDateTime> serviceResetDate = new SimpleObjectProperty<>();

  public ObjectProperty<ZonedDateTime> serviceResetDateProperty() {
    return serviceResetDate;
  }

  @Override
  protected Task<DeviceStatistics> createTask() {
    return new DeviceStatisticsTask(serviceResetDate.get());
  }
}
