// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.jobs.SeekToStartOfPageJob): feeds
// the paper to the start of the next page.
package ch.schiller.thermalprinter.jobs;

import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

public final class SeekToStartOfPageJob extends PrintJob {

    @Override
    public void print(final ThermalPrinterAPI thermalPrinter) {
        thermalPrinter.seekToStartOfPage();
    }
}
