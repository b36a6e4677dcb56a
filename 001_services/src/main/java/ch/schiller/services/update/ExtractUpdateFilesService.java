/*
 * Runs a JavaFX background task that picks one image per manifest module for a hardware id and
 * locale, extracts each image from the update's SUO file into an emptied extraction directory,
 * strips the hardware-id suffix from each file name and returns the resulting paths. The setters
 * must be called before the service starts, because createTask copies their current values into an
 * immutable task. Progress is reported in bytes against the summed image sizes, and messages are
 * translated. On cancellation or error the extraction directory is emptied again.
 */
package ch.schiller.services.update;

import ch.schiller.commons.I18N;
import ch.schiller.commons.io.IOUtils;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.ProgressEvent;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExtractUpdateFilesService extends Service<List<Path>> {
	private UpdateInfo updateInfo;
	/**
	 * Boxed, so it stays null until setHardwareId is called; createTask unboxes it, so that setter
	 * is required before the service starts.
	 */
	private Long hardwareId;
	private Locale locale;
	private Path extractionDir;
	private boolean signatureValidationEnabled;

	/**
	 * @param updateInfo the updateInfo to set
	 */
	public void setUpdateInfo(UpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}
	/**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	/**
	 * @param hardwareId the hardwareId to set
	 */
	public void setHardwareId(long hardwareId) {
		this.hardwareId = hardwareId;
	}

	/**
	 * @param extractionDir the extractionDir to set
	 */
	public void setExtractionDir(Path extractionDir) {
		this.extractionDir = extractionDir;
	}

	/**
	 * @param signatureValidationEnabled the signatureValidationEnabled to set
	 */
	public void setSignatureValidationEnabled(boolean signatureValidationEnabled) {
		this.signatureValidationEnabled = signatureValidationEnabled;
	}

	@Override
	protected Task<List<Path>> createTask() {
		// Each start or restart builds a fresh task from the values set at that moment, so setter
		// calls made during a run only affect the next run.
		return new ExtractUpdateFilesTask(updateInfo, locale, hardwareId, extractionDir, signatureValidationEnabled);
	}

	private static final class ExtractUpdateFilesTask extends Task<List<Path>> {
		private static final Logger LOG = LoggerFactory.getLogger(ExtractUpdateFilesTask.class);

		private final Path extractionDir;

		private final Locale locale;
		private final UpdateInfo updateInfo;
		private final long hardwareId;
		private final boolean signatureValidationEnabled;

		public ExtractUpdateFilesTask(UpdateInfo updateInfo, Locale locale, long hardwareId, Path extractionDir, boolean signatureValidationEnabled) {
			this.updateInfo = updateInfo;
			this.locale = locale;
			this.hardwareId = hardwareId;
			this.extractionDir = extractionDir;
			this.signatureValidationEnabled = signatureValidationEnabled;
		}

		@Override
		protected List<Path> call() throws Exception {
			LOG.info("Start extracting update files");

			// make sure target directory exists - with an empty state
			Files.createDirectories(extractionDir);
			// Emptied before extraction so files from an earlier run never mix with this run's
			// output.
			IOUtils.cleanDirectory(extractionDir);

			try {
				// selectImagesForUpdate throws NoSuchElementException when a module has no image
				// for this hardware id in either the locale or English; the catch below then
				// empties the directory and rethrows.
				List<Path> extractedImages = extractImages(updateInfo.selectImagesForUpdate(hardwareId, locale));

				// Checked after extractImages because its loop only stops between images; files
				// already extracted are deleted and an empty list is returned instead of a partial
				// one.
				if (isCancelled()) {
					LOG.info("Extraction was cancelled");
					extractionCancelled();
					extractedImages.clear();
				}
				return extractedImages;
			}
			catch (Exception ex) {
				LOG.error("Error while extracting update files", ex);
				// Removes partially extracted files; the exception is rethrown so the service ends
				// in the FAILED state.
				IOUtils.cleanDirectory(extractionDir);
				updateMessage(I18N.translate(ExtractUpdateFilesTask.class, "extractUpdateFilesTask.extractError.text"));
				throw ex;
			}
		}

		private void extractionCancelled() throws IOException {
			updateMessage(I18N.translate(ExtractUpdateFilesTask.class, "extractUpdateFilesTask.extractCancelled.text"));
			updateProgress(0L, 0L);
			IOUtils.cleanDirectory(extractionDir);
		}

		private List<Path> extractImages(Map<Module,Image> imagesToExtract) throws IOException {
			List<Path> extractedFiles = new ArrayList<>();

			// The sum is the progress denominator; e.g. images of 30 MB and 10 MB give 40 MB, so
			// when the second file starts progress stands at 75%.
			final long overallSize = imagesToExtract.values().stream().mapToLong(img -> img.getSize()).sum();
			ExtractionProgressUpdater progressUpdater = new ExtractionProgressUpdater(overallSize);
			ImageFilenameCleaner filenameCleaner = new ImageFilenameCleaner();

			for (Map.Entry<Module,Image> entry : imagesToExtract.entrySet()) {
				// Cancellation is only honoured between images; an extraction already underway
				// runs to its end.
				if (isCancelled()) {
					break;
				}
				updateMessage(I18N.translate(ExtractUpdateFilesTask.class, "extractUpdateFilesTask.extractModule.text", new Object[] {entry.getKey().getName()}));

				LOG.info("Extract image: {}", entry.getValue().getFile());

				// The progress updater receives byte counts for this image while it is extracted.
				Path extractedFile = updateInfo.getSuoFile().extractImage(entry.getValue(), extractionDir, signatureValidationEnabled, progressUpdater);
				// The cleaned name is resolved against the returned file's own parent directory.
				Path targetFileName = extractedFile.getParent().resolve(filenameCleaner.cleanFilename(entry.getValue()));
				// A name without a hardware-id suffix resolves to the same path, so no move is
				// needed; otherwise the file is renamed atomically, replacing any file of that
				// name.
				if (!Objects.equals(extractedFile, targetFileName)) {
					Files.move(extractedFile, targetFileName, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				}

				// Make sure all file changes are written to disc!
				PlatformUtils.flushDiskCache();

				LOG.info("Extracted file to {} (size: {})", targetFileName, Files.size(targetFileName));
				extractedFiles.add(targetFileName);
				// Moves the base offset forward so the next image's byte counts add onto the bytes
				// already done.
				progressUpdater.nextFile();
			}
			return extractedFiles;
		}

		/**
		 * Turns per-file byte counts from the extractor into overall progress; it is an inner
		 * class so it can call the task's updateProgress.
		 */
		private final class ExtractionProgressUpdater implements IProgressListener {
			private final long overallSizeInBytes;

			private long currentFileOffset;
			private long currentBytes;
			private long lastUpdate;

			public ExtractionProgressUpdater(long overallSizeInBytes) {
				this.overallSizeInBytes = overallSizeInBytes;
			}

			public void nextFile() {
				// The last byte count reported for the finished file becomes the base for the next
				// one.
				currentFileOffset = currentBytes;
				updateProgress(currentFileOffset, overallSizeInBytes);
			}

			@Override
			public void progressUpdate(ProgressEvent event) {
				// The event count is taken as relative to the current file; e.g. with an offset of
				// 30 MB and 2 MB read, currentBytes is 32 MB.
				currentBytes = currentFileOffset + event.getOverallBytesRead();
				// report progress at most once per MB
				if (currentBytes - lastUpdate > 1048576L) {
					updateProgress(currentBytes, overallSizeInBytes);
					// The next update needs more than 1,048,576 further bytes beyond this value.
					lastUpdate = currentBytes;
				}
			}
		}
	}
}
