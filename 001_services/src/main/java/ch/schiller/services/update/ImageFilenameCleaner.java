/*
 * Derives the on-disk name of an extracted image by cutting off the hardware-id range suffix,
 * which getSuffix rebuilds from the image's min and max ids.
 */
package ch.schiller.services.update;

import ch.schiller.updater.model.image.Image;

final class ImageFilenameCleaner {
	/**
	 * Remove '_hwid-min-hwid-max' suffix from file name.
	 * @param image the image
	 * @return the cleaned filename
	 */
	String cleanFilename(Image image) {
		if (image.getSupportedHardwareIdMin() == null &&
			image.getSupportedHardwareIdMax() == null) {
			// No HW-id ranges defined
			return image.getFile();
		}

		String filename = image.getFile();

		String suffix = getSuffix(image);

		if (!filename.endsWith(suffix)) {
			// Thrown when the name lacks the rebuilt suffix; inside the extraction task this fails
			// the whole extraction.
			throw new IllegalArgumentException(String.format("Incorrect hw-id suffix for path '%s' (expected suffix '%s')", filename, suffix));
		}
		// E.g. min 3 and max 7 give '_3-7', so 'fw_3-7' becomes 'fw'; only min 3 gives '_3', and
		// only max 7 gives '_-7'.
		return filename.substring(0, filename.length() - suffix.length());
	}

	private String getSuffix(Image image) {
		Long minHwId = image.getSupportedHardwareIdMin();
		Long maxHwId = image.getSupportedHardwareIdMax();

		if (minHwId == null && maxHwId == null) {
			return "";
		}

		StringBuilder suffix = new StringBuilder("_");
		if (minHwId != null) {
			suffix.append(minHwId);
		}
		if (maxHwId != null) {
			suffix.append('-').append(maxHwId);
		}
		return suffix.toString();
	}
}
