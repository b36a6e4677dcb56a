/*
 * Writes every audit message logged from a fixed start date up to now into one UTF-8 text file as
 * YAML blocks, on a JavaFX background task. The service holds the target directory and file name
 * as properties, and each start copies them into a new task. The task walks time in three-month
 * windows, queries each window ordered by log time and writes each message after a line separator.
 * Messages whose old value is blank are written through the nested view, which exposes the new
 * value under the name value.
 */
package ch.schiller.services.auditmessage;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.EMessageLevel;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.criteria.ComplexDateExpression;
import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.EOrderType;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.ICondition;
import ch.schiller.persistence.spi.criteria.OrderBy;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.utils.YamlWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class AuditLogExportService extends Service<Void>{
  private static final String TXT_FILE_ENDING = ".txt";
  /**
   * Directory the export goes into; it must be set before doesExportFileExist is called or the
   * service is started.
   */
  private final ObjectProperty<Path> location = new SimpleObjectProperty<>();
  private final StringProperty filename = new SimpleStringProperty();

  public ObjectProperty<Path> locationProperty() {
    return location;
  }

  public StringProperty filenameProperty() {
    return filename;
  }

  /**
   * Resolves the same name the task writes to, so "audit" and "audit.txt" both test for audit.txt
   * in the location.
   */
  public boolean doesExportFileExist() {
    return Files.exists(location.get().resolve(getTxtFileName(filename.get())));
  }

  /**
   * Appends .txt only when the name does not already end with it.
   */
  private String getTxtFileName(final String filename) {
    return filename.endsWith(TXT_FILE_ENDING) ? filename : filename + TXT_FILE_ENDING;
  }

  @Override
  protected Task<Void> createTask() {
    // Reads both properties at the moment of the start, so later changes affect only the next run;
    // a null in either makes the task constructor throw NullPointerException.
    return new AuditLogExportTask(location.get(), filename.get());
  }

  private final static class AuditLogExportTask extends Task<Void> {
    private final Path location;
    private final String filename;

    /**
     * Keeps the name without a trailing .txt, which exportMessages adds back, so "log" and
     * "log.txt" end up as the same file log.txt.
     */
    public AuditLogExportTask(final Path location, final String filename) {
      this.location = Objects.requireNonNull(location, "location");
      Objects.requireNonNull(filename, "filename");
      if(filename.endsWith(TXT_FILE_ENDING)) {
        this.filename = filename.substring(0, filename.length() - TXT_FILE_ENDING.length());
      } else {
        this.filename = filename;
      }
    }

    @Override
    protected Void call() throws Exception {
      // The flush runs after exportMessages returns, by which time its try block has closed the
      // writer and pushed out the buffered text.
      exportMessages();
      PlatformUtils.flushDiskCache();
      return null;
    }

    private void exportMessages() throws IOException {
      final File file = location.resolve(filename + TXT_FILE_ENDING).toFile();
      // FileOutputStream creates the file or truncates an existing one; the try block closes the
      // whole writer chain even when a query or a write throws.
      try (final Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
        exportMessages(writer);
      }
    }

    private void exportMessages(final Writer writer) throws IOException{
      // The window start is inclusive and the end exclusive, three months apart; both move
      // together, so windows stay adjacent and no message is skipped or written twice at a
      // boundary.
      ZonedDateTime from = ZonedDateTime.of(2016, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
      ZonedDateTime to = ZonedDateTime.of(2016, 4, 1, 0, 0, 0, 0, ZoneId.systemDefault());

      // Runs while the window start lies before the current time, so the last window may reach
      // past now; if now is one month into a window, that window is still queried and the loop
      // then ends.
      while (from.isBefore(ZonedDateTime.now())) {
        final List<ch.schiller.ecg.pdms.model.AuditMessage> messages = loadMessages(from, to);
        exportMessages(writer, messages);
        from = from.plusMonths(3);
        to = to.plusMonths(3);
      }
    }

    private List<ch.schiller.ecg.pdms.model.AuditMessage> loadMessages(final ZonedDateTime from, final ZonedDateTime to) {
      final Field<ZonedDateTime> fromField = new Field<>(null, ch.schiller.ecg.pdms.model.AuditMessage.class, "logTime");
      final ICondition fromCondition = SimpleCondition.greaterThanOrEqual(fromField, new ComplexDateExpression(from));
      final Field<ZonedDateTime> toField = new Field<>(null, ch.schiller.ecg.pdms.model.AuditMessage.class, "logTime");
      final ICondition toCondition = SimpleCondition.lessThan(toField, new ComplexDateExpression(to));
      final OrderBy orderBy = new OrderBy("logTime", EOrderType.ASC);

      // Both bounds are joined with AND; ascending logTime order, with windows visited in time
      // order, makes the whole file chronological.
      final Query<ch.schiller.ecg.pdms.model.AuditMessage> query = new Query<>(ch.schiller.ecg.pdms.model.AuditMessage.class, ConditionGroup.and(fromCondition, toCondition));
      query.setOrderBy(orderBy);
      // The audit service is looked up again for each window.
      final IAuditMessageService service = ServiceLookup.lookupService(IAuditMessageService.class, EServiceType.Local);

      return service.getAuditMessageList(query);
    }

    private void exportMessages(final Writer writer, final List<ch.schiller.ecg.pdms.model.AuditMessage> messages) throws IOException {
      for(ch.schiller.ecg.pdms.model.AuditMessage message : messages) {
        String yaml;
        // A blank old value selects the short form through the view with a single value; otherwise
        // the model is written with both old and new values. Each attribute name listed for the
        // view has a matching getter on it.
        if(Strings.isBlank(message.getOldValue())) {
          yaml = YamlWriter.getYamlStringForAttributes(new AuditMessage(message), "objectOperation", "logTime", "deviceId", "userId", "objectId", "message", "value");
        } else {
          yaml = YamlWriter.getYamlStringForAttributes(message, "objectOperation", "logTime", "deviceId", "userId", "objectId", "message", "oldValue", "newValue");
        }

        // The separator goes before each block, so the file starts with one and an empty window
        // writes nothing.
        writer.write(System.lineSeparator());
        writer.write(yaml);
      }
    }

  }

  /**
   * Export view of an audit message that carries only its new value as "value".
   */
  public final static class AuditMessage {
    private final String id;
    private final ZonedDateTime logTime;
    private final String deviceId;
    private final String userId;
    private final String objectId;
    private final String objectType;
    private final String objectOperation;
    private final String value;
    private final EMessageLevel messageLevel;
    private final String message;

    /**
     * Copies the model's fields, storing the new value as value; the old value is not carried
     * over.
     */
    public AuditMessage(final ch.schiller.ecg.pdms.model.AuditMessage message) {
      this.id = message.getId();
      this.logTime = message.getLogTime();
      this.deviceId = message.getDeviceId();
      this.userId = message.getUserId();
      this.objectId = message.getObjectId();
      this.objectType = message.getObjectType();
      this.objectOperation = message.getObjectOperation();
      this.value = message.getNewValue();
      this.messageLevel = message.getMessageLevel();
      this.message = message.getMessage();
    }

    public String getId() {
      return id;
    }

    public ZonedDateTime getLogTime() {
      return logTime;
    }

    public String getDeviceId() {
      return deviceId;
    }

    public String getUserId() {
      return userId;
    }

    public String getObjectId() {
      return objectId;
    }

    public String getObjectType() {
      return objectType;
    }

    public String getObjectOperation() {
      return objectOperation;
    }

    public String getValue() {
      return value;
    }

    public EMessageLevel getMessageLevel() {
      return messageLevel;
    }

    public String getMessage() {
      return message;
    }
  }
}
