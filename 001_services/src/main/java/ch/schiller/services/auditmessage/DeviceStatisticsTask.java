/*
 * Computes device statistics from stored audit messages for DeviceStatisticsService. call walks
 * three-month windows from a start date up to now, loadMessages fetches only shutdown, print and
 * recording messages of each window, and processMessage feeds each one into a single shared
 * DeviceStatistics. Shutdown and print messages carry YAML in their new value, parsed into the
 * factory's info types, while recordings are classified by the recording type names found in that
 * value.
 */
package ch.schiller.services.auditmessage;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EAuditMessage;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.criteria.ComplexDateExpression;
import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.ICondition;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.criteria.SimpleExpression;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import javafx.concurrent.Task;

import org.yaml.snakeyaml.Yaml;

final class DeviceStatisticsTask extends Task<DeviceStatistics> {
  private static final String LOG_TIME_FIELDNAME = "logTime";
  private static final String OPERATION_FIELDNAME = "objectOperation";

  private final ZonedDateTime serviceResetDate;

  public DeviceStatisticsTask(final ZonedDateTime serviceResetDate) {
    this.serviceResetDate = serviceResetDate;
  }

  @Override
  protected DeviceStatistics call() throws Exception {
    final DeviceStatistics counter = new DeviceStatistics();
    ZonedDateTime from = getOverallStartTime();
    ZonedDateTime to = from.plusMonths(3);

    // A set reset date replaces the fixed start, so only messages from that instant on are
    // counted; a reset fifteen days ago gives one window from that instant to three months later.
    if(serviceResetDate != null) {
      from = serviceResetDate;
      to = from.plusMonths(3);
    }

    // Window start is inclusive and end exclusive, both advanced together, so every message in
    // range falls into exactly one window.
    while (from.isBefore(ZonedDateTime.now())) {
      loadMessages(from, to).forEach(msg -> processMessage(counter, msg));
      from = from.plusMonths(3);
      to = to.plusMonths(3);
    }

    return counter;
  }

  private ZonedDateTime getOverallStartTime() {
    return ZonedDateTime.of(2016, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
  }

  private List<AuditMessage> loadMessages(final ZonedDateTime from, final ZonedDateTime to) {
    final Field<ZonedDateTime> logTimeField = new Field<>(null, AuditMessage.class, LOG_TIME_FIELDNAME);
    final ICondition fromCondition = SimpleCondition.greaterThanOrEqual(logTimeField, new ComplexDateExpression(from));
    final ICondition toCondition = SimpleCondition.lessThan(logTimeField, new ComplexDateExpression(to));
    final Field<String> objectOperationField = new Field<>(null, AuditMessage.class, OPERATION_FIELDNAME);
    final ICondition shutdown = SimpleCondition.equals(objectOperationField, new SimpleExpression(EAuditMessage.ShutdownDevice.getOperation()));
    final ICondition printOnline = SimpleCondition.equals(objectOperationField, new SimpleExpression(EAuditMessage.PrintReportOnline.getOperation()));
    final ICondition print = SimpleCondition.equals(objectOperationField, new SimpleExpression(EAuditMessage.PrintReport.getOperation()));
    final ICondition recording = SimpleCondition.equals(objectOperationField, new SimpleExpression(EAuditMessage.CreateRecording.getOperation()));
    // The four operation conditions are joined with OR and then ANDed with the time bounds; no
    // ordering is set, as the totals are sums and do not depend on order.
    final ICondition messageType = ConditionGroup.or(shutdown, print, printOnline, recording);

    final Query<AuditMessage> query = new Query<>(AuditMessage.class, ConditionGroup.and(fromCondition, toCondition, messageType));
    final IAuditMessageService service = ServiceLookup.lookup(IAuditMessageService.class);

    return service.getAuditMessageList(query);
  }

  private void processMessage(final DeviceStatistics counter, final AuditMessage message) {
    // A null result from the lookup is skipped, and operations with no case below are left out by
    // the switch.
    final EAuditMessage messageType = EAuditMessage.fromOperation(message.getObjectOperation());

    if(messageType != null) {
      switch (messageType) {
        case ShutdownDevice:
          // Parses the new value as YAML into the up-time info and adds its seconds to the running
          // device time.
          final AuditMessageFactory.DeviceTimeAuditInfo dt = new Yaml().loadAs(message.getNewValue(), AuditMessageFactory.DeviceTimeAuditInfo.class);
          counter.addDeviceTime(dt.getUpTimeInSeconds());
          break;
        case PrintReport:
        case PrintReportOnline:
          // Removes the startTime line before mapping the YAML to the report info, then adds the
          // parsed page count to the total.
          final AuditMessageFactory.ReportAuditInfo print = new Yaml().loadAs(removeStartTimeTagForYamlParser(message.getNewValue()), AuditMessageFactory.ReportAuditInfo.class);
          counter.increasePrintPageCount(print.getPageCount());
          break;
        case CreateRecording:
          countRecording(counter, message);
          break;
      }
    }
  }

  private void countRecording(final DeviceStatistics counter, final AuditMessage message) {
    // The first matching name wins, so a value that contains several type names is counted once,
    // under the earliest in this order; a value with none is not counted.
    if(message.getNewValue().contains(ERecordingType.RestingECG.name())) {
      counter.increaseRestingCount();
    } else if(message.getNewValue().contains(ERecordingType.RestingRhythm.name())) {
      counter.increaseRhythmCount();
    } else if(message.getNewValue().contains(ERecordingType.ExerciseECG.name())) {
      counter.increaseExerciseCount();
    } else if(message.getNewValue().contains(ERecordingType.SaECG.name())) {
      counter.increaseSaEcgCount();
    } else if(message.getNewValue().contains(ERecordingType.Spirometry.name())) {
      counter.increaseSpirometryCount();
    }
  }

  /**
   * Cuts the text from the first "startTime" up to the next newline, keeping the newline:
   * "pageCount: 2\nstartTime: x\n" becomes "pageCount: 2\n\n". replace removes every occurrence of
   * that exact text, and input without startTime comes back unchanged.
   */
  private String removeStartTimeTagForYamlParser(final String objectAsString) {
    if(objectAsString.contains("startTime")) {
      final int startIdx = objectAsString.indexOf("startTime");
      final int endIdx = objectAsString.indexOf('\n', startIdx);
      final String replace = objectAsString.substring(startIdx, endIdx);

      return objectAsString.replace(replace, "");
    } else {
      return objectAsString;
    }
  }
}
