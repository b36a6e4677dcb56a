package ch.schiller.services.update;

import ch.schiller.update.suo.SuoFile;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;
import ch.schiller.updater.model.manifest.Module;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds the manifest and SUO file of one update plus where it came from.
 */
public final class UpdateInfo {
	private final Manifest manifest;
	private final ESource source;
	private final SuoFile suoFile;

	public UpdateInfo(ESource source, Manifest manifest, SuoFile suoFile) {
		super();
		this.source = source;
		this.manifest = manifest;
		this.suoFile = suoFile;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public ESource getSource() {
		return source;
	}

	public SuoFile getSuoFile() {
		return suoFile;
	}

	/**
	 * Select images for downloading from server.
	 * @param hardwareId current hardware id, selects the correct image for specified hardware version
	 * @param locale current locale, selectes the correct image for specified language
	 * @return the selected images
	 */
	public Map<Module,Image> selectImagesForUpdate(long hardwareId, Locale locale) {
		// A HashMap is used, so the extraction order of the modules is not the manifest order.
		Map<Module,Image> images = new HashMap<>();

		for (Module module : manifest.getModules()) {

			// A null bound is treated as open, and both bounds are inclusive. Range 3–7 accepts
			// ids 3 through 7.
			Collection<Image> imagesForHwId = selectImageByHwId(module, hardwareId);
			// The locale must equal an image language exactly, so "de_CH" does not match "de". If
			// several images match, the first in module order wins.
			Optional<Image> image = selectImage(imagesForHwId, locale);

			if (!image.isPresent()) {
				// Choose fallback to english
				image = selectImage(imagesForHwId, Locale.ENGLISH);
			}

			if (!image.isPresent()) {
				// One module with no matching image fails the whole selection, not just that
				// module.
				throw new NoSuchElementException("No suitable image found for module " + module.getName());
			}
			images.put(module, image.get());
		}
		return images;
	}

	/**
	 * Select images for downloading from server.
	 * @param hardwareId current hardware id, selects the correct image for specified hardware version
	 * @param locale current locale, selectes the correct image for specified language
	 * @param moduleName the name of module to update or <code>null</code> to update all modules
	 * @return the selected module
	 * @throws NoSuchElementException if no module with specified name is found
	 */
	public Map<Module,Image> selectImagesForUpdate(long hardwareId, Locale locale, String moduleName) {
		if (moduleName == null) {
			return selectImagesForUpdate(hardwareId, locale);
		}

		// All modules are resolved first, so a problem in an unrelated module still throws before
		// the named module is found.
		for (Map.Entry<Module,Image> entry : selectImagesForUpdate(hardwareId, locale).entrySet()) {
			if (entry.getKey().getName().equals(moduleName)) {
				return Collections.singletonMap(entry.getKey(), entry.getValue());
			}
		}
		throw new NoSuchElementException("No suitable module found " + moduleName);
	}

	private Collection<Image> selectImageByHwId(Module module, long hardwareId) {
		return module.getImages().stream()
				.filter(image -> (image.getSupportedHardwareIdMin() == null || image.getSupportedHardwareIdMin() <= hardwareId) &&
								(image.getSupportedHardwareIdMax() == null || image.getSupportedHardwareIdMax() >= hardwareId))
				.collect(Collectors.toList());
	}

	private Optional<Image> selectImage(Collection<Image> images, Locale locale) {
		return images.stream().filter(img -> img.getLanguages().contains(locale)).findFirst();
	}

	public enum ESource {
		USB,
		SUS;
	}
}
