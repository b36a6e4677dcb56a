// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.PrintJob): a job the spooler runs on
// the printer, one at a time; a JavaFX Task, so callers follow its state.
package ch.schiller.thermalprinter;

import javafx.concurrent.Task;

public abstract class PrintJob extends Task<Void> {

    private final boolean voltageCheckNeeded;
    private ThermalPrinterAPI thermalPrinter;

    protected PrintJob() {
        this(true);
    }

    protected PrintJob(final boolean voltageCheckNeeded) {
        this.voltageCheckNeeded = voltageCheckNeeded;
    }

    public abstract void print(ThermalPrinterAPI thermalPrinter) throws Exception;

    /** Whether the spooler asks the printer for a sufficient supply voltage before the job. */
    public boolean isVoltageCheckNeeded() {
        return voltageCheckNeeded;
    }

    protected boolean isCancellable() {
        return false;
    }

    /** Only a cancellable job can be cancelled. */
    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        return isCancellable() && super.cancel(mayInterruptIfRunning);
    }

    void execute(final ThermalPrinterAPI printer) {
        this.thermalPrinter = printer;
        run();
    }

    @Override
    protected final Void call() throws Exception {
        if (isVoltageCheckNeeded()) {
            thermalPrinter.checkVoltage();
        }
        print(thermalPrinter);
        return null;
    }
}
