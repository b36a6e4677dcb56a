/*
 * A String setting that holds a file-system path and checks it against the disk. The constructor
 * fixes which kind of path it accepts. Without extension filters it expects a directory, and with
 * filters it expects a regular file; supportsFiles reads this off the filter list. The path text
 * is stored unchanged, and getAsFile, isValid and setFile translate between that text and File
 * objects.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.Strings;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.beans.value.ObservableObjectValue;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileSettingsProperty extends SettingsPropertyBase<String> implements ObservableObjectValue<String> {

    private static final Logger LOG = LoggerFactory.getLogger(FileSettingsProperty.class);

    private final List<ExtensionFilter> filters;

    FileSettingsProperty(
            ESettingLevel level,
            Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            String defaultValue) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
        // No filters means directory mode, and this empty list is never changed afterwards.
        this.filters = Collections.emptyList();
    }

    FileSettingsProperty(
            ESettingLevel level,
            Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            String defaultValue,
            ExtensionFilter fileFilter,
            ExtensionFilter...additionalFilters) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
        // The first filter is always added, so this constructor always yields file mode. The null
        // check covers an explicit null passed in place of the varargs.
        this.filters = new ArrayList<>();
        this.filters.add(fileFilter);
        if (additionalFilters != null) {
            this.filters.addAll(Arrays.asList(additionalFilters));
        }
    }

    @Override
    public String convertToObject(String string) {
        return string;
    }

    @Override
    public String convertToString(String file) {
        return file;
    }

    @Nullable
    public File getAsFile() {
        if (isValid()) {
            return new File(get());
        } else {
            return null;
        }
    }

    public boolean isValid() {
        // An unset path, or one Strings.isBlank flags, is invalid before the disk is touched.
        if (Strings.isBlank(get())) {
            return false;
        }
        final var file = new File(get());
        // A missing path is only logged here. It then fails both checks below, so it is still
        // invalid.
        if (!file.exists()) {
            LOG.error("Configured file setting doesn't exist: {}", get());
        }
        // A directory is valid in either mode. For example, in file mode a path naming a directory
        // still returns true, while in directory mode a regular file returns false.
        return (supportsFiles() && file.isFile()) || file.isDirectory();
    }

    public void setFile(@Nullable File file) {
        if (file != null) {
            // A path that does not exist is neither a file nor a directory, so it passes both
            // checks and is stored. Null clears the stored value.
            if (!supportsFiles() && file.isFile()) {
                throw new IllegalStateException("This setting only supports directories!");
            }
            if (supportsFiles() && file.isDirectory()) {
                throw new IllegalStateException("This setting only supports files!");
            }
        }
        set(file != null ? file.getPath() : null);
    }

    public boolean supportsFiles() {
        return !filters.isEmpty();
    }

    public List<ExtensionFilter> getExtensionFilters() {
        return Collections.unmodifiableList(filters);
    }
}
